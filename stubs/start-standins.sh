#!/bin/bash
# Starts the stand-ins of the maker's agent programs on this machine (see README, "Remote engines and server
# monitors"): the server monitoring agent (RMI registry on port AGENT_PORT, default 1099) and the remote load
# engine (port ENGINE_PORT, default 1100), on the address STANDIN_ADDRESS (default all). Both run until this script is stopped (Ctrl-C).
set -euo pipefail
cd "$(dirname "$0")/.."
[ -f target/classes/standin/agent/ServerAgentStandIn.class ] || mvn -B -q -DskipTests compile
[ -f target/standin.classpath ] || mvn -B -q dependency:build-classpath -Dmdep.outputFile=target/standin.classpath -Dmdep.includeScope=compile
CP=target/classes:$(cat target/standin.classpath)
trap 'kill $(jobs -p) 2>/dev/null' EXIT
java -cp "$CP" standin.agent.ServerAgentStandIn "${AGENT_PORT:-1099}" target/standin-agent "${STANDIN_ADDRESS:-0.0.0.0}" &
java -cp "$CP" standin.engine.RemoteEngineStandIn "${ENGINE_PORT:-1100}" target/standin-engine "${STANDIN_ADDRESS:-0.0.0.0}" &
wait
