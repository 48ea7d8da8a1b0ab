/*
 * Connects the stock app to a REST gateway by turning JSON rows into the app's models and building
 * JSON bodies for the documents it posts. Reads go through GatewayClient get, service and action
 * calls, mostly one page at a time; loadAll is the path that follows pages. Item rows are grouped
 * per code and merged into StockItem values, and balances are summed into base units. Posting
 * methods build a body, stamp any pending document number through withDocNo, and read the saved
 * number back through docNoOf. Count tasks live as stock takes whose RefDocNo holds TaskRef.OPEN,
 * with each counter's share kept in the Desc2 line field.
 */
package com.galvalia.stk.data.repo

import com.galvalia.stk.data.local.StockStore
import com.galvalia.stk.data.model.CheckSession
import com.galvalia.stk.data.model.CodeName
import com.galvalia.stk.data.model.CountLine
import com.galvalia.stk.data.model.CountTaskInfo
import com.galvalia.stk.data.model.DocHead
import com.galvalia.stk.data.model.DraftGrn
import com.galvalia.stk.data.model.ItemUom
import com.galvalia.stk.data.model.LocBal
import com.galvalia.stk.data.model.LoginResponse
import com.galvalia.stk.data.model.MasterCache
import com.galvalia.stk.data.model.OrderLine
import com.galvalia.stk.data.model.OrderProgress
import com.galvalia.stk.data.model.PendingAdj
import com.galvalia.stk.data.model.ReceiveSession
import com.galvalia.stk.data.model.StockItem
import com.galvalia.stk.data.model.TakeDiff
import com.galvalia.stk.data.model.TakeSession
import com.galvalia.stk.data.model.TaskRef
import com.galvalia.stk.data.remote.GatewayClient
import com.galvalia.stk.util.tr
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import java.time.LocalDate

/**
 * Repository backed by the gateway's resources: reads list and filter
 * resources, writes post documents (through transfer actions where a source
 * order exists).
 */
