#!/bin/bash
# Starts and stops SAM (Sam.SamMain), the point-of-sale server, from its main; it logs Ready when
# it serves the GUI. (As a commons-daemon service it runs under jsvc the same way as JHIM:
# jsvc -cp "$(bin/classpath.sh)" Sam.SamMain.)
# Usage: bin/sam.sh start|stop
# Needs the database (bash db/create.sh) and the back end (the YB stand-in, see README) running
# first. The settings are the rows of swdist.application_config of application SAM, and of JHIM's
# for its fiscal printer, for device $ELVIS_DEVICE_ID (default 1, as bin/jhim.sh). Working folder
# (log/, reports, sam.out with the log): $SAM_DIR, default /tmp/sam. Java options such as
# -Dyb.port=1099 go in $SAM_OPTS.
set -e
cd "$(dirname "$0")/.."
DIR=${SAM_DIR:-/tmp/sam}
PID=$DIR/sam.pid
export ELVIS_DEVICE_ID=${ELVIS_DEVICE_ID:-1}

case "$1" in
start)
	mkdir -p "$DIR"
	CP=$(bin/classpath.sh)
	cd "$DIR"
	nohup java $SAM_OPTS -cp "$CP" Sam.SamMain >"$DIR/sam.out" 2>&1 &
	echo $! >"$PID"
	for i in $(seq 60); do grep -q ' Ready' "$DIR/sam.out" && break; sleep 1; done
	echo "SAM started (pid $(cat "$PID")), log in $DIR/sam.out"
	;;
stop)
	p=$(cat "$PID")
	kill "$p"
	while kill -0 "$p" 2>/dev/null; do sleep 0.2; done
	rm -f "$PID"
	echo "SAM stopped"
	;;
*)
	echo "usage: $0 start|stop" >&2
	exit 2
	;;
esac
