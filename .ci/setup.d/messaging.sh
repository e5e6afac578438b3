#!/usr/bin/env bash
# 004_core messaging and data tests: Debian's rabbitmq-server (guest/guest on 127.0.0.1:5672) and
# mariadb-server (database wpm_test, user wpm/wpm on 127.0.0.1:3306). Both listen on loopback only.
set -u
export DEBIAN_FRONTEND=noninteractive
pkgs=""
command -v rabbitmq-server >/dev/null || pkgs="$pkgs rabbitmq-server"
command -v mariadbd >/dev/null || pkgs="$pkgs mariadb-server"
[ -n "$pkgs" ] && $SUDO apt-get install -y -qq $pkgs </dev/null

port_open() { (exec 3<>/dev/tcp/127.0.0.1/$1) 2>/dev/null; }

# RabbitMQ: AMQP, epmd and the node's distribution port on 127.0.0.1
if ! grep -q '^NODE_IP_ADDRESS=127.0.0.1' /etc/rabbitmq/rabbitmq-env.conf 2>/dev/null; then
    printf 'NODE_IP_ADDRESS=127.0.0.1\nERL_EPMD_ADDRESS=127.0.0.1\nSERVER_ADDITIONAL_ERL_ARGS="-kernel inet_dist_use_interface {127,0,0,1}"\n' \
        | $SUDO tee -a /etc/rabbitmq/rabbitmq-env.conf >/dev/null
    # a broker the package already started listens everywhere: restart it with the new settings
    port_open 5672 && $SUDO service rabbitmq-server stop </dev/null
fi
if ! port_open 5672; then
    $SUDO env ERL_EPMD_ADDRESS=127.0.0.1 service rabbitmq-server start </dev/null
fi
# the broker takes a while to boot: wait for it to accept AMQP connections
for i in $(seq 1 180); do
    port_open 5672 && break
    sleep 1
done
$SUDO rabbitmqctl -q await_startup </dev/null

# MariaDB (Debian's config binds it to 127.0.0.1)
if ! port_open 3306; then
    $SUDO service mariadb start </dev/null
fi
for i in $(seq 1 60); do
    port_open 3306 && break
    sleep 1
done
$SUDO mariadb -uroot </dev/null -e "CREATE DATABASE IF NOT EXISTS wpm_test;
    CREATE USER IF NOT EXISTS 'wpm'@'127.0.0.1' IDENTIFIED BY 'wpm';
    CREATE USER IF NOT EXISTS 'wpm'@'localhost' IDENTIFIED BY 'wpm';
    GRANT ALL ON wpm_test.* TO 'wpm'@'127.0.0.1';
    GRANT ALL ON wpm_test.* TO 'wpm'@'localhost';"
port_open 5672 && port_open 3306
