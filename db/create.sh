#!/bin/bash
# Starts the local PostgreSQL, points the host name 'database' (dbconnpool.DBConnectionPool's URL) at this
# machine, and creates the database Elvis with role elvispos from the SQL files of this folder, in name order.
set -e
cd "$(dirname "$0")"
grep -qE '^127\.0\.0\.1[[:space:]].*\bdatabase\b' /etc/hosts || echo '127.0.0.1 database' >> /etc/hosts
# in a container SAM reaches the prepaid server (Payment.sendPrePaidRequest) at the host name 'creditserver'
grep -qE '^127\.0\.0\.1[[:space:]].*\bcreditserver\b' /etc/hosts || echo '127.0.0.1 creditserver' >> /etc/hosts
ver=$(ls /usr/lib/postgresql | sort -n | tail -1)
pg_ctlcluster "$ver" main status >/dev/null 2>&1 || pg_ctlcluster "$ver" main start
for i in $(seq 30); do pg_isready -q -h 127.0.0.1 && break; sleep 1; done
psql_su() { su postgres -c "psql -v ON_ERROR_STOP=1 -q $*"; }
psql_su "-c \"DROP DATABASE IF EXISTS \\\"Elvis\\\"\""
psql_su "-c \"DO \\\$\\\$BEGIN IF NOT EXISTS (SELECT 1 FROM pg_roles WHERE rolname='elvispos') THEN CREATE ROLE elvispos LOGIN SUPERUSER; END IF; END\\\$\\\$\""
psql_su "-c \"ALTER ROLE elvispos PASSWORD '<password>'\""
psql_su "-c \"CREATE DATABASE \\\"Elvis\\\" OWNER elvispos\""
for f in [0-9]*.sql; do
	[ -e "$f" ] || continue
	PGPASSWORD='<password>' psql -v ON_ERROR_STOP=1 -q -h 127.0.0.1 -U elvispos -d Elvis -f "$f"
done
