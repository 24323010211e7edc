#!/bin/bash
# Unpacks the AARs that Maven copied to target/aar, puts their classes in target/classes and makes
# the R classes and the resource APK with Debian's aapt; writes Robolectric's test_config.
set -e
t=$PWD/target
mkdir -p $t/gen $t/classes $t/test-classes/com/android/tools
res=() pkgs=()
for a in $t/aar/*.aar; do
  d=${a%.aar}
  rm -rf $d && unzip -qo $a -d $d
  [ -f $d/classes.jar ] && unzip -qo $d/classes.jar -d $t/classes
  [ -d $d/res ] && res+=(-S $d/res)
  [ -s $d/R.txt ] && pkgs+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml))
done
aapt package -f -m --auto-add-overlay --custom-package vija.ui \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk -J $t/gen -F $t/resources.ap_
printf '%s\n' "android_merged_manifest=$PWD/src/main/AndroidManifest.xml" \
  "android_resource_apk=$t/resources.ap_" android_custom_package=vija.ui \
  > $t/test-classes/com/android/tools/test_config.properties
