#!/usr/bin/env bash
# Android build steps Maven has no plugin for: puts the unpacked AARs' classes on the class path and
# runs Debian's aapt over src/main/res and the AARs' res, making R and the resource apk Robolectric reads.
set -euo pipefail
t=target
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p $t/classes $t/test-classes/com/android/tools $t/generated-sources/r
res=() packages=()
for file in $t/aars/*.aar; do
  aar=${file%.aar}/
  case "$aar" in */androidx.test.*) out=$t/test-classes ;; *) out=$t/classes ;; esac
  if [ ! -d "$aar" ]; then
    unzip -qo "$file" -d "$aar"
    for jar in "$aar"classes.jar "$aar"libs/*.jar; do
      [ -f "$jar" ] && unzip -qo "$jar" -x 'META-INF/*' -d $out
    done
  fi
  if [ -d "$aar"res ] && [ "$out" = $t/classes ]; then
    res+=(-S "$aar"res)
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar"AndroidManifest.xml | head -1)")
  fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I $framework -J $t/generated-sources/r --custom-package com.telvafen.dabaoapp \
  --extra-packages "$extra" -F $t/app.ap_
cat > $t/test-classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$PWD/$t/app.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.telvafen.dabaoapp
PROPS
