#!/bin/bash
# Starts the app: serves stubs/feed on 127.0.0.1:8765, runs MainActivity under Robolectric with
# the feed address pointed there, prints what the screen shows and writes target/screen.png.
cd "$(dirname "$0")/.."
/usr/bin/python3 -m http.server 8765 --bind 127.0.0.1 --directory stubs/feed >/dev/null 2>&1 &
server=$!
trap 'kill $server' EXIT
mvn -B -q test -Dtest=AppHost -Dsurefire.failIfNoSpecifiedTests=false \
  -Ddaik.url=http://127.0.0.1:8765/daik.json -Dscreenshot="$PWD/target/screen.png"
