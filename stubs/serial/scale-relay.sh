#!/bin/bash
# Starts (or stops) the stand-ins for JHIM's serial devices: two socat pseudo-terminal pairs whose JHIM
# ends are /tmp/jhim-scale (the SHEKELSC500 scale's "path" in db/04_config_jhim.sql) and /tmp/jhim-relay
# (linked, as root, at the relay board's fixed path /dev/serial/by-vid-pid/V0403-P6001), and
# SerialResponder.java on the other ends. The load on the scale plate is the number of grams in
# /tmp/jhim-scale.weight; the relays' state is written to /tmp/jhim-relay.state.
# Needs socat (Debian: apt-get install -y socat) and a JDK (java runs the responder from source).
# Usage: stubs/serial/scale-relay.sh start|stop
set -e
HERE=$(cd "$(dirname "$0")" && pwd)
PIDS=/tmp/jhim-serial.pids
LOG=/tmp/jhim-serial.log

case "$1" in
start)
	command -v socat >/dev/null || { echo "socat is missing (apt-get install -y socat)" >&2; exit 1; }
	"$0" stop >/dev/null 2>&1 || true
	rm -f /tmp/jhim-scale /tmp/jhim-scale-dev /tmp/jhim-relay /tmp/jhim-relay-dev
	socat pty,raw,echo=0,link=/tmp/jhim-scale pty,raw,echo=0,link=/tmp/jhim-scale-dev >>"$LOG" 2>&1 &
	echo $! >"$PIDS"
	socat pty,raw,echo=0,link=/tmp/jhim-relay pty,raw,echo=0,link=/tmp/jhim-relay-dev >>"$LOG" 2>&1 &
	echo $! >>"$PIDS"
	for i in $(seq 50); do
		[ -e /tmp/jhim-scale-dev ] && [ -e /tmp/jhim-relay-dev ] && break
		sleep 0.1
	done
	if [ -w /dev ]; then
		mkdir -p /dev/serial/by-vid-pid
		ln -sfn /tmp/jhim-relay /dev/serial/by-vid-pid/V0403-P6001
	else
		echo "not root: /dev/serial/by-vid-pid/V0403-P6001 not linked" >&2
	fi
	java "$HERE/SerialResponder.java" /tmp/jhim-scale-dev /tmp/jhim-relay-dev /tmp/jhim-scale.weight /tmp/jhim-relay.state >>"$LOG" 2>&1 &
	echo $! >>"$PIDS"
	echo "serial stand-ins started: scale /tmp/jhim-scale, relay /tmp/jhim-relay (log $LOG)"
	;;
stop)
	[ -f "$PIDS" ] || exit 0
	while read -r pid; do
		kill "$pid" 2>/dev/null || true
	done <"$PIDS"
	rm -f "$PIDS"
	echo "serial stand-ins stopped"
	;;
*)
	echo "usage: $0 start|stop" >&2
	exit 2
	;;
esac
