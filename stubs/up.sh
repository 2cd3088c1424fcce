#!/usr/bin/env bash
# Starts the stand-in servers (stubs/server/StandIns.java: playlist APIs, Last.fm, the maker's backend, covers,
# control) on 127.0.77.1:80 and :443 unless they already answer, after making target/stubs/hosts (host names ->
# 127.0.77.1), target/stubs/standins.jks (their TLS key pair) and target/stubs/truststore.jks (for the test JVM).
# Idempotent; run from anywhere. Stop with stubs/down.sh.
set -euo pipefail
root="$(cd "$(dirname "${BASH_SOURCE[0]}")/.." && pwd)"
out="$root/target/stubs"
bin="${JAVA_HOME:+$JAVA_HOME/bin/}"
mkdir -p "$out"

echo "127.0.77.1 fluxmusic.api.radiosphere.io old.fluxfm.de ws.audioscrobbler.com backend.example covers.example stubs.example" > "$out/hosts"

# Runs a command, showing its output only if it fails.
quiet() {
    local output
    output=$("$@" 2>&1) || { echo "$output" >&2; return 1; }
}

ping_ok() {
    local reply
    reply=$(timeout 5 bash -c 'exec 3<>/dev/tcp/127.0.77.1/80 &&
        printf "GET /ping HTTP/1.1\r\nHost: stubs.example\r\nConnection: close\r\n\r\n" >&3 && cat <&3' 2>/dev/null) || return 1
    [[ "${reply##*$'\r\n\r\n'}" == ok ]]
}

new_key=no
if [[ ! -f "$out/standins.jks" ]]; then
    rm -f "$out/truststore.jks"
    quiet "${bin}keytool" -genkeypair -noprompt -keystore "$out/standins.jks" -storetype JKS -storepass changeit -keypass changeit \
        -alias standins -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=fluxmusic.api.radiosphere.io" \
        -ext SAN=dns:fluxmusic.api.radiosphere.io,dns:ws.audioscrobbler.com
    new_key=yes
fi
if [[ ! -f "$out/truststore.jks" ]]; then
    quiet "${bin}keytool" -exportcert -rfc -keystore "$out/standins.jks" -storepass changeit -alias standins -file "$out/standins.crt"
    quiet "${bin}keytool" -importcert -noprompt -keystore "$out/truststore.jks" -storetype JKS -storepass changeit \
        -alias standins -file "$out/standins.crt"
fi

# A server still running from before the key pair was made anew (e.g. after mvn clean) holds the old key: restart it.
if [[ $new_key == yes ]] && ping_ok; then
    "$root/stubs/down.sh"
fi

if ping_ok; then
    echo "stand-ins already running"
    exit 0
fi

cd "$root"
setsid nohup "${bin}java" -Djava.awt.headless=true stubs/server/StandIns.java stubs/data \
    "$out/standins.jks" changeit > "$out/standins.log" 2>&1 < /dev/null &
pid=$!
for _ in $(seq 60); do
    if ping_ok; then
        echo "stand-ins running (pid $pid, log $out/standins.log)"
        exit 0
    fi
    if ! kill -0 "$pid" 2>/dev/null; then
        break
    fi
    sleep 0.5
done
echo "stand-ins did not start; log:" >&2
cat "$out/standins.log" >&2
exit 1
