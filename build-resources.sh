#!/usr/bin/env bash
# Run by Maven (generate-sources) after it copied the AARs to target/aar: unpacks each AAR, puts its
# classes into target/classes, and links the libraries' and the app's resources with Debian's aapt2
# into target/resources.ap_, which Robolectric loads. R classes are compiled for the library
# packages only: the app's R.java is committed.
set -euo pipefail
cd "$(dirname "$0")/target"
rm -rf aapt/lib aapt/gen && mkdir -p aapt/lib aapt/gen classes test-classes
overlays=() packages=()
for aar in aar/*.aar; do
  dir=aapt/lib/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$dir"
  unzip -qo "$dir/classes.jar" -d classes
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")")
  if [ -d "$dir/res" ]; then
    aapt2 compile --dir "$dir/res" -o "$dir.zip"
    overlays+=(-R "$dir.zip")
  fi
done
for aar in aar-test/*.aar; do
  unzip -p "$aar" classes.jar > aapt/test-classes.jar
  unzip -qo aapt/test-classes.jar -d test-classes
done
aapt2 compile --dir ../src/main/res -o aapt/app.zip
aapt2 link -I aapt/android-all-14.jar --manifest ../src/main/AndroidManifest.xml --auto-add-overlay \
  "${overlays[@]}" aapt/app.zip -o resources.ap_ --java aapt/gen \
  --extra-packages "$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd:)"
rm aapt/gen/com/obravik/deploymenttool/R.java
javac -nowarn -d classes $(find aapt/gen -name R.java)
