#!/bin/sh
# Appends the time, the nat OUTPUT rules and the app's process line to CACHEDIR/tproxy.log.
#   log.sh CACHEDIR PID
{
	date
	iptables -t nat -L OUTPUT
	ps -A | awk -v pid="$2" '$1 == pid || $2 == pid'
} >> "$1/tproxy.log" 2>&1
