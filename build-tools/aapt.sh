#!/bin/bash
# Compiles the app's resources with those of every unpacked AAR (Debian's aapt), generates R for the app and for each
# library package, puts each AAR's classes on the class path and writes the config Robolectric reads.
set -euo pipefail
base="$1"
t="${2:-$base/target}"
mkdir -p "$t/generated-sources/r" "$t/classes" "$t/test-classes/com/android/tools"
for kind in aars test-aars; do
  for a in "$t/$kind"/*.aar; do
    [ -f "$a" ] || continue
    d="${a%.aar}"
    [ -d "$d" ] && [ "$d" -nt "$a" ] || { rm -rf "$d"; mkdir -p "$d"; (cd "$d" && unzip -qo "$a"); }
  done
done
res=(-S "$base/src/main/res")
pkgs=()
for a in "$t"/aars/*.aar; do
  d="${a%.aar}"
  [ -f "$d/classes.jar" ] && (cd "$t/classes" && unzip -qo "$d/classes.jar" -x 'META-INF/*' || [ $? -eq 11 ])
  for j in "$d"/libs/*.jar; do [ -f "$j" ] && (cd "$t/classes" && unzip -qo "$j" -x 'META-INF/*' || [ $? -eq 11 ]); done
  [ -d "$d/res" ] && res+=(-S "$d/res")
  if [ -f "$d/AndroidManifest.xml" ]; then
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    [ -n "$p" ] && pkgs+=("$p")
  fi
done
# An apklib (Android library of sources and res): its res and package join the app's, its sources are compiled with
# it; the jars it bundles (an old support-v4) are left out.
mkdir -p "$t/generated-sources/apklib"
for a in "$t"/aars/*.apklib; do
  [ -f "$a" ] || continue
  d="${a%.apklib}"
  [ -d "$d" ] && [ "$d" -nt "$a" ] || { rm -rf "$d"; mkdir -p "$d"; (cd "$d" && unzip -qo "$a"); }
  cp -rp "$d/src/." "$t/generated-sources/apklib/"
  # ViewPagerIndicator 2.4.1 hides LinearLayout's protected hasDividerBeforeChildAt (API 11+) behind a private one;
  # javac refuses that against today's android.jar, so it is widened as the library's later sources do.
  f="$t/generated-sources/apklib/com/viewpagerindicator/IcsLinearLayout.java"
  [ -f "$f" ] && sed -i 's/private boolean hasDividerBeforeChildAt/protected boolean hasDividerBeforeChildAt/' "$f"
  res+=(-S "$d/res")
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
for a in "$t"/test-aars/*.aar; do
  d="${a%.aar}"
  [ -f "$d/classes.jar" ] && (cd "$t/test-classes" && unzip -qo "$d/classes.jar" -x 'META-INF/*' || [ $? -eq 11 ])
done
extra=()
[ ${#pkgs[@]} -gt 0 ] && extra=(--extra-packages "$(IFS=:; echo "${pkgs[*]}")")
mkdir -p "$base/src/main/assets"
aapt package -f -m --auto-add-overlay --no-version-vectors -M "$base/src/main/AndroidManifest.xml" "${res[@]}" \
  -A "$base/src/main/assets" -I /usr/share/android-framework-res/framework-res.apk \
  -J "$t/generated-sources/r" -F "$t/resources.ap_" "${extra[@]}"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_merged_assets=$base/src/main/assets
android_custom_package=com.alrero.unltd.mk.projectmarko
PROPS
