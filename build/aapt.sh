#!/usr/bin/env bash
# Unpacks the AARs (the support library's classes join the app's own, as in an APK), then makes R for
# the app and for every library package whose AAR has resources, and the resource apk that
# Robolectric reads, with Debian's aapt; last, tells Robolectric where they are.
# Usage: aapt.sh <main AARs> <test AARs> <R source dir> <build dir>
set -euo pipefail
aars=$1 test_aars=$2 gen=$3 out=$4
main=$(cd "$(dirname "$0")/../src/main" && pwd)
unpack() { # <AAR folder> <classes folder>
    local aar dir
    [ -f "$2/.aars-unpacked" ] && return
    for aar in $(find "$1" -name '*.aar' | sort); do
        dir=${aar%.aar}
        [ -d "$dir" ] || python3 -m zipfile -e "$aar" "$dir"
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            if [ -f "$jar" ]; then python3 -m zipfile -e "$jar" "$2"; fi
        done
    done
    touch "$2/.aars-unpacked"
}
mkdir -p "$out/classes" "$out/test-classes/com/android/tools" "$gen"
unpack "$aars" "$out/classes"
[ -d "$test_aars" ] && unpack "$test_aars" "$out/test-classes"
args=() packages=()
for manifest in $(find "$aars" -name AndroidManifest.xml | sort); do
    dir=$(dirname "$manifest")
    if [ ! -d "$dir/res" ] || [ -z "$(ls -A "$dir/res")" ]; then continue; fi
    args+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$manifest" | head -n 1)")
done
assets=()
[ -d "$main/assets" ] && assets=(-A "$main/assets")
aapt package -f -m --auto-add-overlay -J "$gen" -M "$main/AndroidManifest.xml" -S "$main/res" "${args[@]}" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" "${assets[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -F "$out/resources.ap_"
cat > "$out/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$main/AndroidManifest.xml
android_resource_apk=$out/resources.ap_
android_custom_package=com.miritix.amakyedede
android_merged_assets=$main/assets
PROPS
