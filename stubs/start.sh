#!/usr/bin/env bash
# Starts the stand-in servers on 127.0.0.1 in the background (gateway 8081, licence 8091,
# portal/update 8092), waits until each listens, and writes their pids to target/stubs.pids.
# `bash stubs/start.sh stop` stops them.
set -euo pipefail
cd "$(dirname "$0")/.."
mkdir -p target
pids=target/stubs.pids
if [[ ${1:-} == stop ]]; then [[ -f $pids ]] && xargs -r kill <"$pids" 2>/dev/null; rm -f "$pids"; exit 0; fi
: >"$pids"
for s in "gateway 8081" "licence 8091" "portal 8092"; do
  set -- $s
  python3 -u "stubs/$1/server.py" --port "$2" >"target/stub-$1.out" 2>"target/stub-$1.log" &
  echo $! >>"$pids"
  for _ in $(seq 50); do grep -q LISTENING "target/stub-$1.out" 2>/dev/null && break; sleep 0.1; done
  grep -q LISTENING "target/stub-$1.out" || { echo "stand-in $1 did not start" >&2; cat "target/stub-$1.log" >&2; exit 1; }
  echo "stand-in $1 on http://127.0.0.1:$2/"
done
