#!/usr/bin/env bash
# Script modules (net, dns, sntp, ftp, webbot, WebSocket, Desktop): the Debian packages their tests
# use, and the servers that need fixed ports, all on 127.0.0.1:
#   dnsmasq   127.0.0.1:53   answers www.modules.test (127.0.0.10) and ns.modules.test (127.0.0.11),
#                            their reverse names, and NXDOMAIN for other names under modules.test
#   chronyd   127.0.0.1:123  NTP server (local clock, stratum 8); never sets the system clock
#   dovecot   127.0.0.1:110  POP3, user "monitor" with password "secret"
# The tests start the rest themselves (aiosmtpd, pyftpdlib, the WebSocket echo peer, Xvfb + x11vnc,
# openssl ocsp, their own HTTP servers).
set -u
SUDO=${SUDO:-}
$SUDO apt-get install -y -qq dnsmasq chrony dovecot-pop3d python3-aiosmtpd python3-pyftpdlib \
    python3-websockets iputils-ping traceroute x11vnc xvfb x11-utils openssl </dev/null >/dev/null

CONF=/etc/wpm-modules
$SUDO mkdir -p $CONF

running() { [ -f "$1" ] && $SUDO kill -0 "$(cat "$1")" 2>/dev/null; }
# the packages' own services (where an init system starts them) would hold the same ports
for s in dnsmasq chrony dovecot; do $SUDO service $s stop >/dev/null 2>&1 || true; done

# DNS
$SUDO tee $CONF/dnsmasq.conf >/dev/null <<'CONF'
port=53
listen-address=127.0.0.1
bind-interfaces
no-resolv
no-hosts
local=/modules.test/
host-record=www.modules.test,127.0.0.10
host-record=ns.modules.test,127.0.0.11
pid-file=/run/wpm-modules-dnsmasq.pid
CONF
running /run/wpm-modules-dnsmasq.pid || $SUDO dnsmasq --conf-file=$CONF/dnsmasq.conf

# NTP
$SUDO tee $CONF/chrony.conf >/dev/null <<'CONF'
bindaddress 127.0.0.1
port 123
allow 127.0.0.1
local stratum 8
cmdport 0
pidfile /run/wpm-modules-chronyd.pid
driftfile /var/tmp/wpm-modules-chrony.drift
CONF
running /run/wpm-modules-chronyd.pid || $SUDO chronyd -x -f $CONF/chrony.conf

# POP3
$SUDO mkdir -p /var/tmp/wpm-modules-mail
$SUDO chown 65534:65534 /var/tmp/wpm-modules-mail
echo 'monitor:{PLAIN}secret' | $SUDO tee $CONF/dovecot.passwd >/dev/null
$SUDO tee $CONF/dovecot.conf >/dev/null <<'CONF'
protocols = pop3
listen = 127.0.0.1
base_dir = /run/wpm-modules-dovecot
instance_name = wpm-modules
ssl = no
disable_plaintext_auth = no
auth_mechanisms = plain
log_path = /var/tmp/wpm-modules-dovecot.log
passdb {
  driver = passwd-file
  args = scheme=PLAIN username_format=%u /etc/wpm-modules/dovecot.passwd
}
userdb {
  driver = static
  args = uid=65534 gid=65534 home=/var/tmp/wpm-modules-mail/%u
}
mail_location = maildir:~/Maildir
service pop3-login {
  inet_listener pop3 {
    address = 127.0.0.1
    port = 110
  }
}
CONF
running /run/wpm-modules-dovecot/master.pid || $SUDO dovecot -c $CONF/dovecot.conf
exit 0
