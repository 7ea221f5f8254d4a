#!/bin/bash
# Called by Maven (antrun, phase generate-sources) after dependency:copy-dependencies
# has copied every AAR (direct and transitive) to target/aar/*.aar.
#  1. unpacks each AAR to target/aar/<name>/, and its classes.jar + libs/*.jar into target/classes
#  2. runs aapt v1 over src/main/res + every AAR's res/ -> R.java for the app and for every
#     library package (--extra-packages) in target/generated-sources/r, and target/resources.ap_
#  3. writes com/android/tools/test_config.properties (read by Robolectric) into target/test-classes
set -euo pipefail
cd "$(dirname "$0")"
BASE=$PWD
T=$BASE/target
FW=/usr/share/android-framework-res/framework-res.apk
manifest_pkg() { sed -n 's/.*package="\([^"]*\)".*/\1/p' "$1" | head -1; }
if command -v unzip >/dev/null; then x() { unzip -qo "$1" -d "$2"; }
else x() { (cd "$2" && jar xf "$1"); }; fi
APP_PKG=$(manifest_pkg src/main/AndroidManifest.xml)
CFG=$T/test-classes/com/android/tools/test_config.properties

# up to date? (nothing newer than the apk) -> keep R.java untouched so javac need not recompile
if [ -f "$T/resources.ap_" ] && [ -f "$CFG" ] && [ -z "$(find pom.xml "$0" src/main/AndroidManifest.xml \
     src/main/res src/main/assets "$T"/aar/*.aar -newer "$T/resources.ap_" 2>/dev/null | head -1)" ]; then
  exit 0
fi

mkdir -p "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r"
res_args=(-S src/main/res)
pkgs=()
seen=" "
for aar in "$T"/aar/*.aar; do
  d=${aar%.aar}
  rm -rf "$d" && mkdir -p "$d" && x "$aar" "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$j" ] && x "$j" "$T/classes"
  done
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    # androidx 1.0.0 AARs carry byte-identical copies of support 28 res; aapt rejects the
    # duplicate attrs ("already defined with incompatible format"), so add each res tree once
    h=$(cd "$d/res" && find . -type f | sort | xargs sha1sum | sha1sum | cut -c1-40)
    case "$seen" in *" $h "*) ;; *) seen="$seen$h "; res_args+=(-S "$d/res");; esac
  fi
  [ -s "$d/R.txt" ] && pkgs+=("$(manifest_pkg "$d/AndroidManifest.xml")")
done
rm -rf "$T/classes/META-INF"
extra=$(printf '%s\n' "${pkgs[@]}" | grep -vx "$APP_PKG" | sort -u | paste -sd: -)
assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)

rm -rf "$T/generated-sources/r"/*
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml "${res_args[@]}" "${assets[@]}" \
  -I "$FW" --extra-packages "$extra" \
  -J "$T/generated-sources/r" -F "$T/resources.ap_"

cat > "$CFG" <<PROPS
android_merged_manifest=$BASE/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=$APP_PKG
PROPS
