#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the AARs that the dependency plugin copied
# to target/aar, puts their classes on the class path, compiles the app's and the libraries'
# resources with Debian's aapt into target/resources.ap_, generates the libraries' R classes and
# writes Robolectric's test_config.properties.
set -euo pipefail
cd "$(dirname "$0")/.."
root=$(pwd)
target="$root/target"
framework=/usr/share/android-framework-res/framework-res.apk

mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r" "$target/assets"
res_args=()
packages=()
for aar in "$target"/aar/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$target/aar/$name"
  rm -rf "$dir" && mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
  # test-only libraries go to the test class path
  case "$name" in monitor|espresso-idling-resource) out="$target/test-classes" ;; *) out="$target/classes" ;; esac
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$out" -x 'META-INF/*' >/dev/null 2>&1 || true
  done
  if [ -d "$dir/res" ] && [ "$out" = "$target/classes" ]; then
    # aapt knows only <item type="id" name="x"/>, not aapt2's <id name="x"/>
    find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' {} +
    res_args+=(-S "$dir/res")
    packages+=("$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done

# aapt gives attr type 1, which R.java gives anim: build with anim at 2, then swap the two back
rm -rf "$target/res-app" && cp -r "$root/src/main/res" "$target/res-app"
sed -i 's/id="0x7f01/id="0x7f02/' "$target/res-app/values/public.xml"
aapt package -f --auto-add-overlay --no-version-vectors \
  -M "$root/src/main/AndroidManifest.xml" \
  -S "$target/res-app" "${res_args[@]}" \
  -I "$framework" \
  -J "$target/generated-sources/r" \
  -F "$target/resources.ap_"
python3 "$root/scripts/swap_resource_types.py" "$target/resources.ap_" "$target/generated-sources/r"
# each library gets a copy of the R class under its own package; the app's own R stays
# src/main/java/com/telvenia/app/R.java, its ids pinned by res/values/public.xml
app_r="$target/generated-sources/r/R.java"  # Debian aapt writes it to the -J root
for package in $(printf '%s\n' "${packages[@]}" | sort -u); do
  mkdir -p "$target/generated-sources/r/${package//.//}"
  sed "s/^package com\.telvenia\.app;/package $package;/" "$app_r" > "$target/generated-sources/r/${package//.//}/R.java"
done
rm -f "$app_r"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_merged_assets=$target/assets
android_custom_package=com.telvenia.app
EOF
