#!/bin/bash
# The resource step of pom.xml: unpacks the AARs that maven-dependency-plugin copied to target/aar,
# puts their classes in target/classes, and has Debian's aapt make R for this app and for each
# AAR's package, and target/resources.ap_, which Robolectric reads (src/test/resources).
set -e
cd "$(dirname "$0")"
out=target/aar-unpacked
rm -rf $out
mkdir -p $out target/classes target/generated-sources/r target/assets
res=()
packages=()
for aar in target/aar/*.aar; do
    dir=$out/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$dir"
    if [ -f "$dir/classes.jar" ]; then
        unzip -qo "$dir/classes.jar" -d target/classes
    fi
    if [ -d "$dir/res" ]; then
        # Debian's aapt refuses <id name="x"/> in values.xml; this form means the same.
        find "$dir/res" -name '*.xml' -path '*values*' \
            -exec sed -i 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' {} +
        res+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -J target/generated-sources/r \
    -F target/resources.ap_ --extra-packages "$(IFS=:; echo "${packages[*]}")"
