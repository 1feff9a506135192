#!/bin/bash
# Build step before Maven: unpack every AAR that Maven resolves, merge their classes into build/aar-classes.jar,
# make R and build/resources.ap_ with Debian's aapt (app and AAR res/, assets), and write the
# com/android/tools/test_config.properties that Robolectric reads.
set -euo pipefail
cd "$(dirname "$0")"; B=$PWD/build
FW=/usr/share/android-framework-res/framework-res.apk
rm -rf $B; mkdir -p $B/aar $B/x $B/cls $B/gen $B/test-config/com/android/tools
mvn -q -B dependency:copy-dependencies -DincludeTypes=aar -DoutputDirectory=$B/aar
RES=(); PKGS=(com.alvenor.utils)
for f in $B/aar/*.aar; do
  d=$B/x/$(basename $f .aar); mkdir -p $d; (cd $d && unzip -q -o $f)
  for j in $d/classes.jar $d/libs/*.jar; do [ -f "$j" ] && (cd $B/cls && unzip -qq -o $j -x 'META-INF/*' || true); done
  [ -d $d/res ] && RES+=(-S $d/res)
  PKGS+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -1))
done
(cd $B/cls && jar cf $B/aar-classes.jar .)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${RES[@]}" -A src/main/assets \
  -I $FW -J $B/gen --extra-packages $(printf '%s\n' "${PKGS[@]}" | sort -u | paste -sd: -) -F $B/resources.ap_
cat > $B/test-config/com/android/tools/test_config.properties <<P
android_resource_apk=$B/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_custom_package=com.alvenor.authenticator
P
