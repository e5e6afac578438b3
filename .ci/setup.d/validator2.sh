#!/usr/bin/env bash
# 009_validator MainTest: the validator checks the -browser CHROME configuration (CHROME=/usr/bin/chromium,
# chromedriver on the PATH) before it reads a script, so Debian's chromium and chromium-driver must be there.
set -u
export DEBIAN_FRONTEND=noninteractive
pkgs=""
[ -x /usr/bin/chromium ] || pkgs="$pkgs chromium"
command -v chromedriver >/dev/null || pkgs="$pkgs chromium-driver"
[ -n "$pkgs" ] && $SUDO apt-get install -y -qq $pkgs </dev/null
command -v chromium chromedriver
