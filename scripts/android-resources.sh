#!/usr/bin/env bash
# Does what Gradle's Android plug-in would for this Maven build: puts the classes of every AAR
# that maven-dependency-plugin copied to target/aar on the classpath, makes R for the app and each
# library with Debian's aapt, and writes the config that tells Robolectric where the app is.
set -eu
cd "$(dirname "$0")/.."
T=$PWD/target
rm -rf "$T/aar-unpacked" "$T/generated-sources/r" "$T/assets"
mkdir -p "$T/aar-unpacked" "$T/generated-sources/r" "$T/assets" "$T/classes" "$T/test-classes/com/android/tools"

res_args=() packages=()
for scope in compile runtime test; do
    [ -d "$T/aar/$scope" ] || continue
    dest=$T/classes
    [ "$scope" = test ] && dest=$T/test-classes
    for aar in "$T/aar/$scope"/*.aar; do
        dir=$T/aar-unpacked/$(basename "$aar" .aar)
        unzip -q -o "$aar" -d "$dir"
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            if [ -f "$jar" ]; then unzip -q -o "$jar" -d "$dest"; fi
        done
        [ "$scope" = test ] && continue
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
        if [ -d "$dir/res" ]; then
            # aapt 1 can't read the <id name="x"/> shorthand of newer AARs
            grep -rl '<id name=' "$dir/res" | xargs -r sed -i 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g'
            res_args+=(-S "$dir/res")
        fi
    done
done

# the npm packages' resources; capacitor-native-biometric's unused nav graph needs a newer aapt
cap=node_modules/@capacitor/android/capacitor/src/main
bio=$T/aar-unpacked/capacitor-native-biometric
cp -r node_modules/capacitor-native-biometric/android/src/main "$bio"
rm -rf "$bio/res/navigation"
res_args+=(-S "$cap/res" -S "$bio/res")
packages+=(com.getcapacitor.android com.epicshaggy.biometric.capacitornativebiometric)

cp -r "$cap/assets/." "$T/assets/"
if [ -d src/main/assets ]; then cp -r src/main/assets/. "$T/assets/"; fi

app_res=()
if [ -d src/main/res ]; then app_res=(-S src/main/res); fi
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${app_res[@]}" "${res_args[@]}" \
    -A "$T/assets" -I /usr/share/android-framework-res/framework-res.apk \
    -J "$T/generated-sources/r" --extra-packages "$extra" \
    --min-sdk-version 21 --target-sdk-version 30 -F "$T/resources.ap_"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$T/assets
android_resource_apk=$T/resources.ap_
android_custom_package=com.brivovex.cms.community
EOF
