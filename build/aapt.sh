#!/usr/bin/env bash
# Does what the Android Gradle plugin would: unpacks each AAR that Maven copied into target/aar
# (its classes and bundled jars into target/classes; another target folder may be given), then links src/main/res with every AAR's
# res through Debian's aapt into R.java for the app and each AAR package, and the resource APK
# (target/resources.ap_) that Robolectric loads. The app's common.imagepreviewer module reads the
# same resources through an R of its own package.
set -euo pipefail
base=$(cd "$(dirname "$0")/.." && pwd)
t=${1:-$base/target}
mkdir -p "$t/classes" "$t/aar-unpacked" "$t/generated-sources/r"
res=(-S "$base/src/main/res")
pkgs=(com.landanor.common.imagepreviewer)
for aar in "$t"/aar/*.aar; do
  d=$t/aar-unpacked/$(basename "$aar" .aar)
  if [ ! -f "$d.done" ]; then
    rm -rf "$d"; mkdir -p "$d"
    (cd "$d" && jar xf "$aar")
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      [ -f "$j" ] && (cd "$t/classes" && jar xf "$j")
    done
    touch "$d.done"
  fi
  [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] && res+=(-S "$d/res")
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
done
assets=()
[ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" "${res[@]}" "${assets[@]}" \
  --extra-packages "$extra" -I /usr/share/android-framework-res/framework-res.apk \
  -J "$t/generated-sources/r" -F "$t/resources.ap_"
