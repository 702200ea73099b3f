#!/usr/bin/env bash
# Runs the module function as STARFACE would (stand-in host): stubs/starface.sh <data folder> Label=Wert …
# The JVM settings send Microsoft's names to the Graph replacement (stubs/graph-ersatz.sh).
set -euo pipefail
R="$(cd "$(dirname "$0")/.." && pwd)"
exec java -Djdk.net.hosts.file="$R/stubs/hosts" \
    -Djavax.net.ssl.trustStore="$R/stubs/graph.p12" -Djavax.net.ssl.trustStorePassword=ersatz \
    -Dstarface.ressourcen="$R/modulfunktion/target" -Dstarface.anlage="$R/stubs/starface-anlage.json" \
    -cp "$R/modulfunktion/target/classes:$R/stubs/target/classes:$R/stubs/target/lib/*" ersatz.starface.Start "$@"
