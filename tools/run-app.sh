#!/usr/bin/env bash
# Starts the app (MainActivity under Robolectric) against the backend stand-in in stubs/:
#   tools/run-app.sh 'open ralmevia://telegram-login?init_data=…' 'wait Главная' tree
#   tools/run-app.sh            # the same commands typed on standard input; 'quit' ends
# Commands: tree | click <text> | type <text> | wait <text> | open <url> | pick <file> | allow | deny | back
#           | shot <file.png> | quit
# Builds first (test-compile) unless SKIP_BUILD=1; BUILD_DIR chooses the build folder (default target).
set -euo pipefail
cd "$(dirname "$0")/.."
dir="${BUILD_DIR:-$PWD/target}"
if [ "${SKIP_BUILD:-0}" != 1 ]; then
  mvn -q -B test-compile dependency:build-classpath -Dbuild.dir="$dir" \
    -Dmdep.outputFile="$dir/test-classpath.txt" -Dmdep.includeScope=test -Dmdep.excludeTypes=aar
fi
exec java -cp "$dir/test-classes:$dir/classes:$(cat "$dir/test-classpath.txt")" ru.ralmevia.app.AppLauncher "$@"
