#!/usr/bin/env bash
# Links src/main/res with the unpacked AARs' res/ (Debian's aapt and framework-res.apk), writes the
# libraries' R classes to target/generated-sources/r and the resource package to target/resources.ap_.
# com.ixsaren.android.R stays the project's own src/main/java/com/ixsaren/android/R.java, whose ids
# src/main/res/values/public.xml pins.
set -euo pipefail
build=target
aar=$build/aar
out=$build/generated-sources/r
framework=/usr/share/android-framework-res/framework-res.apk

# Maven copies each AAR as NAME/classes.jar; an AAR still there is unpacked in its place.
for dir in "$aar"/*/; do
  if unzip -l "$dir/classes.jar" AndroidManifest.xml >/dev/null 2>&1; then
    mv "$dir/classes.jar" "$dir.aar" && unzip -qo "$dir.aar" -d "$dir" && rm "$dir.aar"
    [ -f "$dir/classes.jar" ] || jar cf "$dir/classes.jar" -C "$dir" AndroidManifest.xml
    # ComponentDialog (activity 1.5) compiles one file only: a jar of that class alone.
    if [ "$(basename "$dir")" = compile-only ]; then
      (cd "$dir" && mkdir -p x && cd x && unzip -qo ../classes.jar 'androidx/activity/ComponentDialog*' \
        && jar cf ../classes.jar .)
    fi
    touch "$dir/classes.jar"  # newer than the AAR, so Maven's copy leaves it
  fi
done

res=() packages=()
for dir in "$aar"/*/; do
  name=$(basename "$dir")
  # The compile-only AARs lend classes alone.
  case $name in compile-only|media3-session) continue ;; esac
  [ -d "$dir/res" ] || continue
  # aapt takes ids only as <item type="id" .../>.
  find "$dir/res" -name '*.xml' -exec sed -i -E 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' {} +
  res+=(-S "$dir/res")
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n1)")
done

rm -rf "$out" && mkdir -p "$out"
aapt package -f -m --auto-add-overlay --non-constant-id \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I "$framework" -J "$out" -F "$build/resources.ap_"
rm -f "$out/com/ixsaren/android/R.java"

# Robolectric reads the manifest and this resource package through test_config.properties.
config=$build/test-classes/com/android/tools
mkdir -p "$config"
cat > "$config/test_config.properties" <<PROPS
android_merged_manifest=$(pwd)/src/main/AndroidManifest.xml
android_resource_apk=$(pwd)/$build/resources.ap_
android_custom_package=com.ixsaren.android
PROPS
