#!/usr/bin/env bash
# 1) explode target/aar-files/*.aar -> target/aars/<name>/ and target/test-aar-files/*.aar -> target/test-aars/<name>/
# 2) compile app res + res of every AAR in one aapt pass:
#    target/generated-sources/r/**/R.java (app package + one R per AAR package with a non-empty R.txt)
#    target/resources.apk (resources.arsc + compiled xml + binary manifest) for Robolectric.
# usage: aapt-package.sh <project.basedir> <project.build.directory>
set -euo pipefail
base=$1; build=$2
for kind in aar test-aar; do
  rm -rf "$build/${kind}s"; mkdir -p "$build/${kind}s"
  for f in "$build/${kind}-files"/*.aar; do
    [ -e "$f" ] || continue
    n=$(basename "$f" .aar); unzip -q -o "$f" -d "$build/${kind}s/$n"
  done
done
gen="$build/generated-sources/r"
rm -rf "$gen"; mkdir -p "$gen"
args=(package -f -m --auto-add-overlay
      -M "$base/src/main/AndroidManifest.xml"
      -I /usr/share/android-framework-res/framework-res.apk
      -J "$gen" -F "$build/resources.apk"
      -S "$base/src/main/res")
if [ -d "$base/src/main/assets" ]; then args+=(-A "$base/src/main/assets"); fi
pkgs=()
for d in "$build"/aars/*/; do
  d=${d%/}
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then args+=(-S "$d/res"); fi
  if [ -s "$d/R.txt" ]; then
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
if [ ${#pkgs[@]} -gt 0 ]; then args+=(--extra-packages "$(IFS=:; echo "${pkgs[*]}")"); fi
echo "aapt ${args[*]}" > "$build/aapt-command.txt"
exec aapt "${args[@]}"
