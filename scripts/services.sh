#!/usr/bin/env bash
# Installs MariaDB and Redis from Debian's packages when missing, starts them on 127.0.0.1
# (no systemd: the daemons run directly, their data under $SYSM_DATA), creates the database
# "sysm" anew with user sysm/sysm and loads the schema and the sample configuration.
set -euo pipefail
top=$(cd "$(dirname "$0")/.." && pwd)
data=${SYSM_DATA:-/tmp/sysm-services}
sock=$data/mysqld.sock

if ! command -v mariadbd >/dev/null || ! command -v redis-server >/dev/null; then
  export DEBIAN_FRONTEND=noninteractive
  apt-get update -qq
  apt-get install -y -qq --no-install-recommends mariadb-server mariadb-client redis-server >/dev/null
  # a server the package may have started on the default socket would hold port 3306
  mariadb-admin --socket=/run/mysqld/mysqld.sock -uroot shutdown >/dev/null 2>&1 || true
fi
mkdir -p "$data" && chown mysql:mysql "$data"

if ! redis-cli -h 127.0.0.1 -p 6379 ping >/dev/null 2>&1; then
  redis-server --bind 127.0.0.1 --port 6379 --daemonize yes --dir "$data" --save "" --logfile "$data/redis.log"
fi

if ! mariadb-admin --socket="$sock" -uroot ping >/dev/null 2>&1; then
  if [ ! -d "$data/mysql/mysql" ]; then
    mkdir -p "$data/mysql" && chown -R mysql:mysql "$data/mysql"
    mariadb-install-db --user=mysql --datadir="$data/mysql" >"$data/install.log" 2>&1
  fi
  nohup mariadbd --user=mysql --datadir="$data/mysql" --socket="$sock" --pid-file="$data/mysqld.pid" \
    --bind-address=127.0.0.1 --port=3306 --log-error="$data/mysqld.err" >/dev/null 2>&1 &
  for _ in $(seq 60); do
    mariadb-admin --socket="$sock" -uroot ping >/dev/null 2>&1 && break
    sleep 1
  done
fi
for _ in $(seq 30); do redis-cli -h 127.0.0.1 ping >/dev/null 2>&1 && break; sleep 1; done
redis-cli -h 127.0.0.1 flushall >/dev/null

mariadb --socket="$sock" -uroot <<SQL
DROP DATABASE IF EXISTS sysm;
CREATE DATABASE sysm;
CREATE USER IF NOT EXISTS 'sysm'@'localhost' IDENTIFIED BY 'sysm';
CREATE USER IF NOT EXISTS 'sysm'@'%' IDENTIFIED BY 'sysm';
GRANT ALL ON sysm.* TO 'sysm'@'localhost';
GRANT ALL ON sysm.* TO 'sysm'@'%';
SQL
mariadb --socket="$sock" -uroot sysm < "$top/src/main/resources/sql/schema.sql"
mariadb --socket="$sock" -uroot sysm < "$top/src/main/resources/sql/sample.sql"
echo "MariaDB (database sysm) and Redis are up on 127.0.0.1"
