#!/bin/bash
# Starts the app under Robolectric and runs the host driver over a script file:
#   bash stubs/run-app.sh my.script
set -e
script=$(realpath "$1")
cd "$(dirname "$0")/.."
if [ ! -f target/cp.txt ] || [ -n "$(find src stubs pom.xml -newer target/cp.txt -print -quit)" ]; then
    mvn -q -B -DskipTests test-compile dependency:build-classpath -Dmdep.outputFile=target/cp.txt >&2
fi
exec java -Drobolectric.usePreinstrumentedJars=false -cp "target/test-classes:target/classes:$(cat target/cp.txt)" bgm.host.AppRun "$script"
