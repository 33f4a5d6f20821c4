#!/usr/bin/env bash
# Run by Maven in generate-sources, after the AARs are copied to target/aar/{main,test}:
# unpacks each AAR's classes.jar onto the class path (test-only ones into target/test-classes),
# makes R with Debian's aapt from this library's manifest and res/ plus every AAR's res/, compiles
# R into target/classes, and writes the resources apk and test_config.properties for Robolectric.
set -euo pipefail
cd "$(dirname "$0")"
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p $T/classes $T/test-classes/com/android/tools $T/generated-sources/r $T/aar/res

res_args=()
packages=()
for aar in $T/aar/test/*.aar; do
    name=$(basename "$aar" .aar)
    out=$T/test-classes
    [ -f "$T/aar/main/$name.aar" ] && out=$T/classes
    work=$T/aar/res/$name
    rm -rf "$work" && mkdir -p "$work"
    unzip -q -o "$aar" -d "$work"
    [ -f "$work/classes.jar" ] && unzip -q -o "$work/classes.jar" -d "$out"
    [ "$out" = "$T/classes" ] || continue
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$work/AndroidManifest.xml" | head -1)")
    if [ -d "$work/res" ]; then
        # Debian's aapt reads no <id name="x"/> in values, and its framework-res lacks android:lStar.
        find "$work/res" -name '*.xml' -path '*values*' -exec sed -i \
            -e 's|<id name="\([^"]*\)"\s*/>|<item name="\1" type="id"/>|g' -e '/android:lStar/d' {} +
        res_args+=(-S "$work/res")
    fi
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
    -I "$FRAMEWORK" -J $T/generated-sources/r --extra-packages "$extra" \
    -F $T/resources.apk
javac -nowarn -d $T/classes $(find $T/generated-sources/r -name '*.java')

cat > $T/test-classes/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.apk
android_custom_package=ru.ok.tracer.extras.sample
EOF
