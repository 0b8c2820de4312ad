#!/usr/bin/env bash
# Starts JackRabbitViewer in Equinox, from the runtime that the build lays out in target/plugins
# (run the build first). On a machine with no screen: xvfb-run -a 001_jackrabbit/start.sh
set -e
bundle=$(cd "$(dirname "$0")" && pwd)
plugins=$bundle/target/plugins
conf=$bundle/target/configuration
mkdir -p "$conf"
bundles=
for b in "$plugins"/*; do
	case ${b##*/} in
	org.eclipse.osgi.jar) ;;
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
osgi.instance.area=$bundle/target/workspace
END
exec java -jar "$plugins/org.eclipse.osgi.jar" -configuration "$conf" -clean -consoleLog "$@"
