#!/usr/bin/env bash
# Build step (called by pom.xml): puts each AAR's classes on the class path (test-only AARs on the
# test class path) and compiles the app's resources with those of the AARs through Debian's aapt,
# making R and the .ap_ that Robolectric reads (binary resource mode).
set -euo pipefail
aars=$1 target=$2
root=$(cd "$(dirname "$0")" && pwd)
mkdir -p "$target/classes" "$target/generated-sources/r" "$target/test-classes/com/android/tools"
res=(-S "$root/src/main/res") pkgs=()
for aar in "$aars"/*.aar; do
    dir=${aar%.aar}/
    [ -d "$dir" ] || unzip -qo "$aar" -d "$dir"
    for jar in "$dir"classes.jar "$dir"libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$target/classes"
    done
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        res+=(-S "$dir/res")
        pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
done
for aar in "$aars"-test/*.aar; do
    if [ ! -f "$aars/${aar##*/}" ]; then
        unzip -qo "$aar" classes.jar -d "${aar%.aar}"
        unzip -qo "${aar%.aar}/classes.jar" -d "$target/test-classes"
    fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors -M "$root/src/main/AndroidManifest.xml" \
    -I /usr/share/android-framework-res/framework-res.apk -A "$root/src/main/assets" "${res[@]}" \
    --extra-packages "$extra" -J "$target/generated-sources/r" -F "$target/resources.ap_"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_merged_assets=$root/src/main/assets
android_custom_package=com.app.toptrack
PROPS
