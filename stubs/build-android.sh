#!/usr/bin/env bash
# Build step run by Maven (antrun, generate-sources): puts the AARs' classes on the class path,
# compiles the app's and the AARs' resources with Debian's aapt (R.java and resources.ap_), and
# builds the stand-in native Olm engine (liborizo_olm_android.so) from stubs/native.
set -euo pipefail
target="$1"
rm -rf "$target/aar-res" "$target/generated-sources/r"
mkdir -p "$target/aar-res" "$target/generated-sources/r" "$target/classes" "$target/native"
res_args=()
packages=()
for aar in "$target"/aars/*.aar; do
  name="$(basename "$aar" .aar)"
  work="$target/aar-unpacked/$name"
  rm -rf "$work" && mkdir -p "$work" && unzip -q -o "$aar" -d "$work"
  for jar in "$work/classes.jar" "$work"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$target/classes"
  done
  if [ -d "$work/res" ] && [ -n "$(ls -A "$work/res")" ]; then
    cp -r "$work/res" "$target/aar-res/$name"
    # aapt rejects the <id name="x"/> shorthand and knows no API 31 attribute android:lStar.
    find "$target/aar-res/$name" -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
      -e 's#<attr name="android:lStar"[[:space:]]*/>##g' \
      -e 's#android:lStar="[^"]*"##g' {} +
    res_args+=(-S "$target/aar-res/$name")
  fi
  if [ -s "$work/R.txt" ]; then
    packages+=("$(grep -o 'package="[^"]*"' "$work/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
  fi
done
extra="$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)"
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$extra" -J "$target/generated-sources/r" -F "$target/resources.ap_"
# androidx.core reads ColorStateListItem_android_lStar on API 31+; it is the lStar index here.
core_r="$target/generated-sources/r/androidx/core/R.java"
sed -i -E 's#(public static final int ColorStateListItem_lStar *= *([0-9]+);)#\1\n    public static final int ColorStateListItem_android_lStar = \2;#' "$core_r"
java_home="$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")"
gcc -shared -fPIC -O2 -I"$java_home/include" -I"$java_home/include/linux" \
  stubs/native/orizo_olm_android.c -o "$target/native/liborizo_olm_android.so"
