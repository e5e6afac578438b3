#!/usr/bin/env bash
# 009_validator VirtualUserValidationTest runs the validator with -browser CHROME, whose configuration
# (CHROME=/usr/bin/chromium, chromedriver on the PATH) is checked before the script is read.
set -u
export DEBIAN_FRONTEND=noninteractive
pkgs=""
[ -x /usr/bin/chromium ] || pkgs="$pkgs chromium"
command -v chromedriver >/dev/null || pkgs="$pkgs chromium-driver"
[ -n "$pkgs" ] && $SUDO apt-get install -y -qq $pkgs </dev/null
command -v chromium chromedriver
