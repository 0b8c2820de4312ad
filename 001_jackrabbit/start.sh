#!/usr/bin/env bash
# Starts JackRabbitViewer in Equinox, from the runtime that the build lays out in target/plugins
# (run the build first). On a machine with no screen: xvfb-run -a 001_jackrabbit/start.sh
# The Equinox launcher runs the framework, and stops it once the window closes, so the plug-in
# stops and an open repository is closed; the framework jar run alone would keep running.
set -e
bundle=$(cd "$(dirname "$0")" && pwd)
plugins=$bundle/target/plugins
conf=$bundle/target/configuration
mkdir -p "$conf"
bundles=
for b in "$plugins"/*; do
	case ${b##*/} in
	org.eclipse.osgi.jar | org.eclipse.equinox.launcher.jar) ;;
	org.apache.felix.scr.jar | org.eclipse.equinox.common.jar | org.eclipse.equinox.event.jar)
		bundles+="reference:file:$b@2:start," ;;
	org.eclipse.core.runtime.jar) bundles+="reference:file:$b@start," ;;
	*) bundles+="reference:file:$b," ;;
	esac
done
cat > "$conf/config.ini" <<END
osgi.bundles=${bundles}reference:file:$bundle
osgi.bundles.defaultStartLevel=4
eclipse.application=JackRabbitViewer.application
END
exec java -Dosgi.framework="file:$plugins/org.eclipse.osgi.jar" \
	-jar "$plugins/org.eclipse.equinox.launcher.jar" \
	-configuration "$conf" -data "$bundle/target/workspace" -clean -consoleLog "$@"
