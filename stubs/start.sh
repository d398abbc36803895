#!/usr/bin/env bash
# Starts the plug-in in the stand-in IntelliJ IDEA host (standin.host.IdeHost) on a project folder,
# beside the stand-in servers (standin.server.StandInServer) and with the stand-in gh on the PATH.
# Usage: bash stubs/start.sh [PROJECT_DIR]   (env: APEX_CODES, STANDIN_KEY, CLOUD_PORT, BYOK_PORT, JCEF)
set -euo pipefail
root="$(cd "$(dirname "$0")/.." && pwd)"
project="$(cd "${1:-$root}" && pwd)"
cd "$root"
mvn -q -B compile dependency:build-classpath -Dmdep.outputFile=target/cp.txt
cp="target/classes:$(cat target/cp.txt)"
state="$root/target/standin"; config="$root/target/ide-config"
cloud_port="${CLOUD_PORT:-8443}"; byok_port="${BYOK_PORT:-8080}"

java -cp "$cp" standin.server.StandInServer --state "$state" --codes "${APEX_CODES:-DEMO-1,DEMO-2}" \
  --key "${STANDIN_KEY:-sk-standin}" --search-root "$project" --cloud-port "$cloud_port" --byok-port "$byok_port" \
  > target/standin-server.log 2>&1 &
server=$!
trap 'kill $server 2>/dev/null' EXIT
for _ in $(seq 100); do grep -q '^truststore=' target/standin-server.log 2>/dev/null && break; sleep 0.2; done
cat target/standin-server.log

# A setting, not a code change: on first start the plug-in's cloud address points at the stand-in server.
if [ ! -f "$config/options/apexAi.xml" ]; then
  mkdir -p "$config/options"
  printf '<application>\n  <component name="ApexAiSettings">\n    <option name="cloudUrl" value="https://127.0.0.1:%s" />\n  </component>\n</application>\n' \
    "$cloud_port" > "$config/options/apexAi.xml"
fi

SHELL=/bin/bash BASH_ENV="$root/stubs/gh/env.sh" java -cp "$cp" \
  -Didea.config.path="$config" -Djavax.net.ssl.trustStore="$state/truststore.jks" \
  -Dprism.order=sw -Dide.browser.jcef.enabled="${JCEF:-true}" \
  standin.host.IdeHost "$project"
