#!/bin/sh
# Starts or stops cntlm, the local NTLM proxy on 127.0.0.1:8100.
#   ntlm.sh start BASEDIR USER@DOMAIN PASS HOST PORT
#   ntlm.sh stop BASEDIR

case "$1" in
start)
	"$2/proxy.sh" stop "$2" cntlm
	user=${3%%@*}
	domain=${3#"$user"}
	domain=${domain#@}
	"$2/cntlm" -f -c /dev/null -u "$user" -d "$domain" -p "$4" -l 127.0.0.1:8100 "$5:$6" > /dev/null 2>&1 &
	echo $! > "$2/cntlm.pid"
	sleep 1
	if ! kill -0 "$(cat "$2/cntlm.pid")" 2>/dev/null; then
		echo "cntlm did not start" >&2
		rm -f "$2/cntlm.pid"
		exit 1
	fi
	;;
stop)
	exec "$2/proxy.sh" stop "$2" cntlm
	;;
*)
	echo "usage: ntlm.sh start|stop BASEDIR ..." >&2
	exit 2
	;;
esac
