#!/usr/bin/env bash
# Android steps that Maven has no plugin for: unpacks the aar libraries that copy-dependencies put
# in target/aar, fetches the splash screen plugin's source, and runs Debian's aapt to make R and
# the resources file that Robolectric reads.
set -euo pipefail
cd "$(dirname "$0")/.."
target=$PWD/target
mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r"

res_dirs=()
packages=()
for aar in "$target"/aar/*.aar; do
    dir=${aar%.aar}
    if [ ! -d "$dir" ]; then
        unzip -q -o "$aar" -d "$dir"
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            [ -f "$jar" ] && unzip -q -o "$jar" -d "$target/classes"
        done
    fi
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    # The support library's resources clash with androidx's, which define the same names.
    case "$(basename "$aar")" in
        appcompat-v7-*|support-*|animated-vector-drawable-*) ;;
        *) [ -d "$dir/res" ] && res_dirs+=(-S "$dir/res") ;;
    esac
done

splash=$target/splashscreen
if [ ! -d "$splash/package" ]; then
    mkdir -p "$splash"
    (cd "$splash" && npm pack --silent cordova-plugin-splashscreen@6.0.2 >/dev/null && tar xzf ./*.tgz)
fi

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml -S src/main/res "${res_dirs[@]}" -A src/main/assets \
    -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$extra" \
    -J "$target/generated-sources/r" -F "$target/resources.ap_"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.ixlazo.app
PROPS
