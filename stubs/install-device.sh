#!/bin/sh
# Puts the device stand-ins from stubs/device in place: /system/bin/sh and /system/xbin/su
# (the paths RootHelper runs). Idempotent; run as root (.ci/run does, before the tests).
set -e
dir=$(cd "$(dirname "$0")" && pwd)/device
mkdir -p /system/bin /system/xbin
cp "$dir/sh" /system/bin/sh
cp "$dir/su" /system/xbin/su
chmod 755 /system/bin/sh /system/xbin/su
