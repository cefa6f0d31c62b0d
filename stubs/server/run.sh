#!/bin/sh
# Starts the content-server stand-in: stubs/server/run.sh [port] [content folder]
# (defaults: 8080 and the sample folder beside this script; the app's host_url points at 127.0.0.1:8080).
DIR=$(cd "$(dirname "$0")" && pwd)
OUT=$(mktemp -d /tmp/contentserver.XXXXXX)
javac -d "$OUT" $(find "$DIR/com" -name '*.java') || exit 1
exec java -cp "$OUT" com.zenvevia.amp.stubs.server.ContentServer "${1:-8080}" "${2:-$DIR/content}"
