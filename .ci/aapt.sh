#!/usr/bin/env bash
# Build step run by Maven (generate-sources): puts the unpacked AARs' classes on the class path
# (target/classes), compiles the app's and the libraries' resources with Debian's aapt into one
# resource apk, generates the libraries' R classes from that table, and tells Robolectric where
# the apk, manifest and assets are.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
rm -rf "$T/r" "$T/generated-sources/r"
mkdir -p "$T/classes" "$T/r"
res=(-S src/main/res)
pkgs=()
for file in "$T"/aars/*.aar; do
  aar="$T/aar/$(basename "$file" .aar)"
  if [ ! -d "$aar" ]; then
    mkdir -p "$aar"; unzip -qo "$file" -d "$aar"
    # Debian's framework-res is API 29: resources only for API 30 and later name attributes it lacks.
    rm -rf "$aar"/res/*-v3[0-9]
    # aapt (v1) knows neither <id> tags nor a format given again on a framework attribute;
    # android:lStar (API 31) stands as an attribute of the app's own, so that its index field stays.
    [ -d "$aar/res" ] && find "$aar/res" -path '*/values*' -name '*.xml' -exec sed -i \
      -e 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' \
      -e 's|<attr format="[^"]*" name="android:|<attr name="android:|g' \
      -e 's|<attr name="android:lStar"/>|<attr format="float" name="android_lStar"/>|g' {} +
    # nor a layout naming an id before the view that declares it.
    [ -d "$aar/res" ] && find "$aar/res" -path '*/layout*' -name '*.xml' -exec sed -i 's|"@id/|"@+id/|g' {} +
  fi
  [ -f "$aar/classes.jar" ] && unzip -qo "$aar/classes.jar" -d "$T/classes"
  for jar in "$aar"/libs/*.jar; do [ -f "$jar" ] && unzip -qo "$jar" -d "$T/classes"; done
  [ -d "$aar/res" ] && [ -n "$(ls -A "$aar/res")" ] && res+=(-S "$aar/res")
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -1)
  [ -n "$pkg" ] && [ -s "$aar/R.txt" ] && pkgs+=("$pkg")
done
aapt package -f --auto-add-overlay --no-version-vectors --non-constant-id \
  -M src/main/AndroidManifest.xml "${res[@]}" -A src/main/assets -I "$FRAMEWORK" \
  -F "$T/resources.ap_" -J "$T/r"
# The app's own R.java (src/main/java) holds its ids, and public.xml makes the table match it; the
# generated one serves, under each library's package, as that library's R.
for pkg in "${pkgs[@]}"; do
  mkdir -p "$T/generated-sources/r/${pkg//.//}"
  sed "s/^package .*;/package $pkg;/" "$(find "$T/r" -name R.java | head -1)" > "$T/generated-sources/r/${pkg//.//}/R.java"
done
mkdir -p "$T/classes/com/android/tools"
cat > "$T/classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=ru.torvalix.torvalix
PROPS
