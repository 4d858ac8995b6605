#!/usr/bin/env bash
# Android steps that Maven has no plugin for here (run by exec-maven-plugin at generate-sources):
# unpack each AAR copied to target/aar, put its classes on the class path (target/classes), and run
# Debian's aapt over the app's and the AARs' resources to make R.java and the resource apk that
# Robolectric loads. Needs the Debian packages aapt and android-framework-res.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$T/classes" "$T/aar-x" "$T/generated-sources/r"

res_args=()
packages=()
for aar in "$T"/aar/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$T/aar-x/$name"
  if [ ! -f "$dir/.done" ] || [ "$aar" -nt "$dir/.done" ]; then
    rm -rf "$dir"; mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      # Exit code 11: the jar holds nothing but its manifest.
      [ ! -f "$jar" ] || unzip -q -o "$jar" -d "$T/classes" -x 'META-INF/MANIFEST.MF' || [ $? -eq 11 ]
    done
    if [ -d "$dir/res" ]; then
      # This aapt rejects <id name="x"/> in values, and framework-res (API 29) has no lStar.
      find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i \
        -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' \
        -e '/<attr name="android:lStar"\s*\/>/d' {} +
    fi
    touch "$dir/.done"
  fi
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res_args+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done

# aapt gets a copy of the manifest: without foregroundServiceType "specialUse" (API 34), which the
# API 29 framework-res that it builds against lacks, and with the bare ComponentActivity that Compose
# UI tests host screens in (what ui-test-manifest adds to a debug build). Robolectric reads this
# manifest, binary, from the resource apk.
mkdir -p "$T/aapt-manifest"
sed -e 's# android:foregroundServiceType="specialUse"##' \
  -e 's#</application>#    <activity android:name="androidx.activity.ComponentActivity" android:exported="false" />\n    </application>#' \
  src/main/AndroidManifest.xml > "$T/aapt-manifest/AndroidManifest.xml"

extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)
aapt package -f -m -M "$T/aapt-manifest/AndroidManifest.xml" -S src/main/res "${res_args[@]}" \
  --auto-add-overlay -I "$FRAMEWORK" -F "$T/app.ap_" -J "$T/generated-sources/r" \
  --extra-packages "$extra"
