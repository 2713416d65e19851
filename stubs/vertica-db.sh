#!/usr/bin/env bash
# Stand-in for the Vertica server: installs PostgreSQL from Debian's packages if it is missing and starts it
# on localhost:PORT (default 5433) with user "vertica", password "vertica" and database "vertica".
# The data lives in /tmp/vertica-db-PORT; "stubs/vertica-db.sh PORT stop" stops that server.
set -euo pipefail
port=${1:-5433}
data=/tmp/vertica-db-$port
bin=$(ls -d /usr/lib/postgresql/*/bin 2>/dev/null | sort -V | tail -n 1)
if [ -z "$bin" ]; then
  apt-get update -qq && DEBIAN_FRONTEND=noninteractive apt-get install -y -qq postgresql >/dev/null
  bin=$(ls -d /usr/lib/postgresql/*/bin | sort -V | tail -n 1)
fi
as_postgres() { if [ "$(id -u)" = 0 ]; then runuser -u postgres -- "$@"; else "$@"; fi; }
if [ "${2:-}" = stop ]; then
  as_postgres "$bin/pg_ctl" -D "$data" -m fast stop
  exit
fi
if [ ! -s "$data/PG_VERSION" ]; then
  mkdir -p "$data"
  [ "$(id -u)" != 0 ] || chown postgres "$data"
  as_postgres "$bin/initdb" -D "$data" -U postgres --auth-local=trust --auth-host=scram-sha-256 >/dev/null
fi
if ! "$bin/pg_isready" -q -h /tmp -p "$port"; then
  # A server that was ended without a stop leaves its pid file: give that process a moment to go, then drop the file
  pid=$(head -n 1 "$data/postmaster.pid" 2>/dev/null || true)
  for _ in $(seq 20); do { [ -n "$pid" ] && kill -0 "$pid" 2>/dev/null; } || break; sleep 0.5; done
  rm -f "$data/postmaster.pid"
  as_postgres "$bin/pg_ctl" -D "$data" -l "$data/server.log" -w \
    -o "-p $port -k /tmp -c listen_addresses=localhost" start >/dev/null
fi
psql="psql -h /tmp -p $port -U postgres -v ON_ERROR_STOP=1 -qtA"
if [ -z "$($psql -c "SELECT 1 FROM pg_roles WHERE rolname = 'vertica'")" ]; then
  $psql -c "CREATE ROLE vertica LOGIN SUPERUSER PASSWORD 'vertica'" -c "CREATE DATABASE vertica OWNER vertica"
fi
echo "Vertica stand-in (PostgreSQL) running on localhost:$port, database/user/password vertica"
