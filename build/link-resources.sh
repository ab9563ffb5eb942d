#!/usr/bin/env bash
# Unpacks the androidx/Glide AARs that Maven copied to target/aar (classes into target/classes),
# then links src/main/res with the AARs' resources through Debian's aapt2 into R classes and
# target/resources.ap_, and tells Robolectric where they are (test_config.properties).
set -euo pipefail
FRAMEWORK=${1:-/usr/share/android-framework-res/framework-res.apk}
AAPT2=${AAPT2:-/usr/lib/android-sdk/build-tools/debian/aapt2}
T=target
mkdir -p $T/classes $T/flat $T/generated-sources/r $T/test-classes/com/android/tools
overlays=(); packages=()
for aar in $T/aar/*.aar; do
  name=$(basename "$aar" .aar); dir=$T/aar/$name
  rm -rf "$dir"; mkdir -p "$dir"; unzip -qo "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d $T/classes -x 'META-INF/*'
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    "$AAPT2" compile --dir "$dir/res" -o $T/flat/$name.zip
    overlays+=(-R $T/flat/$name.zip)
    packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
  fi
done
"$AAPT2" compile --dir src/main/res -o $T/flat/app.zip
args=()
[ -d src/main/assets ] && args+=(-A src/main/assets)
[ -f build/stable-ids.txt ] && args+=(--stable-ids build/stable-ids.txt)
rm -rf $T/generated-sources/r/*
"$AAPT2" link -o $T/resources.ap_ -I "$FRAMEWORK" --manifest src/main/AndroidManifest.xml \
  --auto-add-overlay "${overlays[@]}" -R $T/flat/app.zip "${args[@]}" \
  --java $T/generated-sources/r --extra-packages "$(IFS=:; echo "${packages[*]}")"
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$PWD/$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.lornevan.projector_source
PROPS
