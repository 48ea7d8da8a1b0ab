#!/usr/bin/env python3
"""Stand-in for the accounting gateway's REST API, which can't be had here.

It keeps one account book in memory, seeded from a small JSON file (book.json beside this file),
and works out every answer from that data and what was posted to it. URL layout (as the app's
GatewayClient uses it), under /{book}/ where {book} is any id (or only --book):
  POST token                    form grant_type=client_credentials|password -> access token
  GET  {entity}                 filter, sort, page, pageSize, fields -> {value: [...], totalPages}
  GET|PATCH|DELETE {entity}/{id}
  POST {entity}                 JSON document -> the saved document
  POST {entity}/{id}/{action}   transferable (orders), approve (draft GRNs)
  POST services/{name}          StockBalance
  POST /_admin/revoke           drops every token (also --token), so the next call gets a 401
Errors are {"message": "..."} with a 4xx code; a missing or unknown bearer token gets a 401.
Quantities of stock balances are in base units; document lines are in their own UOM.
"""
import argparse
import json
import os
import re
import secrets
import sys
import threading
import time
from datetime import date
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, unquote, urlsplit

sys.path.insert(0, os.path.dirname(os.path.dirname(os.path.abspath(__file__))))
from stubhttp import send  # noqa: E402

# Document entities and the prefix of the numbers given to postings without a DocNo.
DOCS = {"stocktakes": "SK", "stockadjustments": "ADJ", "goodsreceivednotes": "GR", "deliveryorders": "DO"}
# Order entities: (docType in transferFrom, party prefix, location field, party book).
ORDERS = {"purchaseorders": ("PO", "Creditor", "PurchaseLocation", "creditors"),
          "salesorders": ("SO", "Debtor", "SalesLocation", "debtors")}
MASTERS = {"stocklocations": "locations", "creditors": "creditors", "debtors": "debtors"}
EPS = 1e-9


class ApiError(Exception):
    def __init__(self, code, message):
        super().__init__(message)
        self.code = code


def fld(row, key, default=None):
    """A field of a JSON object, its key matched without case."""
    if key in row:
        return row[key]
    return next((v for k, v in row.items() if k.lower() == key.lower()), default)


def text(row, key):
    v = fld(row, key)
    return "" if v is None else str(v).strip()


def qty(row, key, what):
    try:
        return float(fld(row, key, 0) or 0)
    except (TypeError, ValueError):
        raise ApiError(400, f"{what}: {key} is not a number")


def num(x):
    """A number as JSON shows it best: whole values without a fraction."""
    x = round(float(x), 6)
    return int(x) if x.is_integer() else x


def truthy(v):
    return str(v).strip().lower() in ("t", "true", "1", "y", "yes")


# ---- filter / sort / paging ------------------------------------------------------------------

TERM = re.compile(r"\s*(?:(startswith|endswith)\(\s*(\w+)\s*,\s*'((?:[^']|'')*)'\s*\)"
                  r"|(\w+)\s+(eq|ne)\s+(?:'((?:[^']|'')*)'|([^\s')]+)))\s*", re.I)
AND = re.compile(r"and\b", re.I)


def parse_filter(s):
    """OData-like terms joined by `and`: X eq 'v', X ne 'v', startswith(X,'v'), endswith(X,'v')."""
    terms, pos = [], 0
    while True:
        m = TERM.match(s, pos)
        if not m:
            raise ApiError(400, f"Bad filter at: {s[pos:pos + 40]!r}")
        if m.group(1):
            terms.append((m.group(1).lower(), m.group(2), m.group(3).replace("''", "'")))
        else:
            lit = m.group(6).replace("''", "'") if m.group(6) is not None else m.group(7)
            terms.append((m.group(5).lower(), m.group(4), lit))
        pos = m.end()
        if pos == len(s):
            return terms
        a = AND.match(s, pos)
        if not a:
            raise ApiError(400, f"Bad filter at: {s[pos:pos + 40]!r}")
        pos = a.end()


def equals(v, lit):
    if isinstance(v, bool):
        return v == truthy(lit)
    if isinstance(v, (int, float)):
        try:
            return abs(float(lit) - v) < EPS
        except ValueError:
            return False
    return ("" if v is None else str(v)).lower() == lit.lower()


def matches(row, terms):
    for op, key, lit in terms:
        v, s = fld(row, key), lit.lower()
        vs = ("" if v is None else str(v)).lower()
        ok = {"eq": lambda: equals(v, lit), "ne": lambda: not equals(v, lit),
              "startswith": lambda: vs.startswith(s), "endswith": lambda: vs.endswith(s)}[op]()
        if not ok:
            return False
    return True


