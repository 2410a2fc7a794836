#!/bin/bash
# Run by Maven in generate-sources: unpacks the AARs that maven-dependency-plugin copied into
# target/aars (the app's) and target/test-aars (Robolectric's), puts their classes into
# target/classes or target/test-classes, and runs Debian's aapt over the app's res and every
# AAR's res. It writes R for the app and each library package, target/resources.ap_, and the
# test_config.properties through which Robolectric finds them.
set -e
cd "$(dirname "$0")/.."
T=target
res=(-S src/main/res)
pkgs=()
for kind in aars test-aars; do
    dest=$T/classes
    [ $kind = test-aars ] && dest=$T/test-classes
    mkdir -p $dest
    for aar in $T/$kind/*.aar; do
        [ -e "$aar" ] || continue
        dir=$T/unpacked/$kind/$(basename "$aar" .aar)
        rm -rf "$dir" && mkdir -p "$dir"
        unzip -q -o "$aar" -d "$dir"
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            [ -e "$jar" ] && unzip -q -o "$jar" -d $dest
        done
        if [ $kind = aars ]; then
            [ -d "$dir/res" ] && res+=(-S "$dir/res")
            pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
        fi
    done
done
mkdir -p $T/generated-sources/r $T/test-classes/com/android/tools
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" \
    ${extra:+--extra-packages "$extra"} -J $T/generated-sources/r -F $T/resources.ap_
cat > $T/test-classes/com/android/tools/test_config.properties <<EOF
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.lansarex.chongwu
EOF
