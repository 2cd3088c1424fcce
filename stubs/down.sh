#!/usr/bin/env bash
# Stops the stand-in servers started by stubs/up.sh: the process listening on 127.0.77.1:80.
set -uo pipefail
pid=$(ss -Hltnp 'src 127.0.77.1 and sport = :80' | grep -o 'pid=[0-9]*' | head -n 1 | cut -d= -f2)
if [[ -z "$pid" ]]; then
    echo "stand-ins not running"
    exit 0
fi
kill "$pid"
for _ in $(seq 20); do
    kill -0 "$pid" 2>/dev/null || break
    sleep 0.25
done
echo "stand-ins stopped (pid $pid)"
