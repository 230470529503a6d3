#!/bin/bash
# Usage: android-res.sh <basedir>   (run by exec-maven-plugin in generate-sources)
# Input:  target/aar-files/main/*.aar (provided AARs), target/aar-files/test/*.aar (Robolectric's own AARs)
# Output: AAR classes in target/classes (main) / target/test-classes (test), the merged manifest,
#         R.java for the app, the SDK and every library package in target/generated-sources/r,
#         the binary resource APK target/android/resources.ap_ and Robolectric's test_config.properties.
set -euo pipefail
B="$1"; T="$B/target"; A="$T/aars"
FW=${ANDROID_JAR:-/usr/share/android-framework-res/framework-res.apk}
rm -rf "$A"; mkdir -p "$A" "$T/classes" "$T/test-classes" "$T/generated-sources/r" "$T/android" \
  "$T/generated-test-resources/com/android/tools"
SARGS=(); PKGS=(com.torrono.sdk com.zalmeto.endlesstemplerun.aha); MANIFESTS=()
for scope in main test; do
  dest="$T/classes"; [ $scope = test ] && dest="$T/test-classes"
  for f in "$T/aar-files/$scope"/*.aar; do
    [ -e "$f" ] || continue
    d="$A/$scope/$(basename "$f" .aar)"; mkdir -p "$d"
    (cd "$d" && unzip -q -o "$f")
    [ -f "$d/classes.jar" ] && (cd "$dest" && unzip -q -o "$d/classes.jar" -x 'META-INF/*' 2>/dev/null || true)
    [ $scope = main ] || continue
    [ -d "$d/res" ] && SARGS+=(-S "$d/res")
    [ -f "$d/AndroidManifest.xml" ] && MANIFESTS+=("$d/AndroidManifest.xml")
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    [ -n "$p" ] && PKGS+=("$p")
  done
done
M="$T/android/AndroidManifest.xml"
python3 "$B/src/build/merge-manifest.py" "$B/src/main/AndroidManifest.xml" "$M" "${MANIFESTS[@]}"
EXTRA=$(IFS=:; echo "${PKGS[*]}")
aapt package -f -m --auto-add-overlay \
  -M "$M" -S "$B/src/main/res" "${SARGS[@]}" \
  -I "$FW" --extra-packages "$EXTRA" \
  -J "$T/generated-sources/r" -F "$T/android/resources.ap_"
APP=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$M" | head -1)
cat > "$T/generated-test-resources/com/android/tools/test_config.properties" <<P
android_merged_manifest=$M
android_resource_apk=$T/android/resources.ap_
android_custom_package=$APP
P
