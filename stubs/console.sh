#!/usr/bin/env bash
# Starts the app on the device console (stubs/device/standin/DeviceConsole.java): it builds the
# app, then reads commands from standard input, or from a file given as an argument.
#   bash stubs/console.sh [--data my-data.json] [commands.txt]
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -q -B test-compile dependency:build-classpath -Dmdep.outputFile=target/console.classpath >&2
exec java -Drobolectric.usePreinstrumentedJars=false -Drobolectric.logging=stderr \
  -cp "target/test-classes:target/classes:$(cat target/console.classpath)" standin.DeviceConsole "$@"
