#!/usr/bin/env bash
# Runs Debian's aapt over the app's res/ and the libraries' res/ (unpacked by android-deps): writes
# target/resources.ap_ (Robolectric reads it) and the libraries' R classes. The app's own R.java is
# the checked-in one (res/values/public.xml pins its ids), so aapt's copy of it is dropped.
set -euo pipefail
cd "$(dirname "$0")/.."
DEPS=../android-deps/target
OUT=target/generated-sources/aapt
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null || { echo "android-prep: aapt is missing (apt-get install aapt android-framework-res)"; exit 1; }
[ -f "$FRAMEWORK" ] || { echo "android-prep: $FRAMEWORK is missing (apt-get install android-framework-res)"; exit 1; }
rm -rf "$OUT" target/resources.ap_; mkdir -p "$OUT"
args=()
for d in "$DEPS"/aar-res/*/; do args+=(-S "$d"); done
aapt package -f -m --auto-add-overlay --non-constant-id --custom-package com.talveto.pos \
  -M ../src/main/AndroidManifest.xml -S ../src/main/res "${args[@]}" -I "$FRAMEWORK" \
  --extra-packages "$(paste -sd: "$DEPS/aar-packages.txt")" -J "$OUT" -F target/resources.ap_ | grep -v -i warning || true
[ -f target/resources.ap_ ] || { echo "android-prep: aapt made no resources.ap_"; exit 1; }
rm -f "$OUT/com/talveto/pos/R.java"
# Dagger's pass sees only the component file: make it run again whatever else changed
rm -f target/classes/com/talveto/pos/*ScoopApplication_HiltComponents*.class target/classes/com/talveto/pos/di/DatabaseModule*.class
# the sources brought into the build (app/sources.txt), hard-linked into target/src (the Kotlin
# compiler does not follow a linked folder)
rm -rf target/src; mkdir -p target/src
grep -v '^#' sources.txt | while read -r path; do
  [ -n "$path" ] || continue
  mkdir -p "target/src/$(dirname "$path")"
  cp -al "../src/main/java/$path" "target/src/$path"
done
