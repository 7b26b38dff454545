#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the classes of each AAR that
# copy-dependencies put in target/aars into target/classes, then lets Debian's aapt make R and
# target/resources.ap_ from src/main/res and the AARs' resources.
set -euo pipefail
cd "$(dirname "$0")/.."
work=target/aars-unpacked
rm -rf "$work" target/generated-sources/r
mkdir -p "$work" target/classes target/generated-sources/r
res_args=()
packages=()
for aar in target/aars/*.aar; do
    if [ ! -f "$aar" ]; then continue; fi
    dir="$work/$(basename "$aar" .aar)"
    unzip -q -o "$aar" -d "$dir"
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
        if [ -f "$jar" ]; then unzip -q -o "$jar" -d target/classes; fi
    done
    if [ -d "$dir/res" ]; then
        res_args+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk --auto-add-overlay \
    --extra-packages "$extra" -J target/generated-sources/r -F target/resources.ap_
