#!/usr/bin/env bash
# Stand-in: starts stubs/server, the stand-in of the app's REST host, on 127.0.0.1.
#   stubs/server/run.sh PORT DATA_DIR [STATE_DIR]
# e.g. stubs/server/run.sh 8080 stubs/server/data   then run the app with
# -Dtelvorio.server=http://127.0.0.1:8080 . Without STATE_DIR the state (answers, uploads, logs)
# goes to a new temporary folder; give one to keep it across restarts.
# Needs only a JDK (17+): compiles the sources with javac into stubs/server/target/classes.
set -euo pipefail
if [ $# -lt 2 ] || [ $# -gt 3 ]; then
  echo "usage: $0 PORT DATA_DIR [STATE_DIR]" >&2
  exit 2
fi
here="$(cd "$(dirname "$0")" && pwd)"
classes="$here/target/classes"
mkdir -p "$classes"
javac -nowarn -d "$classes" $(find "$here/src/main/java" -name '*.java')
exec java -cp "$classes" com.telvorio.stubserver.StubServer "$@"
