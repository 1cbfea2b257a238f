#!/bin/sh
# Unpacks each AAR that Maven copied to target/aar, puts its classes into target/classes (so they
# are on the compile and test class paths), and makes R for the app and the AARs with aapt.
set -e
cd "$(dirname "$0")/.."
out=$(pwd)/target
mkdir -p "$out/classes" "$out/generated-sources/r"
res=""
packages=""
for aar in "$out"/aar/*.aar; do
    dir="${aar%.aar}"
    rm -rf "$dir" && mkdir -p "$dir"
    (cd "$dir" && jar xf "$aar")
    if [ -f "$dir/classes.jar" ]; then (cd "$out/classes" && jar xf "$dir/classes.jar"); fi
    if [ -d "$dir/res" ]; then res="$res -S $dir/res"; fi
    package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    packages="$packages${packages:+:}$package"
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $res \
    -I /usr/share/android-framework-res/framework-res.apk -J "$out/generated-sources/r" \
    --extra-packages "$packages" -F "$out/resources.ap_"
