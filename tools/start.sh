#!/usr/bin/env bash
# Starts the program: the server stand-in, then the launcher activity AvBrandMainActivity under Robolectric
# (src/test/java/com/torroren/android/AppStart.kt), which writes a screenshot of the first screen to target/.
set -euo pipefail
cd "$(dirname "$0")/.."
bash tools/stub-server.sh
trap 'kill "$(cat target/stub-server.pid)" 2>/dev/null || true' EXIT
mvn -B test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
ls -l target/first-screen.png
