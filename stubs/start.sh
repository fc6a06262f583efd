#!/usr/bin/env bash
# Starts the stand-ins the program needs and then the PG server (port 8080).
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -B -q -DskipTests package
mvn -B -q dependency:build-classpath -Dmdep.includeScope=test -Dmdep.outputFile=target/stub-cp.txt
mkdir -p /zallavia
java -cp "$(cat target/stub-cp.txt)" stubs/servers/standin/MongoStandIn.java 27017 &
trap 'kill $(jobs -p) 2>/dev/null' EXIT
java -jar target/pg-server-1.0.0-SNAPSHOT.jar "$@"
