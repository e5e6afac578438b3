#!/usr/bin/env bash
# 004_core security tests cache identities in Redis: Debian's redis-server on 127.0.0.1:6379.
set -u
command -v redis-server >/dev/null || $SUDO apt-get install -y -qq redis-server </dev/null
if ! redis-cli -h 127.0.0.1 -p 6379 ping 2>/dev/null | grep -q PONG; then
    $SUDO redis-server --bind 127.0.0.1 --port 6379 --daemonize yes --save "" --appendonly no --dir /tmp
    for i in $(seq 1 50); do
        redis-cli -h 127.0.0.1 -p 6379 ping 2>/dev/null | grep -q PONG && break
        sleep 0.1
    done
fi
redis-cli -h 127.0.0.1 -p 6379 ping
