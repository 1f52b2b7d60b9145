#!/usr/bin/env bash
# Unpacks each AAR that copy-dependencies put in target/aar-files: its classes (and libs/*.jar) into
# target/classes, its res/ into target/aar-res/<name>/ (with the two rewrites Debian's aapt v1 needs),
# and the package names of the AARs that have resources into target/aar-packages.txt.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
mkdir -p $T/classes $T/aars
for f in $T/aar-files/*.aar; do
  d=$T/aars/$(basename "$f" .aar)
  [ -d "$d" ] && [ "$d" -nt "$f" ] && continue
  rm -rf "$d"; mkdir -p "$d"; unzip -qo "$f" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ ! -f "$j" ] || unzip -qo "$j" -d $T/classes; done
done
rm -rf $T/classes/module-info.class $T/classes/META-INF/MANIFEST.MF $T/classes/META-INF/versions
rm -rf $T/aar-res; mkdir -p $T/aar-res; : > $T/aar-packages.txt
for d in $T/aars/*/; do
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  if [ -s "$d/R.txt" ] && [ -n "$pkg" ]; then echo "$pkg" >> $T/aar-packages.txt; fi
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then cp -r "$d/res" "$T/aar-res/$(basename "$d")"; fi
done
# aapt v1 knows neither aapt2's <id name=".."/> shorthand nor android:lStar (API 31)
grep -rl '<id name=' $T/aar-res | xargs -r sed -i -E 's#<id name="([^"]+)"[^/]*/>#<item name="\1" type="id"/>#g'
grep -rl 'android:lStar' $T/aar-res | xargs -r sed -i '/android:lStar/d'
