#!/usr/bin/env bash
# Starts the app under Robolectric: the manifest's launcher activity, or the activity class given as
# the first argument. Prints the screen's view tree and writes target/screen.png.
set -euo pipefail
cd "$(dirname "$0")/.."
bash tools/setup-android-tools.sh
mvn -B -ntp test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false -Dactivity="${1:-}"
