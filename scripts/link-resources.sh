#!/usr/bin/env bash
# Maven's generate-sources step (see pom.xml): unpacks the AARs that Maven copied to target/aar,
# puts their classes on the class path (target/classes, or target/test-classes for test AARs),
# links the app's resources with theirs through Debian's aapt against the framework, writes R for
# the app and for each library package (and com.adsdemo), and packs resources and assets into
# target/resources.ap_, which Robolectric reads through com/android/tools/test_config.properties.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target U=target/aar-unpacked R=target/generated-sources/r
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf "$U" "$R"
mkdir -p "$U" "$R" "$T/classes" "$T/test-classes/com/android/tools"
res=() packages=(com.adsdemo)
for aar in "$T"/aar/*.aar; do
  name=$(basename "$aar" .aar) dir="$U/$(basename "$aar" .aar)"
  unzip -q -o "$aar" -d "$dir"
  case "$name" in monitor-*|espresso-*) out="$T/test-classes" ;; *) out="$T/classes" ;; esac
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qq -o "$jar" -d "$out" -x 'META-INF/*'
  done
  if [ -d "$dir/res" ]; then
    # aapt v1 rejects <id name=".."/> and a format on redefined android: attributes.
    find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i \
      -e 's/<id name=/<item type="id" name=/g' \
      -e 's/<attr format="[^"]*" name="android:/<attr name="android:/g' {} +
    res+=(-S "$dir/res")
  fi
  if [ -s "$dir/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -A src/main/assets -I "$FRAMEWORK" -J "$R" -F "$T/resources.ap_" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")"
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\n' \
  "$PWD/src/main/AndroidManifest.xml" "$PWD/$T/resources.ap_" \
  > "$T/test-classes/com/android/tools/test_config.properties"
