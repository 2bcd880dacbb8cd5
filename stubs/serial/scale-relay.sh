#!/bin/bash
# Starts (or stops) the stand-ins for JHIM's serial devices: two socat pseudo-terminal pairs whose JHIM
# ends are $JHIM_SERIAL-scale (the SHEKELSC500 scale's "path" in db/04_config_jhim.sql) and
# $JHIM_SERIAL-relay, and SerialResponder.java on the other ends. JHIM_SERIAL defaults to /tmp/jhim; with
# it, the relay board's fixed path /dev/serial/by-vid-pid/V0403-P6001 is linked (as root) to /tmp/jhim-relay.
# The load on the scale plate is the number of grams in $JHIM_SERIAL-scale.weight; the relays' state is
# written to $JHIM_SERIAL-relay.state; the log is $JHIM_SERIAL-serial.log.
# Needs socat (Debian: apt-get install -y socat) and a JDK (java runs the responder from source).
# Usage: stubs/serial/scale-relay.sh start|stop
set -e
HERE=$(cd "$(dirname "$0")" && pwd)
P=${JHIM_SERIAL:-/tmp/jhim}
PIDS=$P-serial.pids
LOG=$P-serial.log

case "$1" in
start)
	command -v socat >/dev/null || { echo "socat is missing (apt-get install -y socat)" >&2; exit 1; }
	"$0" stop >/dev/null 2>&1 || true
	rm -f "$P-scale" "$P-scale-dev" "$P-relay" "$P-relay-dev"
	socat pty,raw,echo=0,link="$P-scale" pty,raw,echo=0,link="$P-scale-dev" >>"$LOG" 2>&1 &
	echo $! >"$PIDS"
	socat pty,raw,echo=0,link="$P-relay" pty,raw,echo=0,link="$P-relay-dev" >>"$LOG" 2>&1 &
	echo $! >>"$PIDS"
	for i in $(seq 50); do
		[ -e "$P-scale-dev" ] && [ -e "$P-relay-dev" ] && break
		sleep 0.1
	done
	if [ "$P" = /tmp/jhim ]; then
		if [ -w /dev ]; then
			mkdir -p /dev/serial/by-vid-pid
			ln -sfn /tmp/jhim-relay /dev/serial/by-vid-pid/V0403-P6001
		else
			echo "not root: /dev/serial/by-vid-pid/V0403-P6001 not linked" >&2
		fi
	fi
	java "$HERE/SerialResponder.java" "$P-scale-dev" "$P-relay-dev" "$P-scale.weight" "$P-relay.state" >>"$LOG" 2>&1 &
	echo $! >>"$PIDS"
	echo "serial stand-ins started: scale $P-scale, relay $P-relay (log $LOG)"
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
