#!/usr/bin/env bash
# Builds and runs all tests against a throwaway PostgreSQL server on 127.0.0.1, stopped when the
# script ends. "bash run-tests.sh example" runs the README's example against that server instead.
set -euo pipefail
cd "$(dirname "$0")"

pg_bin() { ls -d /usr/lib/postgresql/*/bin 2>/dev/null | sort -V | tail -n 1; }
if [ ! -x "$(pg_bin)/initdb" ]; then
  apt-get update -q && apt-get install -y -q postgresql
fi
bin=$(pg_bin)

# initdb refuses root, so the server runs as the postgres user then
as_owner() { if [ "$(id -u)" = 0 ]; then runuser -u postgres -- "$@"; else "$@"; fi; }
dir=$(mktemp -d)
[ "$(id -u)" = 0 ] && chown postgres "$dir"
port=15432
while (exec 3<>"/dev/tcp/127.0.0.1/$port") 2>/dev/null; do port=$((port + 1)); done

as_owner "$bin/initdb" -D "$dir/data" -U postgres -A trust > "$dir/initdb.log"
trap 'as_owner "$bin/pg_ctl" -D "$dir/data" -m fast stop > /dev/null || true; rm -rf "$dir"' EXIT
as_owner "$bin/pg_ctl" -D "$dir/data" -l "$dir/server.log" -w \
  -o "-c listen_addresses=127.0.0.1 -p $port -k $dir" start > /dev/null
url="jdbc:postgresql://127.0.0.1:$port/postgres?user=postgres"

if [ "${1:-}" = example ]; then
  mvn -B -q test-compile exec:java -Dexec.classpathScope=test \
    -Dexec.mainClass=org.cyreto.habitat.example.DaoExample -Dexec.args="$url"
else
  mvn -B verify -Dpostgres.url="$url"
fi
