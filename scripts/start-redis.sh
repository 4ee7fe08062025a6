#!/usr/bin/env bash
# Installs Debian's redis-server when missing and, when nothing answers on localhost:6379, starts
# there a one-node Redis Cluster that owns all 16384 slots, with no persistence. It serves the
# local environment and stands in for Aliyun's hosted Redis (standard and cluster mode).
set -euo pipefail

if ! command -v redis-server >/dev/null 2>&1; then
  apt-get update
  apt-get install -y redis-server
fi

if [ "$(redis-cli -p 6379 ping 2>/dev/null)" = "PONG" ]; then
  echo "Redis already answers on localhost:6379"
  exit 0
fi

dir=$(mktemp -d)
redis-server --port 6379 --bind 127.0.0.1 --daemonize yes --dir "$dir" \
  --cluster-enabled yes --cluster-config-file "$dir/nodes.conf" \
  --cluster-announce-ip 127.0.0.1 --save '' --appendonly no --logfile "$dir/redis.log"

until [ "$(redis-cli -p 6379 ping 2>/dev/null)" = "PONG" ]; do sleep 0.1; done
redis-cli -p 6379 cluster addslotsrange 0 16383 >/dev/null
until redis-cli -p 6379 cluster info | grep -q 'cluster_state:ok'; do sleep 0.2; done
echo "Redis Cluster (one node) ready on localhost:6379"
