#!/usr/bin/env bash
# Starts the app under Robolectric (its host here): builds it, launches MainActivity through the real
# application, prints what the first screen shows and, where the host can draw (x86_64), writes
# app/target/first-screen.png.
set -euo pipefail
cd "$(dirname "$0")/../.."
graphics=()
[ "$(uname -m)" = x86_64 ] && graphics=(-Drobolectric.graphicsMode=NATIVE)
mvn -B test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false "${graphics[@]}" -DtrimStackTrace=false \
  -Dsurefire.useFile=false 2>&1 | sed -n '/=== First screen/,/=== Picture\|^\[/p'
