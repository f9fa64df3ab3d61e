#!/bin/bash
# Starts the plug-in in an Eclipse 4.34 IDE workbench assembled from Maven Central bundles under target/eclipse.
# Usage: ./run.sh [workspace-folder]     (default: a fresh workspace in target/workspace)
# On the user's display; under Xvfb (xvfb-run) where there is none. Env: RUN_TIMEOUT=seconds stops it after that time.
set -euo pipefail
cd "$(dirname "$0")"
HERE=$PWD
E=$HERE/target/eclipse
# 1. the plug-in and the workbench bundles
if [ ! -f "$E/configuration/config.ini" ] || [ -n "$(find pom.xml plugin.xml META-INF src stubs icons html config -newer "$E/configuration/config.ini" 2>/dev/null | head -1)" ]; then
	rm -rf "$E"
	mvn -B -q -Pworkbench -DskipTests package
	# plain jars that Eclipse bundles require get OSGi headers (bnd), jxpath gets optional imports
	mkdir -p "$E/wrap-input"
	for j in "$E"/plugins/*.jar; do
		mf=$(unzip -p "$j" META-INF/MANIFEST.MF 2>/dev/null || true)
		grep -q '^Bundle-SymbolicName' <<<"$mf" || mv "$j" "$E/wrap-input/"
	done
	mv "$E"/plugins/commons-jxpath-1.3.jar "$E/wrap-input/"
	for b in workbench/wrap/*.bnd; do sed "s#\$P/#$E/wrap-input/#g" "$b" > "$E/wrap-input/$(basename "$b")"; done
	(cd "$E/wrap-input" && java -jar "$HERE/target/tools/biz.aQute.bnd-7.0.0.jar" bnd *.bnd && for b in *.bnd; do mv "${b%.bnd}"-*.jar ../plugins/; done)
	cp target/com.dalvinia.wpicore-*.jar "$E/plugins/"
	python3 workbench/gen-config.py "$E"
fi
# 2. the default perspective is the plug-in's once its perspective is declared
CUSTOM=()
if grep -q 'PeltaNorPerspective' plugin.xml; then CUSTOM=(-pluginCustomization "$E/plugin_customization.ini"); fi
cp workbench/plugin_customization.ini "$E/"
# help and the portal links open in an external browser: Chromium where the desktop names none (as root it runs unsandboxed)
if B=$(command -v chromium || command -v chromium-browser); then
	[ "$(id -u)" != 0 ] || NS='--no-sandbox '
	echo "org.eclipse.ui.browser/browsers=<?xml version=\"1.0\" encoding=\"UTF-8\"?><web-browsers current=\"0\"><external location=\"$B\" name=\"Chromium\" parameters=\"${NS:-}%URL%\"/></web-browsers>" >> "$E/plugin_customization.ini"
fi
WS=${1:-$HERE/target/workspace}
[ -n "${1:-}" ] || rm -rf "$WS"
CMD=(timeout "${RUN_TIMEOUT:-0}" java -Xmx2g -jar "$(ls "$E"/plugins/org.eclipse.equinox.launcher-*.jar)" -configuration "$E/configuration" -data "$WS"
	-consoleLog -clean -application org.eclipse.ui.ide.workbench "${CUSTOM[@]}")
export GDK_BACKEND=x11 NO_AT_BRIDGE=1
if [ -n "${DISPLAY:-}" ]; then exec "${CMD[@]}"; else exec xvfb-run -a -s "-screen 0 1400x1000x24" "${CMD[@]}"; fi
