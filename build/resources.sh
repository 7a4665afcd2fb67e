#!/bin/bash
# Build step, run by pom.xml: puts the support library AARs' classes on the class paths, makes R.java
# and the resource package with Debian's aapt, and tells Robolectric where they are.
set -euo pipefail
target=$1
framework=$2
classes=$target/classes
tests=$target/test-classes
mkdir -p "$classes" "$tests/com/android/tools" "$target/generated-sources/r"
res=(-S src/main/res)
packages=()
for aar in "$target"/aars/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$target/aars/$name/
    [ "$dir" -nt "$aar" ] || unzip -qo "$aar" -d "$dir"
    dest=$classes
    [ "$name" = androidx.test.monitor ] && dest=$tests
    for jar in "$dir"classes.jar "$dir"libs/*.jar; do
        [ -f "$jar" ] || continue
        unzip -qo "$jar" -d "$dest" -x 'META-INF/*' || [ $? = 11 ]   # 11: nothing but META-INF
    done
    if [ "$dest" = "$classes" ] && [ -n "$(ls -A "$dir"res 2>/dev/null)" ]; then
        res+=(-S "${dir}res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir"AndroidManifest.xml | head -1)")
    fi
done
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml "${res[@]}" \
    -A src/main/assets -I "$framework" -J "$target/generated-sources/r" -F "$target/resources.ap_" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")"
cat > "$tests/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_resource_apk=$target/resources.ap_
android_custom_package=com.mivorio.dev430593.app476307
PROPS
