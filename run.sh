#!/usr/bin/env bash
# Starts the repository server stand-in and the Eclipse IDE workbench with the plug-ins.
# Settings (environment): WORKSPACE, SERVER_DATA, SERVER_PORT (8080), RUN_DIR (./run).
set -euo pipefail
ROOT="$(cd "$(dirname "$0")" && pwd)"
RUN_DIR="${RUN_DIR:-$ROOT/run}"
WORKSPACE="${WORKSPACE:-$RUN_DIR/workspace}"
SERVER_DATA="${SERVER_DATA:-$RUN_DIR/server-data}"
SERVER_PORT="${SERVER_PORT:-8080}"
PLUGINS="$ROOT/runtime/target/plugins"
SERVER_JAR="$ROOT/stubs/server/target/repository-server-stub.jar"
CONFIG="$RUN_DIR/configuration"

# Build what is missing
if [ ! -d "$PLUGINS" ] || [ ! -f "$SERVER_JAR" ]; then
	(cd "$ROOT" && mvn -B -q install -DskipTests)
fi

# Launch configuration: every bundle but the framework and the launcher
mkdir -p "$CONFIG" "$WORKSPACE" "$SERVER_DATA"
bundles=()
for jar in "$PLUGINS"/*.jar; do
	case "$(basename "$jar")" in
	org.eclipse.osgi-*|org.eclipse.equinox.launcher-*) continue ;;
	org.apache.felix.scr-*) start="@2:start" ;;
	org.eclipse.core.runtime-*|jersey-core-*|osgi-resource-locator-*|eu.drasafen.collaborative.framework.ui.agent.login.mock-*) start="@start" ;;
	*) start="" ;;
	esac
	bundles+=("reference:file:$jar$start")
done
{
	echo "osgi.bundles=$(IFS=,; echo "${bundles[*]}")"
	echo "osgi.bundles.defaultStartLevel=4"
	echo "eclipse.application=org.eclipse.ui.ide.workbench"
} > "$CONFIG/config.ini"
# The REST preferences point at the server stand-in
echo "org.eclipse.ui/eu.drasafen.collaborative.framework.server.configuration.port=$SERVER_PORT" > "$CONFIG/plugin_customization.ini"
# Secure storage in files, so that no prompt is needed
[ -f "$RUN_DIR/secure-storage.password" ] || echo "collaborative-framework" > "$RUN_DIR/secure-storage.password"

java -jar "$SERVER_JAR" "$SERVER_DATA" "$SERVER_PORT" &
SERVER_PID=$!
trap 'kill $SERVER_PID 2>/dev/null || true' EXIT
# The workbench checks the connection as it starts
for _ in $(seq 50); do (exec 3<>"/dev/tcp/127.0.0.1/$SERVER_PORT") 2>/dev/null && break; sleep 0.2; done

java -Dosgi.framework="file:$(ls "$PLUGINS"/org.eclipse.osgi-*.jar)" \
	-Dlog4j.configuration="file:$ROOT/eu.drasafen.collaborative.framework.ui.glue/log4j.properties" \
	-jar "$(ls "$PLUGINS"/org.eclipse.equinox.launcher-*.jar)" \
	-configuration "$CONFIG" -data "$WORKSPACE" -consoleLog -clean -nosplash \
	-pluginCustomization "$CONFIG/plugin_customization.ini" \
	-eclipse.keyring "$RUN_DIR/secure-storage" -eclipse.password "$RUN_DIR/secure-storage.password" "$@"
