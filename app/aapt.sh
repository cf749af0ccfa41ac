#!/bin/sh
# Compiles the manifest, the app's resources and those of the AAR libraries (unpacked by ../aar) with Debian's aapt into
# R classes (the app's R in com.valsaro.vvm.application, each library's R in its own package) and target/resources.ap_;
# the app's assets and the libraries' (e.g. libphonenumber's metadata) are merged into target/assets.
# usage: aapt.sh TARGET_DIR
set -e
out=$1
res=""
packages="com.valsaro.vvm.nms"
rm -rf "$out/assets" && mkdir -p "$out/assets" && cp -r ../src/main/assets/. "$out/assets/"
for d in ../aar/target/unpacked/*/; do
    case "$d" in *monitor*) continue ;; esac
    [ -d "$d/assets" ] && cp -r "$d/assets/." "$out/assets/"
    [ -d "$d/res" ] || continue
    res="$res -S $d/res"
    packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)"
done
mkdir -p "$out/generated-sources/r"
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res $res -A "$out/assets" \
    -I /usr/share/android-framework-res/framework-res.apk --custom-package com.valsaro.vvm.application \
    --extra-packages "$packages" -J "$out/generated-sources/r" -F "$out/resources.ap_"
# the app's permissions are declared in the manifest and held by its own application/Manifest.java
rm -f "$out/generated-sources/r/com/valsaro/vvm/application/Manifest.java"
