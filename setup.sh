#!/usr/bin/env bash
# Prepares this machine for the bot: MariaDB as the MySQL server of MySQL.java, its database and user,
# and the folder CreateCaptchaImage writes captcha.png to. Run as root; running it again does no harm.
set -eu
if ! command -v mariadbd >/dev/null 2>&1 && [ ! -x /usr/sbin/mariadbd ]; then
    apt-get update -q && DEBIAN_FRONTEND=noninteractive apt-get install -y -q mariadb-server
fi
if ! mariadb-admin ping >/dev/null 2>&1; then
    mkdir -p /run/mysqld && chown mysql:mysql /run/mysqld
    start-stop-daemon --start --oknodo --background --exec /usr/sbin/mariadbd
    for i in $(seq 1 30); do mariadb-admin ping >/dev/null 2>&1 && break; sleep 1; done
fi
# MySQL.queryMySQL opens a connection for each query and leaves it open
mariadb -u root <<'SQL'
SET GLOBAL max_connections = 1000;
CREATE DATABASE IF NOT EXISTS createvoice;
CREATE USER IF NOT EXISTS 'discordbot'@'localhost' IDENTIFIED BY 'DB_PASSWORD_PLACEHOLDER';
CREATE USER IF NOT EXISTS 'discordbot'@'127.0.0.1' IDENTIFIED BY 'DB_PASSWORD_PLACEHOLDER';
GRANT ALL PRIVILEGES ON createvoice.* TO 'discordbot'@'localhost';
GRANT ALL PRIVILEGES ON createvoice.* TO 'discordbot'@'127.0.0.1';
SQL
mkdir -p /var/www/html/images
