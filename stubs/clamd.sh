#!/usr/bin/env bash
# Starts Debian's clamd (the ClamAV daemon that CheckClamAV talks to: settings ClamAVHost/ClamAVPort) on
# 127.0.0.1:3310 with the signature database shipped in stubs/clamav/ (the EICAR test signature only;
# nothing is downloaded). clamd goes to the background; its pid is in $CLAMD_DIR/clamd.pid.
set -euo pipefail
here="$(cd "$(dirname "$0")" && pwd)"
dir="${CLAMD_DIR:-/tmp/pg-clamd}"
mkdir -p "$dir/db"
cp "$here"/clamav/* "$dir/db/"
cat > "$dir/clamd.conf" <<CONF
TCPSocket 3310
TCPAddr 127.0.0.1
DatabaseDirectory $dir/db
Foreground no
User root
PidFile $dir/clamd.pid
LogFile $dir/clamd.log
CONF
ping() { clamdscan --config-file="$dir/clamd.conf" --ping 1 >/dev/null 2>&1; }
ping && { echo "clamd already answers on 127.0.0.1:3310"; exit 0; }
clamd --config-file="$dir/clamd.conf"
for _ in $(seq 60); do ping && { echo "clamd on 127.0.0.1:3310 (pid $(cat "$dir/clamd.pid"))"; exit 0; }; sleep 1; done
echo "clamd did not answer on 127.0.0.1:3310, see $dir/clamd.log" >&2
exit 1
