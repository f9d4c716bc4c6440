#!/usr/bin/env bash
# Starts the server stand-in (stubs/server) in the background on 127.0.0.1:443 (binding 443 needs root),
# and waits until it accepts connections. Its pid goes to target/stub-server.pid.
# Usage: bash tools/stub-server.sh   (stop: kill "$(cat target/stub-server.pid)")
set -euo pipefail
cd "$(dirname "$0")/.."
out=target/stub-server
rm -rf "$out" && mkdir -p "$out"
javac -d "$out" stubs/server/*.java
pidfile=target/stub-server.pid
if [ -f "$pidfile" ]; then # the one this script started before
  old=$(cat "$pidfile")
  kill "$old" 2>/dev/null || true
  while kill -0 "$old" 2>/dev/null; do sleep 0.1; done
fi
nohup java -cp "$out" server.StubServer 443 stubs/server > target/stub-server.log 2>&1 &
echo $! > "$pidfile"
for _ in $(seq 1 50); do
  if (exec 3<>/dev/tcp/127.0.0.1/443) 2>/dev/null; then echo "stub server up (log: target/stub-server.log)"; exit 0; fi
  sleep 0.2
done
echo "stub server did not start:" >&2; cat target/stub-server.log >&2; exit 1
