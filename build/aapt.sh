#!/bin/bash
# Unpacks the AAR dependencies and runs Debian's aapt once: R for the app and every AAR
# package, and the resource APK that Robolectric reads (test_config.properties).
set -e
target="$1"; name="$2"
base="$(cd "$(dirname "$0")/.." && pwd)"
mkdir -p "$target/classes" "$target/test-classes" "$target/generated-sources/aapt" "$target/aar-unpacked"
extra_res=(); packages=()
for scope in main test; do
  [ -d "$target/aars/$scope" ] || continue
  for aar in "$target"/aars/"$scope"/*/*.aar; do
    [ -f "$aar" ] || continue
    [ "$scope" = test ] && [ -d "$target/aars/main/$(basename "$(dirname "$aar")")" ] && continue
    dir="$target/aar-unpacked/$(basename "$aar" .aar)"
    rm -rf "$dir"; mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    out="$target/classes"; [ "$scope" = test ] && out="$target/test-classes"
    [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$out"
    if [ "$scope" = main ] && [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
      extra_res+=(-S "$dir/res")
      packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
  done
done
args=(package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${extra_res[@]}"
      -I /usr/share/android-framework-res/framework-res.apk -J "$target/generated-sources/aapt" -F "$target/$name.ap_")
[ -d "$base/src/main/assets" ] && args+=(-A "$base/src/main/assets")
[ ${#packages[@]} -gt 0 ] && args+=(--extra-packages "$(IFS=:; echo "${packages[*]}")")
aapt "${args[@]}"
