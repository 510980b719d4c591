#!/usr/bin/env bash
# Stand-in for the SoQoL database server: starts or stops a PostgreSQL server from Debian's
# postgresql package on localhost, for the stand-in native library in stubs/jni.
#   bash stubs/soqol-server.sh start|stop
# Port from SOQOL_PORT (default 55432); data in a temporary directory named after the port,
# made anew at each start of a server that is not running.
# Creates role soqol (password soqol) and database soqol, and applies stubs/soqol-server.sql.
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
port=${SOQOL_PORT:-55432}
data=${TMPDIR:-/tmp}/soqol-server-$port
bin=$(ls -d /usr/lib/postgresql/*/bin | sort -V | tail -n 1)

as_owner() {
    if [ "$(id -u)" = 0 ]; then runuser -u postgres -- "$@"; else "$@"; fi
}

case "${1:-}" in
start)
    if "$bin/pg_isready" -q -h localhost -p "$port"; then
        echo "soqol-server: already running on port $port"
        exit 0
    fi
    if [ -f "$data/postmaster.pid" ]; then
        as_owner "$bin/pg_ctl" -D "$data" -m immediate -t 5 stop >/dev/null 2>&1 || true
    fi
    # A server that is not running starts from a fresh data directory.
    rm -rf "$data"
    mkdir -p "$data"
    if [ "$(id -u)" = 0 ]; then chown postgres "$data"; fi
    as_owner "$bin/initdb" -D "$data" -U postgres -E UTF8 --locale=C.UTF-8 --auth-local=trust --auth-host=scram-sha-256 >/dev/null
    as_owner "$bin/pg_ctl" -D "$data" -l "$data/server.log" -w \
        -o "-p $port -h localhost -k $data" start >/dev/null
    psql_admin() { as_owner "$bin/psql" -X -q -v ON_ERROR_STOP=1 -h "$data" -p "$port" -U postgres "$@"; }
    psql_admin -d postgres -c "create role soqol login password 'soqol'"
    psql_admin -d postgres -c "create database soqol owner soqol"
    psql_admin -d soqol -U soqol -f - < "$here/soqol-server.sql"
    echo "soqol-server: running on localhost:$port"
    ;;
stop)
    if "$bin/pg_isready" -q -h localhost -p "$port"; then
        as_owner "$bin/pg_ctl" -D "$data" -m fast stop >/dev/null
    fi
    echo "soqol-server: stopped"
    ;;
*)
    echo "usage: $0 start|stop" >&2
    exit 2
    ;;
esac
