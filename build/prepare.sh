#!/bin/bash
# Runs at generate-sources (pom.xml): the compilers' source tree, the AARs' classes, and R through Debian's aapt.
# $1: the pom's build.excludes (paths relative to src/main/java, one a line).
set -e
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk

# 1. Sources: src/main/java and stubs/src, less the excluded files.
rm -rf $T/src-main && mkdir -p $T/src-main $T/classes $T/test-classes
cp -r src/main/java/. $T/src-main/
[ -d stubs/src ] && cp -r stubs/src/. $T/src-main/
while read -r f; do
    f="${f//[[:space:]]/}"
    [ -n "$f" ] && rm -f "$T/src-main/$f"
done <<< "$1"
# A file named A.2.java is a piece of class A: it is not compiled.
find $T/src-main -name '*.[0-9].java' -delete

# 2. AARs: classes into the class path, res and package names for aapt.
rm -rf $T/aar-unpacked && mkdir -p $T/aar-unpacked
unpack() {  # aar, classes dir
    local d=$T/aar-unpacked/$(basename "$1" .aar)
    mkdir -p "$d" && unzip -qo "$1" -d "$d"
    [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$2"
    for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$2"; done
    return 0
}
RES_ARGS=()
PKGS=me.ixnevia.formmaster
for a in $T/aars/*.aar; do
    [ -f "$a" ] || continue
    unpack "$a" $T/classes
    d=$T/aar-unpacked/$(basename "$a" .aar)
    if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
        # aapt v1 rejects <id name="x"/> in values
        find "$d/res" -path '*values*' -name '*.xml' -exec sed -i 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g' {} +
        RES_ARGS+=(-S "$d/res")
    fi
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    [ -n "$p" ] && PKGS="$PKGS:$p"
done
for a in $T/aars-test/*.aar; do
    [ -f "$a" ] && [ ! -f "$T/aars/$(basename "$a")" ] && unpack "$a" $T/test-classes
done

# 3. R for the app and every library package, and the resource package Robolectric reads.
mkdir -p $T/generated-sources/r
ASSETS=(); [ -d src/main/assets ] && ASSETS=(-A src/main/assets)
aapt package -f -m --auto-add-overlay --no-crunch -M src/main/AndroidManifest.xml -S src/main/res "${RES_ARGS[@]}" \
    "${ASSETS[@]}" -I $FRAMEWORK -J $T/generated-sources/r --extra-packages "$PKGS" -F $T/resources.ap_
