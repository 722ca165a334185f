#!/bin/bash
# Android part of the build (run by Maven in generate-sources): puts each AAR's classes on the
# class path, makes R and the resources package with Debian's aapt, and points Robolectric at them.
set -e
cd "$(dirname "$0")/target"
rm -rf aar-unpacked && mkdir -p aar-unpacked classes generated-sources/r test-classes/com/android/tools
for aar in aars/*.aar; do
    dir=aar-unpacked/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$dir"
    [ ! -f "$dir/classes.jar" ] || unzip -qo "$dir/classes.jar" -d classes
done
overlays=()
for res in aar-unpacked/play-services-base-*/res aar-unpacked/play-services-basement-*/res; do
    overlays+=(-S "$res")
done
aapt package -f -m --auto-add-overlay \
    --extra-packages com.google.android.gms.base:com.google.android.gms.common \
    -M ../src/main/AndroidManifest.xml -S ../src/main/res "${overlays[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J generated-sources/r -F resources.ap_
cat > test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/../src/main/AndroidManifest.xml
android_resource_apk=$PWD/resources.ap_
android_custom_package=com.zaldalor.shipping.timeAndLocation
PROPS
