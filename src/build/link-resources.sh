#!/usr/bin/env bash
# Puts the AndroidX AARs on the class path and links the app's resources with Debian's aapt2:
# R.java for every package, target/app.ap_ and the config that tells Robolectric where they are.
set -euo pipefail
cd "$(dirname "$0")/../.."
t=$PWD/target
rm -rf "$t/aar" "$t/res-compiled"
mkdir -p "$t/aar" "$t/res-compiled" "$t/classes" "$t/test-classes/com/android/tools" "$t/generated-sources/r"
packages=()
overlays=()
for scope in main test; do
  out=$t/classes
  [ "$scope" = test ] && out=$t/test-classes
  for aar in "$t/aars/$scope"/*.aar; do
    [ -e "$aar" ] || continue
    name=$(basename "$aar" .aar)
    dir=$t/aar/$name
    [ -d "$dir" ] && continue    # a main AAR also listed among the test ones
    unzip -qo "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$out"
    [ "$scope" = main ] || continue
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
      aapt2 compile --dir "$dir/res" -o "$t/res-compiled/$name.zip"
      overlays+=(-R "$t/res-compiled/$name.zip")
    fi
  done
done
aapt2 compile --dir src/main/res -o "$t/res-compiled/app.zip"
overlays+=(-R "$t/res-compiled/app.zip")
# The tests' own styles go into the same table that Robolectric loads.
if [ -d src/test/res ]; then
  aapt2 compile --dir src/test/res -o "$t/res-compiled/test.zip"
  overlays+=(-R "$t/res-compiled/test.zip")
fi
aapt2 link -I "$t/android-link.jar" --manifest src/main/AndroidManifest.xml \
  -A src/main/assets --java "$t/generated-sources/r" --auto-add-overlay \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  "${overlays[@]}" -o "$t/app.ap_"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$t/app.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_custom_package=com.renmetra.svetdushi
PROPS
