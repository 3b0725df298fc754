#!/usr/bin/env bash
# Run by the Maven build (generate-sources), after the AARs are copied into target/aar.
# Puts each AAR's classes on the class path (target/classes), links the app's resources with the
# libraries' through Debian's aapt into target/resources.ap_ (R of the library packages in
# target/generated-sources/r; the app's own R.java is committed), and tells Robolectric where that
# apk and the manifest are.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
res=(-S src/main/res)
pkgs=()
mkdir -p $t/classes $t/generated-sources/r $t/test-classes/com/android/tools
for aar in $t/aar/*.aar; do
  d=${aar%.aar}
  rm -rf "$d" && unzip -qo "$aar" -d "$d"
  if [ -f "$d/classes.jar" ]; then unzip -qo "$d/classes.jar" -d $t/classes; fi
  # support-compat's resources clash with androidx.core's in aapt 1; NotificationCompat needs none.
  if [ -n "$(ls -A "$d/res" 2>/dev/null)" ] && [[ $aar != */support-compat-* ]]; then
    res+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
  fi
done
# The test class path's own AARs (Robolectric's androidx.test) go to target/aar-test/classes,
# which surefire adds: in the test classes, its class scan would load them all.
for aar in $t/aar-test/*.aar; do
  if [ ! -f "$t/aar/${aar##*/}" ]; then
    unzip -qo "$aar" classes.jar -d "${aar%.aar}" && unzip -qo "${aar%.aar}/classes.jar" -d $t/aar-test/classes
  fi
done
extra=$(IFS=:; echo "${pkgs[*]:1}")
aapt package -f -m -J $t/generated-sources/r --custom-package "${pkgs[0]}" --extra-packages "$extra" \
  --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk -F $t/resources.ap_
# aapt writes no directory entries, and Robolectric lists an apk's folders only from those.
(cd src/main && jar uf0M "../../$t/resources.ap_" assets)
cat > $t/test-classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$PWD/$t/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
PROPS
