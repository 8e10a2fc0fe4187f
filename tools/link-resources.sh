#!/usr/bin/env bash
# Links the app's resources with the AndroidX libraries' (Debian's aapt against framework-res.apk):
# writes the R classes of every library package into $BUILD/generated-sources/r, the resource
# table into $BUILD/resources.ap_, and Robolectric's test_config.properties that points at both.
set -euo pipefail
base=$1 build=$2
framework=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
stage=$build/aar-res gen=$build/generated-sources/r
rm -rf "$stage" "$gen"; mkdir -p "$stage" "$gen"
res_args=() packages=()
for aar in "$build"/aar/*/; do
  name=$(basename "$aar")
  [ -f "$aar/AndroidManifest.xml" ] && packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -1)")
  [ -d "$aar/res" ] || continue
  cp -r "$aar/res" "$stage/$name"
  # aapt v1 with API 29's framework refuses these two forms.
  find "$stage/$name" -name '*.xml' -path '*/values*' -exec sed -i \
    -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' \
    -e '/<attr name="android:lStar"\/>/d' {} +
  res_args+=(-S "$stage/$name")
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res_args[@]}" \
  -I "$framework" -J "$gen" --extra-packages "$extra" -F "$build/resources.ap_"
# The project keeps its own R classes for these packages.
rm -f "$gen/com/dalvitro/evoandroid/R.java" "$gen/androidx/viewpager/R.java"
mkdir -p "$build/test-classes/com/android/tools"
cat > "$build/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$build/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_custom_package=com.dalvitro.evoandroid
PROPS
