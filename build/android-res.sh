#!/usr/bin/env bash
# Build step that Maven runs at generate-sources (pom.xml): the AARs that maven-dependency-plugin
# copied to <target>/aar are unpacked, their classes go into target/classes (test-scope AARs into
# target/test-classes), and Debian's aapt makes R for the app and the support packages from
# src/main/res and the AARs' res, with the resource apk that Robolectric loads.
set -euo pipefail
target=$1
cd "$(dirname "$0")/.."
work=$target/aar-exploded
gen=$target/generated-sources/r
rm -rf "$work" "$gen"
mkdir -p "$work" "$gen" "$target/classes" "$target/test-classes"
res=()
packages=()
for aar in "$target"/aar/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$work/$name
  mkdir -p "$dir"
  (cd "$dir" && jar xf "$aar")
  out=$target/classes
  case $name in androidx.test.*) out=$target/test-classes ;; esac
  for j in "$dir"/classes.jar "$dir"/libs/*.jar; do
    if [ -f "$j" ]; then (cd "$out" && jar xf "$j"); fi
  done
  [ "$out" = "$target/classes" ] || continue
  if [ -d "$dir/res" ]; then res+=(-S "$dir/res"); fi
  if [ -f "$dir/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done
extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$gen" --extra-packages "$extra" \
  -F "$target/resources.ap_"
