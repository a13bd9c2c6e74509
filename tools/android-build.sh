#!/usr/bin/env bash
# Run by Maven (generate-sources). Copies the sources that are in the build, unpacks the AARs'
# classes onto the class path and compiles src/main/res with the AARs' res through aapt into R
# and target/resources.ap_, then tells Robolectric where they are.
# Arguments: <build directory> <space-separated source paths, relative to src/main/java, left out>
set -euo pipefail
base=$(cd "$(dirname "$0")/.." && pwd)
out=$1
excludes=${2:-}

# Sources in the build: src/main/java less the exclude list.
rm -rf "$out/src-main"
mkdir -p "$out/src-main"
(cd "$base/src/main/java" && tar cf - .) | (cd "$out/src-main" && tar xf -)
# Maven turns "$$" into "$" in the list, so names are compared with "$$" read as "$".
(cd "$out/src-main" && find . -type f | sed 's|^\./||') | while IFS= read -r f; do
  for e in $excludes; do
    if [ "${f//\$\$/\$}" = "$e" ]; then rm -f "$out/src-main/$f"; fi
  done
done

unpack() { # <aar dir> <classes dir>
  local dir=$1 classes=$2
  mkdir -p "$classes" "$out/aars/exploded"
  for aar in "$dir"/*.aar; do
    [ -e "$aar" ] || continue
    local name; name=$(basename "$aar" .aar)
    local x="$out/aars/exploded/$name"
    if [ ! -d "$x" ]; then
      mkdir -p "$x"
      unzip -qo "$aar" -d "$x"
    fi
    for jar in "$x"/classes.jar "$x"/libs/*.jar; do
      if [ -e "$jar" ]; then unzip -qo "$jar" -d "$classes"; fi
    done
  done
}
unpack "$out/aars/main" "$out/classes"
unpack "$out/aars/test" "$out/test-classes"

# Resources: the app's res first (it wins), then each AAR's.
res_args=(-S "$base/src/main/res")
packages=()
for aar in "$out"/aars/main/*.aar; do
  x="$out/aars/exploded/$(basename "$aar" .aar)"
  [ -d "$x/res" ] && res_args+=(-S "$x/res")
  if [ -s "$x/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$x/AndroidManifest.xml" | head -n 1)")
  fi
done
assets=()
[ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")
rm -rf "$out/generated-sources/r"
mkdir -p "$out/generated-sources/r"
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$base/src/main/AndroidManifest.xml" \
  -I /usr/share/android-framework-res/framework-res.apk \
  "${res_args[@]}" "${assets[@]}" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -J "$out/generated-sources/r" -F "$out/resources.ap_"

mkdir -p "$out/test-classes/com/android/tools"
cat > "$out/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$out/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_assets=$base/src/main/assets
android_custom_package=com.getkeepsafe.applock
PROPS
