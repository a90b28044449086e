#!/usr/bin/env bash
# Unpacks the AARs that Maven copied (classes into the class path, res/ for aapt), rewrites the
# libraries' aapt2-only resource syntax for Debian's aapt v1, and links every resource against
# API 29's framework-res.apk into target/app.ap_, with R classes for the library packages.
set -euo pipefail
cd "$(dirname "$0")/.."
out=target/aapt
rm -rf "$out" target/generated-sources/r
mkdir -p "$out" target/generated-sources/r target/classes target/test-classes
res=()
for aar in target/aar/*.aar target/test-aar/*.aar; do
  [ -f "$aar" ] || continue
  name=$(basename "$aar" .aar); dir="$out/$name"
  classes=target/classes; [[ "$aar" == target/test-aar/* ]] && classes=target/test-classes
  unzip -qo "$aar" -d "$dir" 'classes.jar' 'res/*' 2>/dev/null || true
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$classes"
  [ -d "$dir/res" ] || continue
  # Folders for API 30 and up name attributes and colours that API 29 lacks.
  rm -rf "$dir"/res/*-v3[0-9] "$dir"/res/*-v[4-9][0-9]
  # Each @macro/NAME takes the macro's value, then the macro lines go.
  macros="$out/$name.sed"
  grep -rhoE '<macro name="[^"]+">[^<]*</macro>' "$dir/res" | sed -E 's#<macro name="([^"]+)">([^<]*)</macro>#s|@macro/\1"|\2"|g; s|@macro/\1<|\2<|g#' > "$macros" || true
  find "$dir/res" -name '*.xml' -print0 | xargs -0 -r sed -i -E -f "$macros" \
    -e '/<macro name=/d' \
    -e 's#<id name="([^"]+)" */>#<item type="id" name="\1"/>#g' \
    -e 's#<dimen name="([^"]+)">([^<]*%)</dimen>#<item name="\1" type="dimen">\2</item>#g' \
    -e 's#<attr format="[^"]*" name="android:#<attr name="android:#g' \
    -e 's#<attr name="android:lStar"/>#<attr format="float" name="android_lStar"/>#g' \
    -e 's#"@id/#"@+id/#g'
  res+=(-S "$dir/res")
done
# The real manifest, less the attribute that API 29 does not know.
sed 's# android:dataExtractionRules="[^"]*"##' src/main/AndroidManifest.xml > "$out/AndroidManifest.xml"
packages=androidx.activity:androidx.appcompat:androidx.appcompat.resources:androidx.cardview:androidx.constraintlayout.widget:androidx.coordinatorlayout:androidx.core:androidx.drawerlayout:androidx.fragment:androidx.lifecycle.runtime:androidx.lifecycle.viewmodel:androidx.recyclerview:androidx.savedstate:androidx.startup:androidx.transition:androidx.viewpager2:com.google.android.material
aapt package -f -m --auto-add-overlay --min-sdk-version 26 --target-sdk-version 34 \
  -M "$out/AndroidManifest.xml" -I /usr/share/android-framework-res/framework-res.apk \
  -S src/main/res "${res[@]}" -A src/main/assets --extra-packages "$packages" \
  -J target/generated-sources/r -F target/app.ap_
# The app's own R class is src/main/java's, whose ids res/values/public.xml keeps.
rm target/generated-sources/r/ru/alvitor/tspuchecker/R.java
