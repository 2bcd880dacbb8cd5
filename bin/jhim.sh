#!/bin/bash
# Starts and stops JHIM (jhim.Jhim), the hardware daemon: a commons-daemon service run by jsvc
# (init, start, stop). Inside a container (/.dockerenv) JHIM loads its settings and devices in
# start itself, so jsvc's init would load them twice: there it runs in its container mode
# (jhim.Jhim's main) instead, and stop ends that process.
# Usage: bin/jhim.sh start|stop
# Needs the database (bash db/create.sh) and, for the scale and the relay board, their stand-ins
# (stubs/serial/scale-relay.sh start). The settings are the rows of swdist.application_config
# of application JHIM for device $ELVIS_DEVICE_ID (default 1). Working folder (htotals.json,
# messages.log, jhim.out with the log): $JHIM_DIR, default /tmp/jhim; Java options: $JHIM_OPTS. The build runs offline
# (bin/classpath.sh).
set -e
cd "$(dirname "$0")/.."
DIR=${JHIM_DIR:-/tmp/jhim}
PID=$DIR/jhim.pid
JSVC=/usr/bin/jsvc
JAVA_HOME=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v java)")")")}
export ELVIS_DEVICE_ID=${ELVIS_DEVICE_ID:-1}

classpath() {
	bin/classpath.sh
}

case "$1" in
start)
	mkdir -p "$DIR"
	CP=$(classpath)
	if [ -e /.dockerenv ]; then
		cd "$DIR"
		nohup "$JAVA_HOME/bin/java" $JHIM_OPTS -cp "$CP" jhim.Jhim >"$DIR/jhim.out" 2>&1 &
		echo $! >"$PID"
	else
		"$JSVC" -home "$JAVA_HOME" $JHIM_OPTS -cp "$CP" -cwd "$DIR" -pidfile "$PID" \
			-outfile "$DIR/jhim.out" -errfile '&1' -wait 30 jhim.Jhim
	fi
	echo "JHIM started (pid $(cat "$PID")), log in $DIR/jhim.out"
	;;
stop)
	if [ -e /.dockerenv ]; then
		p=$(cat "$PID")
		kill "$p"
		while kill -0 "$p" 2>/dev/null; do sleep 0.2; done
		rm -f "$PID"
	else
		"$JSVC" -home "$JAVA_HOME" -cp "$(classpath)" -stop -pidfile "$PID" jhim.Jhim
	fi
	echo "JHIM stopped"
	;;
*)
	echo "usage: $0 start|stop" >&2
	exit 2
	;;
esac
