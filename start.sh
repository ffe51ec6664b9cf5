#!/usr/bin/env bash
# README's start command: builds the app, makes the VPN's tunnel interface when it is missing,
# then runs the app under Robolectric with its stand-ins on loopback. Commands come from the
# standard input (type "help"); the screen is printed after each one.
set -euo pipefail
JAVA_OPTS=${JAVA_OPTS:-}
cd "$(dirname "$0")"
mvn -q -B test-compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt -Dmdep.includeScope=test >&2
if ! ip -4 addr show 2>/dev/null | grep -q ' tun[0-9]*$'; then
  ip tuntap add mode tun dev tun0 && ip addr add 127.0.0.2/32 dev tun0 && ip link set tun0 up || true
fi
exec java $JAVA_OPTS -Drobolectric.usePreinstrumentedJars=false -Djava.library.path=target/native -Djdk.net.hosts.file=stubs/hosts \
  -cp "target/test-classes:target/classes:$(cat target/classpath.txt)" com.bravoto.start.Start
