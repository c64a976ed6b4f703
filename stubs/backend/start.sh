#!/usr/bin/env bash
# Stand-in backend for this project (written for it, replaces the app's hosted Parse backend):
# starts Debian's PostgreSQL, makes the role and database the backend uses, installs the npm
# packages if they are missing, and starts parse-server + Cloud Code + the plain-HTTP stand-ins
# (index.js) in the background on 127.0.0.1:1337. Safe to run again: exits 0 at once when the
# backend already answers. Runs as root (it switches to the postgres user for database set-up).
set -euo pipefail

cd "$(dirname "$0")"
HERE="$(pwd)"
HEALTH_URL="http://127.0.0.1:1337/parse/health"
LOG="$HERE/backend.log"

healthy() {
  curl -fsS -m 3 "$HEALTH_URL" 2>/dev/null | grep -q '"ok"'
}

if healthy; then
  echo "backend already running at $HEALTH_URL"
  exit 0
fi

# --- PostgreSQL -------------------------------------------------------------------------------
if ! command -v pg_lsclusters >/dev/null 2>&1; then
  echo "PostgreSQL is not installed (apt-get install postgresql)" >&2
  exit 1
fi
if [ -z "$(pg_lsclusters -h 2>/dev/null)" ]; then
  # The Debian package normally makes a cluster; make one if it did not.
  PGVER="$(ls /usr/lib/postgresql | sort -V | tail -1)"
  pg_createcluster "$PGVER" main
fi
read -r PGVER PGCLUSTER PGPORT PGSTATUS _ < <(pg_lsclusters -h | head -1)
if [ "$PGSTATUS" != "online" ]; then
  pg_ctlcluster "$PGVER" "$PGCLUSTER" start
fi
for _ in $(seq 1 30); do
  pg_isready -q -h 127.0.0.1 -p "$PGPORT" && break
  sleep 1
done
pg_isready -h 127.0.0.1 -p "$PGPORT"

as_postgres() { (cd / && runuser -u postgres -- "$@"); }
if [ "$(as_postgres psql -p "$PGPORT" -tAc "SELECT 1 FROM pg_roles WHERE rolname='tfi'")" != "1" ]; then
  as_postgres psql -p "$PGPORT" -q -c "CREATE ROLE tfi LOGIN PASSWORD 'tfi'"
fi
if [ "$(as_postgres psql -p "$PGPORT" -tAc "SELECT 1 FROM pg_database WHERE datname='tfi'")" != "1" ]; then
  as_postgres psql -p "$PGPORT" -q -c "CREATE DATABASE tfi OWNER tfi"
fi

# --- npm packages -----------------------------------------------------------------------------
if [ ! -d node_modules/parse-server ]; then
  npm ci --no-audit --no-fund
fi

# --- the backend ------------------------------------------------------------------------------
echo "starting backend (log: $LOG)"
nohup setsid node index.js >>"$LOG" 2>&1 </dev/null &
PID=$!
for _ in $(seq 1 60); do
  if healthy; then
    echo "backend up at http://127.0.0.1:1337/parse/ (pid $PID)"
    exit 0
  fi
  if ! kill -0 "$PID" 2>/dev/null; then
    echo "backend exited; last lines of $LOG:" >&2
    tail -n 30 "$LOG" >&2
    exit 1
  fi
  sleep 1
done
echo "backend did not answer $HEALTH_URL within 60 s; last lines of $LOG:" >&2
tail -n 30 "$LOG" >&2
exit 1