class GatewayStockRepository(private val gw: GatewayClient, store: StockStore) :
    StockRepository(store) {

    override suspend fun login(username: String, password: String): Result<LoginResponse> =
        io {
            // The token from the gateway is kept, and the upper-cased username fills both name
            // fields of the response.
            val t = gw.login(username, password)
            LoginResponse(t.accessToken, username.uppercase(), username.uppercase())
        }

    /** Read every page of a resource (at most 40 pages of 500 rows). */
    private fun loadAll(entity: String, query: Map<String, String> = emptyMap()): List<JsonObject> {
        // Pages are 1-based and are fetched one at a time until a stop condition is met.
        val out = mutableListOf<JsonObject>()
        var page = 1
        while (page <= 40) {
            // Paging keys are added last, so they replace any page or pageSize the caller put in
            // query.
            val p = query + mapOf("page" to "$page", "pageSize" to "500")
            val res = gw.get(entity, query = p)
            val rows = rowsOf(res)
            out.addAll(rows)
            // A reply with no totalPages counts as one page, so the loop then stops after the
            // first page.
            val totalPages = (res as? JsonObject)?.num("totalPages")?.toInt() ?: 1
            // A short page means the end; for example 1,200 rows come as 500, 500 and 200, and the
            // third page stops the loop.
            if (rows.size < 500 || page >= totalPages) break
            page++
        }
        return out
    }

    /**
     * Group StockItem-shaped rows (active ones only) into one StockItem per item code.
     */
    private fun itemsOf(rows: List<JsonObject>): List<StockItem> =
        rows.filter { !it.has("IsActive") || it.bool("IsActive") }
            .groupBy { it.str("ItemCode", "Code").uppercase() }
            .values.mapNotNull { group -> itemOf(group.first(), group) }

    /**
     * Builds one item from a group of rows for the same code; o gives the header fields, and
     * unitRows stands in for unit rows when o has no nested unit table. A blank code gives null.
     */
    private fun itemOf(o: JsonObject, unitRows: List<JsonObject>): StockItem? {
        val code = o.str("ItemCode", "Code").ifEmpty { return null }
        // When none of the nested table keys has entries, each grouped row is read as one unit
        // row.
        val uomRows = o.arr("ItemUomTable", "ItemUOMs", "UOMs").ifEmpty { unitRows }
        // A rate that is zero, negative or absent becomes 1.0, and a row without its own UOM takes
        // the item's BaseUOM.
        val uoms = uomRows.map {
            ItemUom(
                it.str("UOM").ifEmpty { o.str("BaseUOM") },
                it.num("Rate").takeIf { r -> r > 0 } ?: 1.0,
                it.str("BarCode", "Barcode"),
            )
        }.filter { it.uom.isNotEmpty() }.distinctBy { it.uom.uppercase() }
        // With no BaseUOM, the unit with the smallest rate is taken as base; for example rates 1
        // and 12 pick the rate-1 unit, and with no units at all "UNIT" is used.
        val base = o.str("BaseUOM").ifEmpty { uoms.minByOrNull { it.rate }?.uom ?: "UNIT" }
        return StockItem(
            code = code,
            description = o.str("Description").ifEmpty { code },
            baseUom = base,
            uoms = uoms.ifEmpty { listOf(ItemUom(base, 1.0)) },
            barcode = unitRows.map { it.str("BarCode") }.firstOrNull { it.isNotEmpty() }.orEmpty(),
            stockControl = !o.has("StockControl") || o.bool("StockControl"),
            hasBatch = o.bool("HasBatchNo"),
            hasSerial = o.bool("HasSerialNo"),
            group = o.str("ItemGroup"),
            shelf = unitRows.map { it.str("Shelf") }.firstOrNull { it.isNotEmpty() }.orEmpty(),
            totalBal = if (o.has("TotalBalQty")) o.num("TotalBalQty") else null,
        )
    }

    /**
     * Items have no fallback: a failure while loading them leaves this method with an exception,
     * while locations and suppliers fall back to the cached master.
     */
    override suspend fun loadMaster(): MasterCache {
        // The StockItem resource may return several rows per item; group them into one StockItem per code.
        val items = itemsOf(loadAll("stockitems")).sortedBy { it.code }
        // Locations / suppliers: on failure keep the cached lists.
        val locations = runCatching {
            // Rows without an IsActive field count as active.
            loadAll("stocklocations").filter { !it.has("IsActive") || it.bool("IsActive") }
                .map { CodeName(it.str("Location"), it.str("Description")) }
                .filter { it.code.isNotEmpty() }
        }.getOrDefault(store.master().locations)
        // Only three fields are requested to keep the creditor pages small.
        val suppliers = runCatching {
            // The supplier name falls back to the account number when no company name or
            // description is present.
            loadAll("creditors", mapOf("fields" to "AccNo,CompanyName,IsActive"))
                .filter { !it.has("IsActive") || it.bool("IsActive") }
                .map { CodeName(it.str("AccNo"), it.str("CompanyName", "Description").ifEmpty { it.str("AccNo") }) }
                .filter { it.code.isNotEmpty() }
        }.getOrDefault(store.master().suppliers)
        // The current time is stored with the lists, which records when this cache was built.
        return MasterCache(System.currentTimeMillis(), items, locations, suppliers)
    }

    /**
     * Looks the code up as a barcode first, then as an item id.
     */
    override suspend fun lookupRemote(code: String): StockItem? {
        // Any failure in the barcode search is swallowed, and control falls through to the id
        // lookup below.
        runCatching {
            val hits = rowsOf(
                gw.get(
                    "stockitems",
                    query = mapOf("filter" to "BarCode eq ${q(code)}", "pageSize" to "20"),
                ),
            )
            // The item is taken from the first hit.
            val itemCode = hits.firstOrNull()?.str("ItemCode")
            // A full page of 20 hits does not take this branch, so the code is then tried as an
            // item id.
            if (!itemCode.isNullOrEmpty() && hits.size < 20) {
                // Fetches every row of the matched item, so the units merged into the result
                // include ones the barcode did not match.
                val merged = rowsOf(
                    gw.get(
                        "stockitems",
                        query = mapOf("filter" to "ItemCode eq ${q(itemCode)}", "pageSize" to "50"),
                    ),
                )
                // If the second query returns nothing, the barcode hits are used for both the
                // header and the units.
                return itemOf(merged.firstOrNull() ?: hits.first(), merged.ifEmpty { hits })
            }
        }
        // A failed call or a reply that is not a JSON object gives null.
        val direct = runCatching {
            gw.get("stockitems", id = code) as? JsonObject
        }.getOrNull() ?: return null
        // The single object serves as both header and only unit row.
        return itemOf(direct, listOf(direct))
    }

    /**
     * Returns one balance per location and batch for a single item.
     */
    override suspend fun loadBalances(item: StockItem): List<LocBal> {
        // Location names from the cached master fill in rows that lack LocationDesc.
        val names = store.master().locations.associate { it.code.uppercase() to it.name }
        // The service is asked for a one-item code range, and rows for any other code are filtered
        // out.
        val rows = rowsOf(
            gw.service("StockBalance", mapOf("itemCodeFrom" to item.code, "itemCodeTo" to item.code)),
        ).filter { it.str("ItemCode").equals(item.code, ignoreCase = true) }
        // Sum each location+batch in base units: SmallestBalQty when present,
        // else Balance times the UOM rate.
        return rows.groupBy { it.str("Location").uppercase() to it.str("BatchNo") }
            .map { (k, r) ->
                val base = r.sumOf {
                    // For example Balance 2 at Rate 12 with no SmallestBalQty gives 24 base units.
                    if (it.has("SmallestBalQty")) it.num("SmallestBalQty")
                    else it.num("Balance") * (it.num("Rate").takeIf { x -> x > 0 } ?: 1.0)
                }
                // The upper-cased location is used only for grouping; the location shown is taken
                // from the first row of the group.
                LocBal(
                    location = r.first().str("Location"),
                    locationName = r.first().str("LocationDesc").ifEmpty { names[k.first] ?: "" },
                    batch = k.second,
                    qty = base,
                    shelf = r.map { it.str("Shelf") }.firstOrNull { sh -> sh.isNotEmpty() }.orEmpty(),
                )
            }.sortedBy { it.location }
    }

    /**
     * Every kind other than PO maps to sales orders.
     */
    private fun entity(kind: OrderKind) =
        if (kind == OrderKind.PO) "purchaseorders" else "salesorders"

    /**
     * Gives at most 200 non-cancelled orders, newest first, keeping those whose status is blank or
     * "A".
     */
    override suspend fun loadOrders(kind: OrderKind): List<DocHead> =
        rowsOf(
            gw.get(
                entity(kind),
                query = mapOf(
                    "filter" to "Cancelled eq 'F'",
                    "sort" to "DocDate desc",
                    "pageSize" to "200",
                ),
            ),
        ).filter { r -> r.str("DocStatus").let { it.isEmpty() || it.equals("A", true) } }
         .map { r ->
            DocHead(
                key = r.num("DocKey").toLong(),
                docNo = r.str("DocNo"),
                date = r.str("DocDate").take(10),
                partyCode = r.str("CreditorCode", "DebtorCode"),
                partyName = r.str("CreditorName", "DebtorName"),
                location = r.str("PurchaseLocation", "SalesLocation"),
                ref = r.str("Ref", "YourPONo"),
                total = r.num("NetTotal"),
            )
        }

    /**
     * Progress figures come from the order's transferable action, the same source that
     * loadOrderLines reads.
     */
    override suspend fun loadProgress(kind: OrderKind, head: DocHead): OrderProgress {
        // Lines with no ordered quantity are dropped; 1e-9 is used as zero so that floating-point
        // noise does not count.
        val lines = rowsOf(
            gw.action(entity(kind), head.key.toString(), "transferable"),
        ).filter { it.num("qty") > 1e-9 }
        // A line is open while its remaining quantity is above zero; ordered and done are simple
        // sums of the line quantities.
        return OrderProgress(
            lines = lines.size,
            openLines = lines.count { it.num("remainingQty") > 1e-9 },
            ordered = lines.sumOf { it.num("qty") },
            done = lines.sumOf { it.num("transferredQty") },
        )
    }

    /**
     * Returns the lines still open for receiving or delivery, with unit data completed from the
     * cached master.
     */
    override suspend fun loadOrderLines(kind: OrderKind, head: DocHead): List<OrderLine> {
        val rows = rowsOf(gw.action(entity(kind), head.key.toString(), "transferable"))
        // Lookups are by upper-cased code, which matches the way itemsOf keys its groups.
        val items = store.master().items.associateBy { it.code.uppercase() }
        return rows.map { r ->
            val code = r.str("itemCode")
            // A line without a UOM takes the item's base unit, or blank when the item is not
            // cached.
            val uom = r.str("uom").ifEmpty { items[code.uppercase()]?.baseUom ?: "" }
            // The rate is taken from the cached item's unit table, and is 1.0 when the item is not
            // cached.
            OrderLine(
                seq = r.num("seq").toInt(),
                dtlKey = r.num("dtlKey").toLong(),
                itemCode = code,
                description = r.str("description").ifEmpty { items[code.uppercase()]?.description ?: "" },
                uom = uom,
                rate = items[code.uppercase()]?.rateOf(uom) ?: 1.0,
                remaining = r.num("remainingQty"),
            )
        }.filter { it.remaining > 1e-9 }
    }

    /**
     * Returns the highest number in use for a prefix and series, or 0 for prefixes not listed
     * below.
     */
    override suspend fun lastNumberInBook(prefix: String, series: String, numberFirst: Boolean): Int {
        val entity = when (prefix) {
            "DO" -> "deliveryorders"
            "GR" -> "goodsreceivednotes"
            "SK" -> "stocktakes"
            "ADJ" -> "stockadjustments"
            else -> return 0
        }
        // Only the top five numbers in descending DocNo order are read for each layout.
        fun pick(filter: String) = rowsOf(
            gw.get(
                entity,
                query = mapOf(
                    "filter" to filter, "sort" to "DocNo desc",
                    "pageSize" to "5", "fields" to "DocNo",
                ),
            ),
        )
        // Layout PREFIX-SERIES-number; for example prefix GR and series A turn "GR-A-0042" into
        // 42, and a tail that is not an integer is skipped.
        val a = "$prefix-$series-".let { p ->
            pick("startswith(DocNo,${q(p)})")
                .mapNotNull { it.str("DocNo").removePrefix(p).toIntOrNull() }.maxOrNull() ?: 0
        }
        // Also look for the PREFIX-number-SERIES layout; a failure here counts as 0.
        val b = runCatching {
            // For example "GR-0042-A" loses "GR-" and "-A", which leaves "0042" and so 42.
            val suffix = "-$series"
            pick("startswith(DocNo,${q("$prefix-")}) and endswith(DocNo,${q(suffix)})")
                .mapNotNull { it.str("DocNo").removePrefix("$prefix-").removeSuffix(suffix).toIntOrNull() }
                .maxOrNull() ?: 0
        }.getOrDefault(0)
        // The larger of the two layouts wins, so the next number continues whichever layout is
        // ahead.
        return maxOf(a, b)
    }

    /**
     * Posts a stock take and returns its number together with the lines where the counted quantity
     * differs from the balance.
     */
    override suspend fun postTake(s: TakeSession): Posted {
        // Optional fields are left out when blank rather than sent empty; text is cut to the
        // lengths shown.
        val body = buildJsonObject {
            if (s.location.isNotBlank()) put("Location", s.location)
            put("Description", s.description.ifBlank { "STOCK TAKE (CITSSTK)" }.take(100))
            putJsonArray("Detail") {
                s.lines.forEach { l ->
                    addJsonObject {
                        put("ItemCode", l.itemCode)
                        put("PhysicalQty", l.qty)
                        if (l.uom.isNotBlank()) put("UOM", l.uom)
                        if (l.batch.isNotBlank()) put("BatchNo", l.batch)
                        if (l.shelf.isNotBlank()) put("Shelf", l.shelf.take(20))
                    }
                }
            }
        }
        // The reply is read as the saved document, with its balance per line, and a reply that is
        // not an object raises ApiException.
        val res = gw.post("stocktakes", body.withDocNo()) as? JsonObject
            ?: throw ApiException(tr("服务器没有回应单据", "The server returned no document"))
        // Enrich the comparison with descriptions from the session we posted.
        val names = s.lines.associate { it.itemCode.uppercase() to it.description }
        // Lines whose difference is within 1e-9 of zero are treated as matching and are left out.
        val diffs = res.arr("Detail").map { d ->
            TakeDiff(
                itemCode = d.str("ItemCode"),
                description = names[d.str("ItemCode").uppercase()] ?: d.str("Description"),
                uom = d.str("UOM"),
                bal = d.num("BalQty"),
                counted = d.num("PhysicalQty"),
            )
        }.filter { kotlin.math.abs(it.diff) > 1e-9 }
        return Posted(docNo = res.docNoOf(), diffs = diffs)
    }

    /**
     * GRN body shared by the final post and the draft save. PO receipts use
     * transferFrom; receipts without a PO post plain Detail lines.
     */
    private fun receiveBody(s: ReceiveSession): JsonObject = buildJsonObject {
        // Each optional header field is sent only when filled, cut to the length shown.
        put("CreditorCode", s.supplierCode)
        if (s.supplierDoNo.isNotBlank()) put("SupplierDONo", s.supplierDoNo.take(50))
        if (s.location.isNotBlank()) put("PurchaseLocation", s.location)
        // Stamp the PO number on the GRN header as well.
        if (s.poNo.isNotBlank()) put("Ref", s.poNo.take(40))
        // Lines take their order from src when set, else from the session's PO; for example lines
        // with src "P1" and with a blank src under poNo "P2" give two transferFrom entries.
        if (s.poNo.isNotBlank()) {
            putJsonArray("transferFrom") {
                s.lines.groupBy { it.src.ifBlank { s.poNo } }.forEach { (po, ls) ->
                    addJsonObject {
                        put("docType", "PO")
                        put("docNo", po)
                        putJsonArray("lines") {
                            ls.forEach { l ->
                                addJsonObject {
                                    // Each PO line is named by its seq and given the quantity
                                    // received.
                                    put("seq", l.seq)
                                    put("qty", l.done)
                                }
                            }
                        }
                    }
                }
            }
        } else {
            // Without a PO, items are sent directly, and the header location is repeated on each
            // line.
            putJsonArray("Detail") {
                s.lines.forEach { l ->
                    addJsonObject {
                        put("ItemCode", l.itemCode)
                        put("Qty", l.done)
                        if (l.uom.isNotBlank()) put("UOM", l.uom)
                        if (s.location.isNotBlank()) put("Location", s.location)
                    }
                }
            }
        }
    }

    /**
     * Saves a final GRN; postDraftReceive sends the same body with the draft flag added.
     */
    override suspend fun postReceive(s: ReceiveSession): Posted =
        Posted(gw.post("goodsreceivednotes", receiveBody(s).withDocNo()).docNoOf())

    /** Post a stock adjustment whose line quantities are the signed count differences. */
    override suspend fun postAdjustment(
        location: String, lines: List<TakeDiff>, ref: String, description: String,
    ): Posted {
        // Each line quantity is the signed diff of the count, so a shortage and a surplus move
        // stock in opposite directions.
        val body = buildJsonObject {
            put("Description", description.take(100))
            put("RefDocNo", ref.take(50))
            putJsonArray("Detail") {
                lines.forEach { l ->
                    addJsonObject {
                        put("ItemCode", l.itemCode)
                        put("Qty", l.diff)
                        if (l.uom.isNotBlank()) put("UOM", l.uom)
                        if (location.isNotBlank()) put("Location", location)
                    }
                }
            }
        }
        // The reply's DocNo is returned, or the saved placeholder from docNoOf.
        return Posted(gw.post("stockadjustments", body.withDocNo()).docNoOf())
    }

    /** Per-item system balance at [location] (every location when blank), in base
     *  units and summed across batches. */
    override suspend fun loadLocationBalances(location: String): Map<String, Double> {
        // The service is called with no arguments and then filtered to the location here; blank
        // location keeps every row.
        val rows = rowsOf(gw.service("StockBalance", emptyMap()))
            .filter {
                location.isBlank() || it.str("Location").equals(location, ignoreCase = true)
            }
        // Rows for the same item are summed across locations and batches in base units, as in
        // loadBalances.
        return rows.groupBy { it.str("ItemCode") }.mapValues { (_, r) ->
            r.sumOf {
                if (it.has("SmallestBalQty")) it.num("SmallestBalQty")
                else it.num("Balance") * (it.num("Rate").takeIf { x -> x > 0 } ?: 1.0)
            }
        }.filterKeys { it.isNotBlank() }
    }

    /** Parse "name=qty;name=qty" (Desc2) back to a map; unparsable parts are skipped. */
    private fun byOf(s: String): Map<String, Double> = s.split(';').mapNotNull { p ->
        val i = p.lastIndexOf('=')
        // The last '=' splits name from quantity, so a name holding '=' is kept whole; for example
        // "c1=3;c2=2.5" gives c1 to 3.0 and c2 to 2.5, while a part with no '=' or an empty name
        // is dropped.
        if (i <= 0) null else p.substring(0, i).trim() to (p.substring(i + 1).toDoubleOrNull() ?: return@mapNotNull null)
    }.toMap()

    /** name=qty;... with names cut to 16 chars, truncated to 100 chars (Desc2). */
    private fun byText(m: Map<String, Double>): String =
        m.entries.joinToString(";") { "${it.key.take(16)}=${fmt(it.value)}" }.take(100)

    /**
     * Turns a stock take object into a count task, with descriptions and shelves filled from the
     * cached master when present.
     */
    private fun taskOf(o: JsonObject): CountTaskInfo {
        // Uses the cached master only when one is already loaded, and falls back to an empty map.
        val names = store.masterCachedOrNull()?.items?.associateBy { it.code.uppercase() } ?: emptyMap()
        return CountTaskInfo(
            key = o.num("DocKey").toLong(),
            docNo = o.str("DocNo"),
            name = o.str("Description").ifBlank { o.str("DocNo") },
            location = o.str("Location"),
            date = o.str("DocDate").take(10),
            createdBy = o.str("CreatedUserID"),
            lines = o.arr("Detail").map { d ->
                val code = d.str("ItemCode")
                // book holds the system balance and counted holds the physical total, from BalQty
                // and PhysicalQty.
                CountLine(
                    itemCode = code,
                    description = d.str("Description").ifBlank { names[code.uppercase()]?.description ?: code },
                    uom = d.str("UOM"),
                    shelf = d.str("Shelf").ifBlank { names[code.uppercase()]?.shelf ?: "" },
                    batch = d.str("BatchNo"),
                    book = d.num("BalQty"),
                    counted = d.num("PhysicalQty"),
                    by = byOf(d.str("Desc2")),
                )
            // Lines without a shelf sort after the shelved ones.
            }.sortedWith(compareBy({ it.shelf.ifBlank { "~" } }, { it.itemCode })),
        )
    }

    // PhysicalQty carries the counted total; Desc2 holds the per-counter breakdown.
    private fun taskLines(lines: List<CountLine>): JsonArray = buildJsonArray {
        // Lines are written in the same shape that taskOf reads back.
        lines.forEach { l ->
            addJsonObject {
                put("ItemCode", l.itemCode)
                put("PhysicalQty", l.counted)
                if (l.uom.isNotBlank()) put("UOM", l.uom)
                if (l.batch.isNotBlank()) put("BatchNo", l.batch)
                if (l.shelf.isNotBlank()) put("Shelf", l.shelf.take(20))
                // Desc2 is always written, even when no per-counter breakdown exists.
                put("Desc2", byText(l.by))
            }
        }
    }

    /**
     * Gives up to 50 open count tasks, newest first.
     */
    override suspend fun loadCountTasks(): List<CountTaskInfo> =
        rowsOf(
            gw.get(
                "stocktakes",
                query = mapOf(
                    "filter" to "RefDocNo eq ${q(TaskRef.OPEN)} and Cancelled eq 'F'",
                    "sort" to "DocDate desc",
                    "pageSize" to "50",
                ),
            ),
        ).map(::taskOf)

    /**
     * Returns null when the fetch fails, the reply is not an object, or the document is no longer
     * an open, uncancelled task.
     */
    override suspend fun loadCountTask(key: Long): CountTaskInfo? {
        val o = runCatching { gw.get("stocktakes", id = key.toString()) as? JsonObject }
            .getOrNull() ?: return null
        // A fetch by id has no filter, so the open and not-cancelled rules are checked here.
        return if (o.str("RefDocNo").equals(TaskRef.OPEN, ignoreCase = true) && !o.bool("Cancelled"))
            taskOf(o) else null
    }

    /**
     * Creates a new open task; the RefDocNo value is what loadCountTasks filters on.
     */
    override suspend fun createCountTaskDoc(name: String, location: String, lines: List<CountLine>): CountTaskInfo {
        val body = buildJsonObject {
            put("Description", name.take(100))
            put("RefDocNo", TaskRef.OPEN)
            if (location.isNotBlank()) put("Location", location)
            put("Detail", taskLines(lines))
        }
        // The saved document comes back and is parsed, so the caller gets the server's key and
        // number; a reply that is not an object fails the cast.
        return taskOf(gw.post("stocktakes", body.withDocNo()) as JsonObject)
    }

    /**
     * Sends the new lines, and sends RefDocNo only when ref is not null, so a null ref leaves the
     * task's reference as it was.
     */
    override suspend fun saveCountTaskDoc(key: Long, lines: List<CountLine>, ref: String?): CountTaskInfo {
        val body = buildJsonObject {
            if (ref != null) put("RefDocNo", ref)
            put("Detail", taskLines(lines))
        }
        return taskOf(gw.patch("stocktakes", key.toString(), body) as JsonObject)
    }

    /**
     * Removes the task document by its key.
     */
    override suspend fun deleteCountTaskDoc(key: Long) {
        gw.delete("stocktakes", key.toString())
    }

    // Only stock takes dated within the last 45 days are considered.
    override suspend fun loadPendingAdjustments(): List<PendingAdj> {
        // ISO dates compare correctly as text, so the check below can use a plain string
        // comparison.
        val since = LocalDate.now().minusDays(45).toString()
        // Pending = posted counts (not open tasks, not marked as needing no
        // adjustment) that have no stock adjustment linked yet.
        val stocktakes = rowsOf(
            gw.get(
                "stocktakes",
                query = mapOf(
                    "filter" to "Cancelled eq 'F'",
                    "sort" to "DocDate desc",
                    "pageSize" to "60",
                ),
            ),
        ).filter {
            // Only the first 10 characters of DocDate are compared, which is the yyyy-MM-dd part.
            it.str("DocDate").take(10) >= since &&
                !it.str("RefDocNo").equals(TaskRef.OPEN, ignoreCase = true) &&
                !it.str("RefDocNo").equals(TaskRef.NO_ADJ, ignoreCase = true) &&
                it.str("StockAdjustmentDocNo").isBlank()
        }
        // With nothing left to check, the stock adjustment query is skipped.
        if (stocktakes.isEmpty()) return emptyList()
        // A failed query leaves the set empty, so no count is hidden by it.
        val linked = runCatching {
            rowsOf(
                gw.get(
                    "stockadjustments",
                    query = mapOf(
                        "filter" to "Cancelled eq 'F'",
                        "sort" to "DocDate desc",
                        "pageSize" to "100",
                    ),
                ),
            ).map { it.str("RefDocNo").uppercase() }.toSet()
        }.getOrDefault(emptySet())
        // Only the 100 newest adjustments are checked for links.
        return stocktakes
            // skip counts whose doc number an adjustment already carries as its RefDocNo
            .filter { it.str("DocNo").uppercase() !in linked }
            .mapNotNull { d ->
                val diffs = d.arr("Detail").map {
                    // Description comes from the stock take line itself here, not from a session.
                    TakeDiff(
                        it.str("ItemCode"), it.str("Description"), it.str("UOM"),
                        it.num("BalQty"), it.num("PhysicalQty"),
                    )
                }.filter { kotlin.math.abs(it.diff) > 1e-9 }
                // Counts whose lines all match need no adjustment and are dropped.
                if (diffs.isEmpty()) null
                else PendingAdj(
                    key = d.num("DocKey").toLong(),
                    docNo = d.str("DocNo"),
                    location = d.str("Location"),
                    date = d.str("DocDate").take(10),
                    by = d.str("CreatedUserID"),
                    description = d.str("Description"),
                    diffs = diffs,
                )
            }
    }

    /**
     * Marks a count so that loadPendingAdjustments no longer lists it.
     */
    override suspend fun markNoAdjustment(key: Long) {
        gw.patch("stocktakes", key.toString(), buildJsonObject { put("RefDocNo", TaskRef.NO_ADJ) })
    }

    /**
     * Same body as postReceive with IsDraft set to true; the pending number is stamped after the
     * flag is added.
     */
    override suspend fun postDraftReceive(s: ReceiveSession): Posted =
        Posted(gw.post("goodsreceivednotes", JsonObject(receiveBody(s) + ("IsDraft" to JsonPrimitive(true))).withDocNo()).docNoOf())

    /**
     * Lists GRNs with status D or W, newest first, with up to 50 per status.
     */
    override suspend fun loadDraftGrns(): List<DraftGrn> {
        // Cached supplier names fill in rows that lack CreditorName.
        val names = store.master().suppliers.associate { it.code.uppercase() to it.name }
        // Each status is queried on its own, and a failed query adds no rows instead of failing
        // the list.
        return listOf("D", "W").flatMap { status ->
            runCatching {
                // Rows are then merged by DocKey so that a document seen twice appears once.
                rowsOf(gw.get(
                    "goodsreceivednotes",
                    query = mapOf(
                        "filter" to "DocStatus eq '$status'",
                        "sort" to "DocDate desc",
                        "pageSize" to "50",
                    ),
                ))
            }.getOrDefault(emptyList())
        }.distinctBy { it.num("DocKey") }
            .map { d ->
                DraftGrn(
                    key = d.num("DocKey").toLong(),
                    docNo = d.str("DocNo"),
                    date = d.str("DocDate").take(10),
                    supplierCode = d.str("CreditorCode"),
                    supplierName = d.str("CreditorName").ifBlank { names[d.str("CreditorCode").uppercase()] ?: "" },
                    supplierDoNo = d.str("SupplierDONo"),
                    ref = d.str("Ref"),
                    by = d.str("CreatedUserID"),
                    status = d.str("DocStatus"),
                    lines = d.arr("Detail").map { l ->
                        "${l.str("Description").ifBlank { l.str("ItemCode") }}  ${fmt(l.num("Qty"))} ${l.str("UOM")}"
                    },
                )
            }
    }

    /**
     * Returns the docNo from the approve action's reply, or an empty string when there is none.
     */
    override suspend fun approveGrnDoc(key: Long): String =
        (gw.action("goodsreceivednotes", key.toString(), "approve") as? JsonObject)?.str("docNo") ?: ""

    /**
     * Deletes the GRN by key.
     */
    override suspend fun deleteGrnDoc(key: Long) {
        gw.delete("goodsreceivednotes", key.toString())
    }

    /**
     * Posts a delivery order against one or more sales orders, grouped by line source in the same
     * way as PO receipts.
     */
    override suspend fun postDelivery(s: CheckSession): Posted {
        // Unlike receiveBody, the SO reference and transferFrom are always sent, with no check
        // that an SO is set.
        val body = buildJsonObject {
            put("DebtorCode", s.customerCode)
            put("Ref", s.soNo.take(40))   // SO number on the header
            putJsonArray("transferFrom") {
                // Lines with a blank src fall back to the session's SO number, so each SO gets one
                // entry with its seq and quantity pairs.
                s.lines.groupBy { it.src.ifBlank { s.soNo } }.forEach { (so, ls) ->
                    addJsonObject {
                        put("docType", "SO")
                        put("docNo", so)
                        putJsonArray("lines") {
                            ls.forEach { l ->
                                addJsonObject {
                                    put("seq", l.seq)
                                    put("qty", l.done)
                                }
                            }
                        }
                    }
                }
            }
        }
        // The reply's DocNo is returned, or the placeholder when none comes back.
        return Posted(gw.post("deliveryorders", body.withDocNo()).docNoOf())
    }

    /** The saved doc number, or a "(saved)" placeholder when the server returns none. */
    private fun JsonElement?.docNoOf(): String =
        ((this as? JsonObject)?.str("DocNo") ?: "").ifEmpty { tr("（已保存）", "(saved)") }

    /**
     * Stamp the pending doc number, when one is set, so the server saves the
     * document under that number.
     */
    private fun JsonObject.withDocNo(): JsonObject {
        // pendingDocNo is read once, so the check and the value stamped are the same.
        val dn = pendingDocNo
        // Map plus replaces any DocNo key already in the body, so the pending number wins.
        return if (dn != null) JsonObject(this + ("DocNo" to JsonPrimitive(dn))) else this
    }
}
