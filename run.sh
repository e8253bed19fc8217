#!/usr/bin/env bash
# Starts the game in MicroEmulator's phone window, on BlueCove's emulated Bluetooth stack.
# Each start is one handset; the first starts BlueCove's EmuServer on this machine when none runs.
# HEADLESS=1 runs the MIDlet with no window instead.
set -e
cd "$(dirname "$0")"
mvn -q compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt -Dmdep.includeScope=runtime
cp="target/classes:$(cat target/classpath.txt)"
port=8090

if ! (exec 3<>/dev/tcp/localhost/$port) 2>/dev/null; then
  nohup java -cp "$cp" com.intel.bluetooth.emu.EmuServer --port $port > target/emuserver.log 2>&1 &
  for i in $(seq 50); do (exec 3<>/dev/tcp/localhost/$port) 2>/dev/null && break; sleep 0.2; done
fi

main=org.microemu.app.Main
[ -n "$HEADLESS" ] && main=org.microemu.app.Headless
exec java -Dbluecove.stack=emulator -Dbluecove.emu.rmiRegistryHost=localhost \
  -Dbluecove.emu.rmiRegistryPort=$port -cp "$cp" $main --appclassloader system --quit BattleShips
