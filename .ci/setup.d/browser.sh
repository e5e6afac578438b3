#!/usr/bin/env bash
# Real Browser scripts (009 browser tests): Debian's chromium and chromium-driver (ChromeDriver, found on the PATH;
# every validator run checks the -browser CHROME configuration before it reads the script, so all 009 tests need them),
# Xvfb on display :0 (the validator starts Chrome there) with a window manager (openbox: ChromeDriver's window
# maximize needs one) and scrot (screenshots).
set -u
export DEBIAN_FRONTEND=noninteractive
pkgs=""
command -v chromium >/dev/null || pkgs="$pkgs chromium"
command -v chromedriver >/dev/null || pkgs="$pkgs chromium-driver"
command -v Xvfb >/dev/null || pkgs="$pkgs xvfb"
command -v scrot >/dev/null || pkgs="$pkgs scrot"
[ -n "$pkgs" ] && $SUDO apt-get install -y -qq $pkgs </dev/null
command -v openbox >/dev/null || $SUDO apt-get install -y -qq --no-install-recommends openbox </dev/null

# Xvfb on :0 (Unix socket only), unless a live server holds the display
pid=$(tr -d ' ' </tmp/.X0-lock 2>/dev/null)
if [ -z "$pid" ] || ! kill -0 "$pid" 2>/dev/null; then
    $SUDO rm -f /tmp/.X0-lock /tmp/.X11-unix/X0
    nohup Xvfb :0 -screen 0 1280x1024x24 -nolisten tcp >/tmp/xvfb0.log 2>&1 &
    for i in $(seq 1 50); do
        [ -S /tmp/.X11-unix/X0 ] && break
        sleep 0.1
    done
fi
if ! pgrep -x openbox >/dev/null; then
    DISPLAY=:0 nohup openbox >/tmp/openbox0.log 2>&1 &
    sleep 1
fi
ls -l /tmp/.X11-unix/X0
