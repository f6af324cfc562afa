#!/usr/bin/env bash
# Maven's generate-sources step: puts the AARs' classes on the class paths, links the app's,
# Capacitor's and the AARs' resources with Debian's aapt into the resource apk Robolectric loads,
# and writes the library R classes with the same ids.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
cap=node_modules/@capacitor/android/capacitor/src/main
rm -rf $t/aar-res $t/assets $t/generated-sources/r
mkdir -p $t/classes $t/test-classes/com/android/tools $t/aar-res $t/assets $t/generated-sources/r

res=(-S src/main/res -S $cap/res)
pkgs=com.getcapacitor.android
unpack() {  # $1: folder of AARs, $2: class output
  for a in "$1"/*.aar; do
    [ -e "$a" ] || continue
    n=$(basename "$a" .aar)
    [ "$1" = $t/aar/test ] && [ -e $t/aar/main/$n.aar ] && continue
    unzip -q -o "$a" classes.jar 'libs/*.jar' res/\* AndroidManifest.xml -d $t/aar-res/$n 2>/dev/null || true
    for j in $t/aar-res/$n/classes.jar $t/aar-res/$n/libs/*.jar; do
      [ -f "$j" ] && unzip -q -o "$j" -d "$2" -x 'META-INF/*' 2>/dev/null || true
    done
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $t/aar-res/$n/AndroidManifest.xml | head -1)
    [ -n "$p" ] && pkgs="$pkgs:$p"
    if [ -d $t/aar-res/$n/res ]; then
      # aapt1 reads <item type="id" name="x"/>, not aapt2's <id name="x"/>.
      find $t/aar-res/$n/res -path '*/values*' -name '*.xml' \
        -exec sed -i 's/<id name=\("[^"]*"\)\s*\/>/<item type="id" name=\1\/>/g' {} +
      res+=(-S $t/aar-res/$n/res)
    fi
  done
}
unpack $t/aar/main $t/classes
unpack $t/aar/test $t/test-classes

# framework-res.apk is API 29; androidx.core uses android:attr/lStar (API 31) at its real id.
mkdir -p $t/lstar/res/values
echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>' > $t/lstar/AndroidManifest.xml
echo '<resources><attr name="lStar" format="float"/><public type="attr" name="lStar" id="0x01010647"/></resources>' \
  > $t/lstar/res/values/attrs.xml
aapt package -f -x -M $t/lstar/AndroidManifest.xml -S $t/lstar/res -F $t/lstar/lstar.apk

cp -r src/main/assets/. $cap/assets/. $t/assets/
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -I $t/lstar/lstar.apk -A $t/assets \
  -J $t/generated-sources/r --extra-packages "$pkgs" -F $t/resources.ap_ 2>&1 | { grep -v "^ResourceType W" || true; }
# The app's R.java is checked in with its ids; public.xml pins the same ids.
rm -f $t/generated-sources/r/com/torletra/maqamat/R.java

cat > $t/test-classes/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/$t/assets
android_resource_apk=$PWD/$t/resources.ap_
android_custom_package=com.torletra.maqamat
EOF
