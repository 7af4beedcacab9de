#!/usr/bin/env bash
# Makes this machine ready for the tests and for trying the program (run as root, on Debian):
# installs what they need with apt-get, starts Firebird 3 and MariaDB with their test data, and
# starts the SQL Server stand-in from stubs/. Running it again only does what is not done yet.
set -e
cd "$(dirname "$0")"

missing=
for tool in isql-fb mariadb xvfb-run mvn; do command -v "$tool" >/dev/null || missing=yes; done
if [ -n "$missing" ]; then
  apt-get update
  DEBIAN_FRONTEND=noninteractive apt-get install -y firebird3.0-server firebird3.0-utils mariadb-server xvfb maven
fi

wait_for_port() {
  for _ in $(seq 60); do
    (exec 3<>"/dev/tcp/127.0.0.1/$1") 2>/dev/null && return 0
    sleep 1
  done
  echo "nothing listens on port $1" >&2
  return 1
}

# Firebird: SYSDBA gets the form's default password, and one database file ending in .dbf.
service firebird3.0 status >/dev/null 2>&1 || service firebird3.0 start
wait_for_port 3050
. /etc/firebird/3.0/SYSDBA.password
if [ "$ISC_PASSWORD" != masterkey ]; then
  gsec -user sysdba -password "$ISC_PASSWORD" -modify sysdba -pw masterkey
  sed -i 's/^ISC_PASSWORD=.*/ISC_PASSWORD="masterkey"/' /etc/firebird/3.0/SYSDBA.password
fi
FIREBIRD_DB=/var/lib/firebird/3.0/data/migration.dbf
[ -f "$FIREBIRD_DB" ] || echo "CREATE DATABASE 'localhost:$FIREBIRD_DB' USER 'SYSDBA' PASSWORD 'masterkey' DEFAULT CHARACTER SET UTF8;" | isql-fb -q

# MariaDB: a case-insensitive and a case-sensitive database, and a user for TCP logins.
service mariadb status >/dev/null 2>&1 || service mariadb start
wait_for_port 3306
mariadb <<'SQL'
CREATE DATABASE IF NOT EXISTS migration_ci CHARACTER SET utf8mb4 COLLATE utf8mb4_general_ci;
CREATE DATABASE IF NOT EXISTS migration_bin CHARACTER SET utf8mb4 COLLATE utf8mb4_bin;
CREATE USER IF NOT EXISTS 'migration'@'%' IDENTIFIED BY 'migration';
GRANT ALL ON migration_ci.* TO 'migration'@'%';
GRANT ALL ON migration_bin.* TO 'migration'@'%';
SQL

# SQL Server stand-in: login sa / Migration1, one case-insensitive and one case-sensitive database.
if ! (exec 3<>/dev/tcp/127.0.0.1/1433) 2>/dev/null; then
  nohup java stubs/SqlServerStandIn.java sa Migration1 migration_ci=SQL_Latin1_General_CP1_CI_AS \
    migration_cs=Latin1_General_CS_AS > /tmp/sqlserver-stand-in.log 2>&1 &
  wait_for_port 1433
fi
