#!/usr/bin/env bash
# Starts the app as a user would: the stand-in update server on 127.0.0.1, then the app under
# Robolectric (stubs/host/standin/AppHost), pointed at that server; the server stops at the end.
# Usage: bash stubs/start.sh [releases folder, default stubs/releases] [port, default 8089]
set -euo pipefail
cd "$(dirname "$0")/.."
releases=${1:-stubs/releases}
port=${2:-8089}
mvn -q -B -ntp test-compile
java -cp target/test-classes standin.UpdateServer "$port" "$releases" &
server=$!
trap 'kill $server' EXIT
for _ in $(seq 50); do (: </dev/tcp/127.0.0.1/"$port") 2>/dev/null && break; sleep 0.1; done
mvn -q -B -ntp surefire:test -Dtest=AppHost -Dapi.base_url="http://127.0.0.1:$port/"
