#!/usr/bin/env bash
# Unpacks each AAR that Maven copied to target/aar (its classes go to target/classes, so they are
# on the compile and test class paths), packages the app's res/ with every AAR's res/ into
# target/resources.ap_ (the file Robolectric reads), writes R for the app and each library
# package, and the test_config.properties the Robolectric runner finds on the test class path.
set -euo pipefail
target=$1
base=$(pwd)
gen="$target/generated-sources/r"
mkdir -p "$gen" "$target/classes" "$target/test-config/com/android/tools" "$target/assets"
res_args=(-S src/main/res)
packages=()
for aar in "$target"/aar/*.aar; do
    dir="${aar%.aar}"
    if [ ! -d "$dir" ]; then
        mkdir -p "$dir"
        (cd "$dir" && jar xf "$aar" AndroidManifest.xml classes.jar res)
        [ -f "$dir/classes.jar" ] && (cd "$target/classes" && jar xf "$dir/classes.jar")
    fi
    # androidx res (dfu's core, the test monitor) clashes with the support library's same attrs.
    case "$(basename "$dir")" in
        androidx.*|android.arch.*) ;;
        *) [ -d "$dir/res" ] && res_args+=(-S "$dir/res") ;;
    esac
    [ -f "$dir/AndroidManifest.xml" ] || continue
    pkg=$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
    [ -n "$pkg" ] && packages+=("$pkg")
done
extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml "${res_args[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$gen" -F "$target/resources.ap_" --extra-packages "$extra"
cat > "$target/test-config/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_assets=$target/assets
android_custom_package=com.ralretec.app.android
PROPS
