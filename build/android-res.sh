#!/bin/bash
# Unpacks the support-library AARs, runs aapt (R for com.selnevex and com.zentalia.lpvr, resources apk)
# and writes Robolectric's test_config.properties.
set -euo pipefail
B=$(cd "$(dirname "$0")/.." && pwd); T=$B/target
APP_PACKAGE=com.selnevex
EXTRA_PACKAGES=com.zentalia.lpvr            # not com.zentalia.mqtt: its R is hand-written
FRAMEWORK=${AAPT_FRAMEWORK:-/usr/share/android-framework-res/framework-res.apk}
S=(-S "$B/src/main/res"); P=($EXTRA_PACKAGES)
mkdir -p "$T/classes" "$T/test-classes"
for aar in "$T"/aar/*.aar; do
  [ -e "$aar" ] || continue
  d=${aar%.aar}
  if [ ! "$d/.unpacked" -nt "$aar" ]; then
    rm -rf "$d"; mkdir -p "$d"; (cd "$d" && jar xf "$aar")
    case ${d##*/} in androidx.test.*) out=$T/test-classes;; *) out=$T/classes;; esac
    for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && (cd "$out" && jar xf "$j"); done
    touch "$d/.unpacked"
  fi
  if [ -d "$d/res" ] && [ -s "$d/R.txt" ]; then
    S+=(-S "$d/res")
    P+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1))
  fi
done
rm -rf "$T/generated-sources/r"; mkdir -p "$T/generated-sources/r"
aapt package -f -m --auto-add-overlay \
  -M "$B/src/main/AndroidManifest.xml" "${S[@]}" -A "$B/src/main/assets" -I "$FRAMEWORK" \
  --custom-package "$APP_PACKAGE" --extra-packages "$(IFS=:; echo "${P[*]}")" \
  -J "$T/generated-sources/r" -F "$T/resources.ap_"
mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOP
android_merged_manifest=$B/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=$APP_PACKAGE
EOP
