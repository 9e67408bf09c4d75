#!/bin/sh
# Run by Maven (generate-sources): unpacks the AARs that the dependency plugin copied to target/aar,
# puts their classes on the class path and links all resources with Debian's aapt: the R classes
# into target/gen, the resource table into target/app.ap_ for Robolectric.
set -e
[ -d node_modules/@capacitor/android ] || npm ci --no-audit --no-fund
cd target
cap=../node_modules/@capacitor/android/capacitor/src/main
res= pkgs=com.getcapacitor.android
mkdir -p classes test-classes/com/android/tools gen assets
for a in aar/*.aar; do
  d=${a%.aar}
  rm -rf $d && unzip -qo $a -d $d
  case $a in *monitor*|*espresso*) out=test-classes ;; *) out=classes ;; esac
  for j in $d/classes.jar $d/libs/*.jar; do [ ! -f $j ] || unzip -qo $j -d $out; done
  [ -d $d/res ] || continue
  # aapt v1 knows neither android:lStar (API 31) nor <id name=.../> in values.
  find $d/res -path '*/values*.xml' -exec \
    sed -i 's/name="android:lStar"/format="float" name="android_lStar"/; s/<id name=\("[^"]*"\) *\/>/<item type="id" name=\1\/>/g' {} +
  res="$res -S $d/res"
  [ ! -s $d/R.txt ] || pkgs=$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)
done
cp -r $cap/assets/. ../src/main/assets/. assets/
aapt package -f -m --auto-add-overlay --no-version-vectors -M ../src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S ../src/main/res -S $cap/res $res \
  -A assets -J gen --extra-packages $pkgs -F app.ap_
# The app's own R.java in src/main/java stays the only one.
rm gen/nl/bravebex/app/R.java
printf 'android_merged_manifest=%s\nandroid_merged_assets=%s\nandroid_resource_apk=%s\nandroid_custom_package=nl.bravebex.app\n' \
  "$PWD/../src/main/AndroidManifest.xml" "$PWD/assets" "$PWD/app.ap_" > test-classes/com/android/tools/test_config.properties
