#!/usr/bin/env bash
# Unpacks the AARs that Maven copied into AARS_DIR: their classes go into CLASSES_DIR. Given the
# rest, it then links the app's res/ with theirs through aapt: the R classes go into GEN_DIR and
# the resources into RES_APK, which Robolectric loads.
# usage: aars.sh AARS_DIR CLASSES_DIR [MANIFEST GEN_DIR RES_APK FRAMEWORK_RES_APK]
set -euo pipefail
aars=$1 classes=$2
mkdir -p "$classes"
res=() packages=()
for aar in "$aars"/*.aar; do
  dir=${aar%.aar}
  rm -rf "$dir" && unzip -qo "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -qo "$jar" -d "$classes" -x 'META-INF/*'; fi
  done
  if [ -d "$dir/res" ]; then res+=(-S "$dir/res"); fi
  if [ -s "$dir/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")")
  fi
done
[ $# -gt 2 ] || exit 0
mkdir -p "$4"
aapt package -f -m --auto-add-overlay -M "$3" -S src/main/res "${res[@]}" -I "$6" -J "$4" -F "$5" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")"
