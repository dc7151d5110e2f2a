#!/usr/bin/env bash
# Starts the app under Robolectric and makes the plug-in calls given as arguments (see README.md).
set -eu
cd "$(dirname "$0")"
log=$(mktemp)
mvn -q -B test-compile >"$log" 2>&1 || { cat "$log"; exit 1; }
rm -f "$log"
exec java -Xmx3g -Drobolectric.usePreinstrumentedJars=false \
    -cp "target/test-classes:target/classes:$(cat target/start.classpath)" host.Start "$@"
