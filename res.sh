#!/usr/bin/env bash
# Run by Maven: installs Capacitor from npm, puts the AARs' classes on the class path and
# packages all resources and assets into target/app.apk with aapt, making the libraries' R classes.
set -euo pipefail
shopt -s nullglob
npm ci --no-audit --no-fund
cap=node_modules/@capacitor/android/capacitor/src/main
res=(-S src/main/res -S $cap/res)
pkgs=
rm -rf target/aar-x target/r
mkdir -p target/aar-x target/classes target/r
for aar in target/aar/*.aar; do
  d=target/aar-x/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$d"
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do
    unzip -qo "$jar" -d target/classes
  done
  if [ -d "$d/res" ]; then
    sed -i -E 's|<id name="([^"]*)"/>|<item type="id" name="\1"/>|g' "$d"/res/values/values.xml 2>/dev/null || true
    res+=(-S "$d/res")
  fi
  if [ -s "$d/R.txt" ]; then
    pkgs+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")
  fi
done
aapt package -f --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -A src/main/assets -A $cap/assets \
  -I /usr/share/android-framework-res/framework-res.apk -F target/app.apk -m -J target/r \
  --custom-package com.getcapacitor.android --extra-packages "${pkgs#:}"
