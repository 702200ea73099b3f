#!/usr/bin/env bash
# Starts the Microsoft Graph replacement (stand-in, HTTPS on 127.0.0.1:443) in the foreground.
# Usage: stubs/graph-ersatz.sh [data file]   (default: stubs/graph-daten.json)
set -euo pipefail
R="$(cd "$(dirname "$0")/.." && pwd)"
exec java -Djavax.net.ssl.trustStore="$R/stubs/graph.p12" -Djavax.net.ssl.trustStorePassword=ersatz \
    -cp "$R/stubs/target/classes:$R/stubs/target/lib/*" ersatz.graph.GraphErsatz "${1:-$R/stubs/graph-daten.json}"
