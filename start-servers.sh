#!/bin/bash
# Starts, on loopback only, the servers that the caches of ipu-cache.xml and the tests use:
# redis-server on 6379, a Redis Cluster of three masters on 7000-7002 and memcached on 11211.
# A server that already answers is left alone.
set -e
dir=${TMPDIR:-/tmp}/ipu-cache-servers
for port in 6379 7000 7001 7002; do
    if ! redis-cli -p $port ping >/dev/null 2>&1; then
        cluster=()
        if [ $port != 6379 ]; then cluster=(--cluster-enabled yes); fi
        mkdir -p $dir/$port
        redis-server --bind 127.0.0.1 --port $port --dir $dir/$port --save '' --daemonize yes "${cluster[@]}"
    fi
    until redis-cli -p $port ping >/dev/null 2>&1; do sleep 0.1; done
done
if redis-cli -p 7000 cluster info | grep -q cluster_slots_assigned:0; then
    redis-cli --cluster create 127.0.0.1:7000 127.0.0.1:7001 127.0.0.1:7002 --cluster-replicas 0 --cluster-yes >/dev/null
fi
until redis-cli -p 7000 cluster info | grep -q cluster_state:ok; do sleep 0.2; done
if ! (exec 3<>/dev/tcp/127.0.0.1/11211) 2>/dev/null; then
    user=(); if [ "$(id -u)" = 0 ]; then user=(-u root); fi
    memcached -d -l 127.0.0.1 -p 11211 "${user[@]}"
    until (exec 3<>/dev/tcp/127.0.0.1/11211) 2>/dev/null; do sleep 0.1; done
fi
