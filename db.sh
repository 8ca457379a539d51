#!/bin/sh
# Installs MariaDB from Debian's packages when it is missing, starts it, and creates Market's
# database and its user on localhost (the settings that README.md puts into config.yml).
set -e
if [ ! -x /usr/sbin/mariadbd ]; then
	apt-get update
	DEBIAN_FRONTEND=noninteractive apt-get install -y mariadb-server
fi
if ! mariadb-admin ping >/dev/null 2>&1; then
	service mariadb start || (mysqld_safe >/dev/null 2>&1 &)
	for i in $(seq 30); do mariadb-admin ping >/dev/null 2>&1 && break; sleep 1; done
fi
mariadb -e "CREATE DATABASE IF NOT EXISTS market;
CREATE USER IF NOT EXISTS 'market'@'localhost' IDENTIFIED BY 'market';
GRANT ALL ON market.* TO 'market'@'localhost';"
