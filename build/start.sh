#!/usr/bin/env bash
# The start command: StartActivity launched under Robolectric with the stand-in server and one stand-in
# pad. Usage: bash build/start.sh [PAD_NAME] [FIRMWARE_VERSION]   (the name selects the pad's kind;
# a G5 takes its version as USB-FW, as 3.10-3.05)
set -euo pipefail
cd "$(dirname "$0")/.."
if ! command -v aapt >/dev/null || [ ! -f /usr/share/android-framework-res/framework-res.apk ]; then
    apt-get update -qq
    DEBIAN_FRONTEND=noninteractive apt-get install -y -qq aapt android-framework-res >/dev/null
fi
graphics=""
[ "$(uname -m)" = x86_64 ] && graphics="-Drobolectric.graphicsMode=NATIVE"   # native graphics: x86 only
mvn -B test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false \
    -Dpad.name="${1:-Gamesir-VX}" -Dpad.version="${2:-1.30}" $graphics | grep -E '^(== |tab: |text: |screenshot: )|ERROR|FAIL'
