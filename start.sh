#!/usr/bin/env bash
# Starts the stand-in game with the mod installed: bash start.sh --seed N --world DIR [--mods a,b] [--server]
# [--create] [--loading-screenshot FILE.png]
# Console lines are read from standard input (see README).
set -euo pipefail
cd "$(dirname "$0")"
mvn -B -ntp -q -DskipTests package dependency:build-classpath -Dmdep.outputFile=target/classpath.txt -Dmdep.includeScope=runtime >&2
exec java -cp "target/classes:$(cat target/classpath.txt)" standin.Main "$@"
