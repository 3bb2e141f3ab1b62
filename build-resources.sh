#!/bin/bash
# Run by Maven (exec-maven-plugin, generate-sources) after the AARs are copied to target/aars.
# Unpacks each AAR, puts the classes of the app's AARs into target/classes and those of the test
# AARs into target/aar-classes/test, and has Debian's aapt make R for the app and for every
# library package, and target/resources.ap_ for Robolectric.
set -euo pipefail
cd "$(dirname "$0")"
framework_res="$1"
target=target
res_args=()
packages=()
for scope in main test; do
    classes="$target/aar-classes/$scope"
    [ "$scope" = main ] && classes="$target/classes"
    mkdir -p "$classes"
    for aar in "$target/aars/$scope"/*.aar; do
        [ -e "$aar" ] || continue
        dir="$target/aar/$(basename "$aar" .aar)"
        rm -rf "$dir" && mkdir -p "$dir"
        unzip -q -o "$aar" -d "$dir"
        [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$classes"
        [ "$scope" = main ] || continue
        [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
        if [ -s "$dir/R.txt" ]; then
            packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
        fi
    done
done
mkdir -p "$target/generated-sources/r"
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
    -J "$target/generated-sources/r" \
    -M src/main/AndroidManifest.xml \
    -S src/main/res "${res_args[@]}" \
    --extra-packages "$extra" \
    -I "$framework_res" \
    -F "$target/resources.ap_"
