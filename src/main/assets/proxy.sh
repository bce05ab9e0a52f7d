#!/bin/sh
# Starts or stops redsocks, the local relay that the iptables rules send traffic to.
#   proxy.sh start BASEDIR TYPE HOST PORT LOG CACHEDIR AUTH USER PASS
#   proxy.sh stop BASEDIR [DAEMON]   (DAEMON is redsocks unless named; ntlm.sh stops cntlm here)
# 127.0.0.1:8123 relays to HOST:PORT (http-relay for http, socks5 for socks); for http,
# 127.0.0.1:8124 relays CONNECT tunnels (http-connect), where the 443 and 5228 rules point.

stop() {
	if [ -f "$1/$2.pid" ]; then
		pid=$(cat "$1/$2.pid")
		kill "$pid" 2>/dev/null
		n=0
		while kill -0 "$pid" 2>/dev/null && [ $n -lt 50 ]; do
			sleep 0.1
			n=$((n + 1))
		done
		rm -f "$1/$2.pid"
	fi
	return 0
}

relay() {
	echo "redsocks {"
	echo "	local_ip = 127.0.0.1;"
	echo "	local_port = $1;"
	echo "	ip = $HOST;"
	echo "	port = $PORT;"
	echo "	type = $2;"
	if [ "$AUTH" = "true" ]; then
		echo "	login = \"$USER\";"
		echo "	password = \"$PASS\";"
	fi
	echo "}"
}

case "$1" in
start)
	BASEDIR=$2 TYPE=$3 HOST=$4 PORT=$5 LOG=$6 CACHEDIR=$7 AUTH=$8 USER=$9
	shift 9
	PASS=$1
	stop "$BASEDIR" redsocks
	if [ "$LOG" = "true" ]; then
		out="file:$CACHEDIR/redsocks.log"
	else
		out="stderr"
	fi
	{
		echo "base {"
		echo "	log_debug = off;"
		echo "	log_info = $LOG;"
		echo "	log = \"$out\";"
		echo "	daemon = off;"
		echo "	redirector = iptables;"
		echo "}"
		if [ "$TYPE" = "socks" ]; then
			relay 8123 socks5
		else
			relay 8123 http-relay
			relay 8124 http-connect
		fi
	} > "$BASEDIR/redsocks.conf"
	"$BASEDIR/redsocks" -c "$BASEDIR/redsocks.conf" > /dev/null 2>&1 &
	echo $! > "$BASEDIR/redsocks.pid"
	sleep 1
	if ! kill -0 "$(cat "$BASEDIR/redsocks.pid")" 2>/dev/null; then
		echo "redsocks did not start" >&2
		rm -f "$BASEDIR/redsocks.pid"
		exit 1
	fi
	;;
stop)
	stop "$2" "${3:-redsocks}"
	;;
*)
	echo "usage: proxy.sh start|stop BASEDIR ..." >&2
	exit 2
	;;
esac
