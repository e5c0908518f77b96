#!/bin/bash
# Build step run by Maven (generate-sources): unpacks the AARs that maven-dependency-plugin copied,
# puts their classes on the class paths, and links the app's and the libraries' resources with
# Debian's aapt into R classes and the resource APK that Robolectric reads.
set -e
cd "$(dirname "$0")"
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p $T/aar/x $T/classes $T/test-classes/com/android/tools $T/generated-sources/r

res=() packages=()
for aar in $T/aar/main/*.aar $T/aar/test/*.aar; do
    name=$(basename "$aar" .aar)
    case $aar in */test/*) [ -f $T/aar/main/$name.aar ] && continue; out=$T/test-classes;; *) out=$T/classes;; esac
    dir=$T/aar/x/$name
    if [ ! -d "$dir" ]; then
        unzip -qo "$aar" -d "$dir"
        [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d $out
    fi
    [ "$out" = $T/classes ] || continue
    [ -d "$dir/res" ] && res+=(-S "$dir/res")
    if [ -s "$dir/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
done

if [ -z "$(find src/main/res src/main/AndroidManifest.xml -newer $T/resources.ap_ 2>/dev/null)" ] && [ -f $T/resources.ap_ ]; then
    echo "aapt: resources up to date"
else
    extra=$(IFS=:; echo "${packages[*]}")
    aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
        -I $FRAMEWORK -J $T/generated-sources/r --extra-packages "$extra" -F $T/resources.ap_
fi

cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.obdenex.imagekitchenforandroid
PROPS
