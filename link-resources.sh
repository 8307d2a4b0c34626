#!/usr/bin/env bash
# Unpacks the AARs that the build copied to target/aar, puts their classes on the class path and
# links the app's resources with theirs by Debian's aapt: R sources for the compile, a resource apk
# and the test_config.properties through which Robolectric finds the manifest and that apk.
set -euo pipefail
cd target
res=() packages=()
for aar in aar/*.aar; do
    dir=${aar%.aar}
    rm -rf "$dir" && unzip -qo "$aar" -d "$dir"
    if [ -f "$dir/classes.jar" ]; then unzip -qo "$dir/classes.jar" -d classes; fi
    if [ -d "$dir/res" ]; then res+=(-S "$dir/res"); fi
    if [ -s "$dir/R.txt" ]; then packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")"); fi
done
mkdir -p generated-sources/r test-classes/com/android/tools
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res "${res[@]}" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" -I /usr/share/android-framework-res/framework-res.apk \
    -J generated-sources/r -F resources.ap_
printf '%s\n' "android_merged_manifest=$(cd .. && pwd)/src/main/AndroidManifest.xml" \
    "android_resource_apk=$(pwd)/resources.ap_" "android_custom_package=com.selleno.cheralavivel.arduinobluetooth" \
    > test-classes/com/android/tools/test_config.properties