def sort_key(key):
    def k(row):
        v = fld(row, key)
        if isinstance(v, (int, float)) and not isinstance(v, bool):
            return (0, v, "")
        return (1, 0, "" if v is None else str(v).lower())
    return k


def query_rows(rows, q):
    """Filter, sort, page and project rows as the list calls ask; answers {value, totalPages, ...}."""
    if q.get("filter", "").strip():
        terms = parse_filter(q["filter"].strip())
        rows = [r for r in rows if matches(r, terms)]
    for part in reversed([p.split() for p in q.get("sort", "").split(",") if p.strip()]):
        rows = sorted(rows, key=sort_key(part[0]), reverse=len(part) > 1 and part[1].lower() == "desc")
    try:
        page, size = max(1, int(q.get("page", 1))), int(q.get("pageSize", 0))
    except ValueError:
        raise ApiError(400, "page and pageSize must be numbers")
    total = len(rows)
    pages = max(1, -(-total // size)) if size > 0 else 1
    if size > 0:
        rows = rows[(page - 1) * size: page * size]
    names = {f.strip().lower() for f in q.get("fields", "").split(",") if f.strip()}
    if names:
        rows = [{k: v for k, v in r.items() if k.lower() in names} for r in rows]
    return {"value": rows, "page": page, "pageSize": size or total, "totalPages": pages, "totalCount": total}


# ---- the book -------------------------------------------------------------------------------

class Book:
    def __init__(self, data):
        self.items = {i["ItemCode"].upper(): i for i in data["items"]}
        self.locations = {r["Location"].upper(): r for r in data["locations"]}
        self.creditors = {r["AccNo"].upper(): r for r in data["creditors"]}
        self.debtors = {r["AccNo"].upper(): r for r in data["debtors"]}
        self.users = {u["username"].upper(): u["password"] for u in data.get("users", [])}
        self.bal = {}  # (ITEM, LOCATION, batch) -> base quantity
        for b in data.get("balances", []):
            self.move(b["ItemCode"], b["Location"], b.get("BatchNo", ""), b["Qty"])
        self.docs = {e: [] for e in list(DOCS) + list(ORDERS)}
        self.last_key = 1000
        for ent, (_, party, _, book) in ORDERS.items():
            for o in data.get(ent, []):
                p = getattr(self, book)[o[party + "Code"].upper()]
                lines = [dict(l, DtlKey=o["DocKey"] * 1000 + l["Seq"], TransferredQty=0,
                              Description=self.items[l["ItemCode"].upper()]["Description"])
                         for l in o["Lines"]]
                doc = {k: v for k, v in o.items() if k != "Lines"}
                doc.update({party + "Name": p.get("CompanyName", ""), "DocStatus": "A", "Cancelled": False,
                            "NetTotal": num(sum(l["Qty"] * l.get("UnitPrice", 0) for l in lines)), "Detail": lines})
                self.docs[ent].append(doc)

    # -- master data
    def item(self, code, active=True):
        it = self.items.get(str(code or "").strip().upper())
        if it is None:
            raise ApiError(400, f"Unknown item code '{code}'")
        if active and not it.get("IsActive", True):
            raise ApiError(400, f"Item '{it['ItemCode']}' is inactive")
        return it

    @staticmethod
    def unit(it, uom):
        """(UOM name, rate) of an item's unit; the base unit when blank."""
        uom = (uom or it["BaseUOM"]).strip().upper()
        u = next((u for u in it["UOMs"] if u["UOM"].upper() == uom), None)
        if u is None:
            raise ApiError(400, f"Item '{it['ItemCode']}' has no UOM '{uom}'")
        return u["UOM"], float(u.get("Rate", 1) or 1)

    def location(self, code):
        code = str(code or "").strip().upper() or next(iter(self.locations))
        if code not in self.locations:
            raise ApiError(400, f"Unknown location '{code}'")
        return self.locations[code]["Location"]

    def party(self, book, code, what):
        r = getattr(self, book).get(str(code or "").strip().upper())
        if r is None:
            raise ApiError(400, f"Unknown {what} '{code}'")
        return r

    @staticmethod
    def units(it):
        """An item's units, the base unit first."""
        return sorted(it["UOMs"], key=lambda u: u["UOM"].upper() != it["BaseUOM"].upper())

    def item_rows(self):
        """One row per item unit, as the gateway's StockItem view lists them."""
        rows = []
        for it in self.items.values():
            head = {k: v for k, v in it.items() if k != "UOMs"}
            rows += [dict(head, TotalBalQty=num(self.balance(it["ItemCode"])), **u) for u in self.units(it)]
        return rows

    def item_object(self, code):
        it = self.items.get(code.upper())
        if it is None:
            raise ApiError(404, f"Item '{code}' not found")
        base = self.units(it)[0]
        return dict(it, BarCode=base.get("BarCode", ""), Shelf=base.get("Shelf", ""),
                    TotalBalQty=num(self.balance(it["ItemCode"])))

    # -- balances
    def move(self, code, loc, batch, base_qty):
        k = (code.upper(), loc.upper(), batch or "")
        self.bal[k] = self.bal.get(k, 0.0) + float(base_qty)

    def balance(self, code, loc="", batch=None):
        return sum(q for (c, l, b), q in self.bal.items()
                   if c == code.upper() and (not loc or l == loc.upper()) and (batch is None or b == batch))

    def stock_balance(self, p):
        lo, hi = text(p, "itemCodeFrom").upper(), text(p, "itemCodeTo").upper()
        rows = []
        for (code, l, batch), q in sorted(self.bal.items()):
            if (lo and code < lo) or (hi and code > hi):
                continue
            it, lr = self.items[code], self.locations[l]
            rows.append({"ItemCode": it["ItemCode"], "Location": lr["Location"], "LocationDesc": lr["Description"],
                         "BatchNo": batch, "UOM": it["BaseUOM"], "SmallestBalQty": num(q),
                         "Shelf": self.units(it)[0].get("Shelf", "")})
        return {"value": rows}

    # -- documents
    def find(self, ent, key):
        for d in self.docs[ent]:
            if str(d["DocKey"]) == key or d["DocNo"].upper() == key.upper():
                return d
        raise ApiError(404, f"{ent}/{key} not found")

    def next_no(self, ent):
        used = {d["DocNo"].upper() for d in self.docs[ent]}
        n = len(used) + 1
        while f"{DOCS[ent]}{n:06d}" in used:
            n += 1
        return f"{DOCS[ent]}{n:06d}"

    def transferable(self, ent, key):
        d = self.find(ent, key)
        return {"value": [{"seq": l["Seq"], "dtlKey": l["DtlKey"], "itemCode": l["ItemCode"], "uom": l["UOM"],
                           "description": l["Description"], "qty": num(l["Qty"]),
                           "remainingQty": num(l["Qty"] - l["TransferredQty"]),
                           "transferredQty": num(l["TransferredQty"])} for l in d["Detail"]]}

    def take_lines(self, lines, loc):
        """Stock take rows with the book quantity (in the row's UOM) at the take's location."""
        out = []
        for l in lines or []:
            # An inactive item still holding stock is counted too (the app lists every balance).
            it = self.item(text(l, "ItemCode"), active=False)
            uom, rate = self.unit(it, text(l, "UOM"))
            batch = text(l, "BatchNo")
            shelf = text(l, "Shelf") or next((u.get("Shelf", "") for u in it["UOMs"] if u["UOM"] == uom), "")
            out.append({"ItemCode": it["ItemCode"], "Description": text(l, "Description") or it["Description"],
                        "UOM": uom, "Shelf": shelf, "BatchNo": batch,
                        "BalQty": num(self.balance(it["ItemCode"], loc, batch or None) / rate),
                        "PhysicalQty": num(qty(l, "PhysicalQty", it["ItemCode"])), "Desc2": text(l, "Desc2")})
        return out

    def stock_lines(self, lines, default_loc):
        out = []
        for l in lines or []:
            it = self.item(text(l, "ItemCode"))
            uom, _ = self.unit(it, text(l, "UOM"))
            out.append({"ItemCode": it["ItemCode"], "Description": it["Description"], "UOM": uom,
                        "Qty": num(qty(l, "Qty", it["ItemCode"])), "BatchNo": text(l, "BatchNo"),
                        "Location": self.location(text(l, "Location") or default_loc)})
        return out

    def transfer_lines(self, src, want, head_loc):
        """Detail rows for transferFrom blocks [{docType, docNo, lines: [{seq, qty}]}]."""
        ent = next(e for e, o in ORDERS.items() if o[0] == want)
        out = []
        for t in src:
            if text(t, "docType").upper() != want:
                raise ApiError(400, f"Only {want} documents can be transferred here, not '{text(t, 'docType')}'")
            o = next((d for d in self.docs[ent] if d["DocNo"].upper() == text(t, "docNo").upper()), None)
            if o is None or o["Cancelled"]:
                raise ApiError(400, f"{want} '{text(t, 'docNo')}' not found")
            for l in fld(t, "lines") or []:
                q, seq = qty(l, "qty", o["DocNo"]), int(qty(l, "seq", o["DocNo"]))
                if q < -EPS:
                    raise ApiError(400, f"{o['DocNo']} line {seq}: negative quantity")
                if q <= EPS:
                    continue
                ol = next((x for x in o["Detail"] if x["Seq"] == seq), None)
                if ol is None:
                    raise ApiError(400, f"{o['DocNo']} has no line {seq}")
                out.append({"ItemCode": ol["ItemCode"], "Description": ol["Description"], "UOM": ol["UOM"],
                            "Qty": num(q), "BatchNo": "", "Location": self.location(head_loc or o[ORDERS[ent][2]]),
                            "FromDocType": want, "FromDocNo": o["DocNo"], "FromSeq": seq})
        return out

    def check_transfers(self, doc):
        """Refuses a posting that takes more from an order line than it still has open."""
        want = {}
        for l in doc["Detail"]:
            if l.get("FromDocNo"):
                k = (l["FromDocType"], l["FromDocNo"], l["FromSeq"])
                want[k] = want.get(k, 0) + l["Qty"]
        for (dt, no, seq), q in want.items():
            ol = self.order_line(dt, no, seq)
            if q > ol["Qty"] - ol["TransferredQty"] + EPS:
                raise ApiError(400, f"{no} line {seq} ({ol['ItemCode']}): {num(q)} {ol['UOM']} is more than "
                                    f"the {num(ol['Qty'] - ol['TransferredQty'])} still open")

    def effects(self, ent, doc, sign):
        """Posts (sign 1) or reverses (sign -1) a document's stock moves and order transfers."""
        if ent == "stocktakes" or doc.get("DocStatus") in ("D", "W"):
            return
        way = -1 if ent == "deliveryorders" else 1
        for l in doc["Detail"]:
            it = self.items[l["ItemCode"].upper()]
            if it.get("StockControl", True):
                rate = self.unit(it, l["UOM"])[1]
                self.move(l["ItemCode"], l["Location"], l.get("BatchNo", ""), sign * way * l["Qty"] * rate)
            if l.get("FromDocNo"):
                self.order_line(l["FromDocType"], l["FromDocNo"], l["FromSeq"])["TransferredQty"] += sign * l["Qty"]

    def order_line(self, doc_type, doc_no, seq):
        ent = next(e for e, o in ORDERS.items() if o[0] == doc_type)
        o = next(d for d in self.docs[ent] if d["DocNo"].upper() == doc_no.upper())
        return next(x for x in o["Detail"] if x["Seq"] == seq)

    def post(self, ent, body, user):
        if ent not in DOCS:
            raise ApiError(405, f"{ent} can't be posted here")
        doc_no = text(body, "DocNo")
        doc = {"DocKey": 0, "DocNo": doc_no, "DocDate": date.today().isoformat(), "DocStatus": "A",
               "Cancelled": False, "CreatedUserID": user, "Description": text(body, "Description"),
               "RefDocNo": text(body, "RefDocNo")}
        if ent == "stocktakes":
            loc = text(body, "Location")
            doc.update(Location=self.location(loc) if loc else "", StockAdjustmentDocNo="",
                       Detail=self.take_lines(fld(body, "Detail"), loc))
        elif ent == "stockadjustments":
            doc["Detail"] = self.stock_lines(fld(body, "Detail"), text(body, "Location"))
        elif ent == "goodsreceivednotes":
            cr = self.party("creditors", text(body, "CreditorCode"), "creditor")
            loc = text(body, "PurchaseLocation")
            src = fld(body, "transferFrom")
            doc.update(CreditorCode=cr["AccNo"], CreditorName=cr.get("CompanyName", ""),
                       SupplierDONo=text(body, "SupplierDONo"), Ref=text(body, "Ref"),
                       PurchaseLocation=self.location(loc) if loc else "", IsDraft=truthy(fld(body, "IsDraft", False)),
                       Detail=self.transfer_lines(src, "PO", loc) if src else self.stock_lines(fld(body, "Detail"), loc))
            if doc["IsDraft"]:
                doc["DocStatus"] = "D"
        else:
            dr = self.party("debtors", text(body, "DebtorCode"), "debtor")
            doc.update(DebtorCode=dr["AccNo"], DebtorName=dr.get("CompanyName", ""), Ref=text(body, "Ref"),
                       Detail=self.transfer_lines(fld(body, "transferFrom") or [], "SO", ""))
        if not doc["Detail"]:
            raise ApiError(400, "The document has no lines")
        if doc_no and any(d["DocNo"].upper() == doc_no.upper() for d in self.docs[ent]):
            raise ApiError(409, f"Duplicate DocNo '{doc_no}': it already exists in {ent}")
        self.check_transfers(doc)  # a draft is checked now too, but moves nothing until approved
        self.effects(ent, doc, 1)
        doc["DocNo"] = doc_no or self.next_no(ent)
        self.last_key += 1
        doc["DocKey"] = self.last_key
        self.docs[ent].append(doc)
        if ent == "stockadjustments" and doc["RefDocNo"]:
            for t in self.docs["stocktakes"]:
                if t["DocNo"].upper() == doc["RefDocNo"].upper():
                    t["StockAdjustmentDocNo"] = doc["DocNo"]
        return doc

    def patch(self, ent, key, body):
        if ent != "stocktakes":
            raise ApiError(405, f"{ent} can't be changed here")
        d, upd = self.find(ent, key), {}
        for k, v in body.items():
            name = next((x for x in d if x.lower() == k.lower()), k)
            if name in ("DocKey", "DocNo"):
                raise ApiError(400, f"{name} can't be changed")
            upd[name] = v
        if "Location" in upd:
            upd["Location"] = self.location(upd["Location"]) if str(upd["Location"] or "").strip() else ""
        if "Detail" in upd:
            upd["Detail"] = self.take_lines(upd["Detail"], upd.get("Location", d["Location"]))
        d.update(upd)
        return d

    def delete(self, ent, key):
        if ent not in DOCS:
            raise ApiError(405, f"{ent} can't be deleted here")
        d = self.find(ent, key)
        self.effects(ent, d, -1)
        self.docs[ent].remove(d)
        for t in self.docs["stocktakes"] if ent == "stockadjustments" else []:
            if t.get("StockAdjustmentDocNo") == d["DocNo"]:
                t["StockAdjustmentDocNo"] = ""
        return {"DocKey": d["DocKey"], "DocNo": d["DocNo"], "deleted": True}

    def action(self, ent, key, name):
        if ent in ORDERS and name.lower() == "transferable":
            return self.transferable(ent, key)
        if ent == "goodsreceivednotes" and name.lower() == "approve":
            d = self.find(ent, key)
            if d["DocStatus"] not in ("D", "W"):
                raise ApiError(400, f"{d['DocNo']} is not a draft (status {d['DocStatus']})")
            self.check_transfers(d)
            d.update(DocStatus="A", IsDraft=False)
            self.effects(ent, d, 1)
            return {"docNo": d["DocNo"], "DocKey": d["DocKey"]}
        raise ApiError(404, f"Unknown action {ent}/{name}")

    def rows(self, ent, key=None):
        """An entity's rows, or its row with id [key]."""
        if ent == "stockitems":
            return self.item_object(key) if key else self.item_rows()
        if ent in self.docs:
            return self.find(ent, key) if key else self.docs[ent]
        if ent not in MASTERS:
            raise ApiError(404, f"Unknown entity '{ent}'")
        rows = getattr(self, MASTERS[ent])
        if key and key.upper() not in rows:
            raise ApiError(404, f"{ent}/{key} not found")
        return rows[key.upper()] if key else list(rows.values())


# ---- HTTP -----------------------------------------------------------------------------------

class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def do_GET(self): self.handle_call("GET")
    def do_POST(self): self.handle_call("POST")
    def do_PATCH(self): self.handle_call("PATCH")
    def do_DELETE(self): self.handle_call("DELETE")

    def handle_call(self, method):
        srv = self.server
        try:
            u = urlsplit(self.path)
            parts = [unquote(p) for p in u.path.split("/") if p]
            q = {k: v[-1] for k, v in parse_qs(u.query, keep_blank_values=True).items()}
            n = int(self.headers.get("Content-Length") or 0)
            raw = self.rfile.read(n) if n else b""
            with srv.lock:
                code, out = 200, self.route(method, parts, q, raw)
        except ApiError as e:
            code, out = e.code, {"message": str(e)}
        except Exception as e:  # a fault of the stand-in itself
            code, out = 500, {"message": f"Server error: {e!r}"}
        send(self, code, out, "application/json; charset=utf-8")

    def route(self, method, parts, q, raw):
        srv = self.server
        if parts == ["_admin", "revoke"] and method == "POST":
            n = len(srv.tokens)
            srv.tokens.clear()
            return {"revoked": n}
        if not parts or (srv.opts.book and parts[0] != srv.opts.book):
            raise ApiError(404, f"Unknown account book '{parts[0] if parts else ''}'")
        rest = parts[1:]
        if rest == ["token"] and method == "POST":
            return self.token({k: v[-1] for k, v in parse_qs(raw.decode()).items()})
        user = self.user()
        try:
            body = json.loads(raw) if raw.strip() else {}
        except ValueError:
            raise ApiError(400, "The body is not JSON")
        if not isinstance(body, dict):
            raise ApiError(400, "The body must be a JSON object")
        book, ent = srv.book, rest[0].lower() if rest else ""
        if len(rest) == 2 and ent == "services" and method == "POST":
            if rest[1].lower() != "stockbalance":
                raise ApiError(404, f"Unknown service '{rest[1]}'")
            return book.stock_balance(body)
        if len(rest) == 1 and method == "GET":
            return query_rows(book.rows(ent), q)
        if len(rest) == 1 and method == "POST":
            return book.post(ent, body, user)
        if len(rest) == 2:
            if method == "GET":
                return book.rows(ent, rest[1])
            if method == "PATCH":
                return book.patch(ent, rest[1], body)
            if method == "DELETE":
                return book.delete(ent, rest[1])
        if len(rest) == 3 and method == "POST":
            return book.action(ent, rest[1], rest[2])
        raise ApiError(404, f"No route {method} /{'/'.join(parts)}")

    def user(self):
        auth = self.headers.get("Authorization", "")
        tok = auth[7:].strip() if auth.lower().startswith("bearer ") else ""
        t = self.server.tokens.get(tok)
        if not tok or t is None or (t[1] and t[1] < time.time()):
            raise ApiError(401, "Unauthorized: missing, unknown or expired token")
        return t[0]

    def token(self, form):
        srv, o = self.server, self.server.opts
        if form.get("client_id") != o.client_id or form.get("client_secret") != o.client_secret:
            raise ApiError(401, "invalid_client: wrong client id or secret")
        grant = form.get("grant_type", "")
        if grant == "client_credentials":
            user = o.client_id.upper()
        elif grant == "password":
            user = form.get("username", "").strip().upper()
            if srv.book.users.get(user) != form.get("password") or not user:
                raise ApiError(400, "invalid_grant: wrong username or password")
        else:
            raise ApiError(400, f"unsupported_grant_type: '{grant}'")
        tok = secrets.token_urlsafe(24)
        srv.tokens[tok] = (user, time.time() + o.token_ttl)
        return {"access_token": tok, "refresh_token": secrets.token_urlsafe(24),
                "expires_in": o.token_ttl, "token_type": "Bearer"}


def make_server(argv=None):
    """The server for these command-line options, bound but not yet serving."""
    ap = argparse.ArgumentParser(description="Stand-in for the accounting gateway's REST API")
    ap.add_argument("--port", type=int, default=8081, help="port on 127.0.0.1; 0 = any free port")
    ap.add_argument("--data", default=os.path.join(os.path.dirname(os.path.abspath(__file__)), "book.json"))
    ap.add_argument("--book", default="", help="serve only this account book id (default: any id)")
    ap.add_argument("--client-id", default="stk")
    ap.add_argument("--client-secret", default="s3cret")
    ap.add_argument("--token", default="", help="a fixed bearer token accepted as well (until revoked)")
    ap.add_argument("--token-ttl", type=int, default=3600, help="seconds an issued token lives")
    opts = ap.parse_args(argv)
    with open(opts.data, encoding="utf-8") as f:
        book = Book(json.load(f))
    srv = ThreadingHTTPServer(("127.0.0.1", opts.port), Handler)
    srv.daemon_threads = True
    srv.opts, srv.book, srv.lock, srv.tokens = opts, book, threading.Lock(), {}
    if opts.token:
        srv.tokens[opts.token] = (opts.client_id.upper(), 0)
    return srv


def main():
    srv = make_server()
    print(f"LISTENING {srv.server_address[1]}", flush=True)
    try:
        srv.serve_forever()
    except KeyboardInterrupt:
        pass
    sys.stderr.write("gateway stand-in stopped\n")


if __name__ == "__main__":
    main()
