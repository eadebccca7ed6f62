#!/bin/bash
# Android side of the Maven build (called by maven-antrun-plugin in generate-sources):
# unpacks the AARs onto the class paths, makes the word lists, runs Debian's aapt (R + resources.ap_)
# and writes Robolectric's test_config.properties.
# Args: <build dir> <main AARs, path-separated> <test-only AARs, path-separated> <app package>
set -euo pipefail
B=$1; MAIN_AARS=$2; TEST_AARS=$3; PKG=$4
ROOT=$(cd "$(dirname "$0")/.." && pwd)
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk

# chrony: the tests' local NTP server
if ! command -v aapt >/dev/null || ! command -v unzip >/dev/null || [ ! -f $FRAMEWORK ] || [ ! -x /usr/sbin/chronyd ]; then
  apt-get update -qq && apt-get install -y -qq aapt android-framework-res unzip chrony >/dev/null
fi

mkdir -p "$B/classes" "$B/test-classes/com/android/tools" "$B/generated-sources/r"
LIST="$MAIN_AARS|$TEST_AARS"
if [ "$(cat "$B/aars/list" 2>/dev/null)" != "$LIST" ]; then
  rm -rf "$B/aars"
  unpack() { # <aar list> <kind> <classes dir>
    local IFS=:
    for aar in $1; do
      [ -n "$aar" ] || continue
      d="$B/aars/$2/$(basename "$aar" .aar)"
      mkdir -p "$d" && unzip -q -o "$aar" -d "$d"
      for jar in "$d/classes.jar" "$d"/libs/*.jar; do
        if [ -f "$jar" ]; then unzip -q -o "$jar" -x 'META-INF/*' -d "$3" || [ $? -eq 11 ]; fi
      done
    done
  }
  unpack "$MAIN_AARS" main "$B/classes"
  unpack "$TEST_AARS" test "$B/test-classes"
  echo "$LIST" > "$B/aars/list"
fi

# assets: the project's own and the word lists made at build time
rm -rf "$B/merged-assets" && mkdir -p "$B/merged-assets" "$B/generated-assets"
if [ -f "$ROOT/.ci/wordlists.sh" ]; then bash "$ROOT/.ci/wordlists.sh" "$B/generated-assets"; fi
[ -d "$ROOT/src/main/assets" ] && cp -r "$ROOT/src/main/assets/." "$B/merged-assets/"
cp -r "$B/generated-assets/." "$B/merged-assets/"

RES=(-S "$ROOT/src/main/res")
EXTRA=""
for d in "$B"/aars/main/*/; do
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    RES+=(-S "$d/res")
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    EXTRA="$EXTRA${EXTRA:+:}$p"
  fi
done

rm -rf "$B/generated-sources/r" && mkdir -p "$B/generated-sources/r"
aapt package -f -m --auto-add-overlay --custom-package "$PKG" --extra-packages "$EXTRA" \
  -M "$ROOT/src/main/AndroidManifest.xml" "${RES[@]}" -A "$B/merged-assets" -I $FRAMEWORK \
  -J "$B/generated-sources/r" -F "$B/resources.ap_"

cat > "$B/test-classes/com/android/tools/test_config.properties" <<CONF
android_merged_manifest=$ROOT/src/main/AndroidManifest.xml
android_resource_apk=$B/resources.ap_
android_custom_package=$PKG
CONF
