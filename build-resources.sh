#!/bin/sh
# Run by Maven in generate-sources: unpacks the AARs that copy-dependencies put in target/aars,
# puts their classes on the class path (test-only AARs in target/test-libs, which surefire adds) and runs Debian's
# aapt over the app's res/ and every AAR's res/, which writes R and the resource package.
set -e
cd "$(dirname "$0")"
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
if ! command -v aapt >/dev/null 2>&1 || [ ! -f "$FRAMEWORK" ]; then
    apt-get update && apt-get install -y aapt android-framework-res
fi

mkdir -p target/classes target/test-libs target/generated-sources/r
RES_ARGS=""
PACKAGES=""
for aar in target/aars/*.aar; do
    dir="${aar%.aar}"
    rm -rf "$dir" && mkdir -p "$dir"
    (cd "$dir" && jar xf "../$(basename "$aar")")
    case "$(basename "$aar")" in
        androidx.test*) out=target/test-libs ;;
        *) out=target/classes ;;
    esac
    for j in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$j" ] && (cd "$out" && jar xf "$OLDPWD/$j")
    done
    rm -rf "$out/META-INF"
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        RES_ARGS="$RES_ARGS -S $dir/res"
        pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
        PACKAGES="${PACKAGES:+$PACKAGES:}$pkg"
    fi
done

aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $RES_ARGS \
    -I "$FRAMEWORK" -J target/generated-sources/r -F target/resources.ap_ --extra-packages "$PACKAGES"
