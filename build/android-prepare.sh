#!/usr/bin/env bash
# Build step run by Maven (exec-maven-plugin, generate-sources):
#  1. copies src/main/java to target/src-main, leaving out the files listed in build/left-out.txt;
#  2. unpacks the AARs that maven-dependency-plugin copied to target/aars: their classes go to
#     target/classes, their res/ (after three text fixes aapt1 needs) to aapt;
#  3. runs Debian's aapt: R for the app and every library package, and target/resources.ap_;
#  4. writes Robolectric's test_config.properties (binary resources, manifest, assets).
set -euo pipefail
TARGET=$1
BASE=$(cd "$(dirname "$0")/.." && pwd)
cd "$BASE"

rm -rf "$TARGET/src-main"
mkdir -p "$TARGET/src-main"
cp -r src/main/java/. "$TARGET/src-main/"
while IFS= read -r line; do
  line=${line%%#*}; line=$(echo "$line" | xargs)
  [ -z "$line" ] && continue
  rm -f "$TARGET/src-main/${line#src/main/java/}"
done < build/left-out.txt

mkdir -p "$TARGET/aar" "$TARGET/classes"
RES_ARGS=()
PACKAGES=()
for aar in "$TARGET"/aars/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$TARGET/aar/$name"
  if [ ! -f "$dir/.done" ]; then
    rm -rf "$dir"; mkdir -p "$dir"
    (cd "$dir" && unzip -q -o "$aar")
    if [ -f "$dir/classes.jar" ]; then
      (cd "$TARGET/classes" && unzip -q -o "$dir/classes.jar")
    fi
    for jar in "$dir"/libs/*.jar; do
      [ -f "$jar" ] && (cd "$TARGET/classes" && unzip -q -o "$jar")
    done
    if [ -d "$dir/res" ]; then
      find "$dir/res" -path '*/values*' -name '*.xml' -print0 | xargs -0 -r sed -i -E \
        -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
        -e 's#<attr (format="[^"]*" )?name="android:(translation[XYZ])"( format="[^"]*")?#<attr name="android:\2"#g' \
        -e '/android:lStar/d'
    fi
    touch "$dir/.done"
  fi
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    RES_ARGS+=(-S "$dir/res")
  fi
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  [ -n "$pkg" ] && PACKAGES+=("$pkg")
done

R_DIR="$TARGET/generated-sources/r"
rm -rf "$R_DIR"; mkdir -p "$R_DIR"
ASSETS=()
[ -d src/main/assets ] && ASSETS=(-A src/main/assets)
aapt package -f -m --auto-add-overlay --non-constant-id \
  -M src/main/AndroidManifest.xml -S src/main/res "${RES_ARGS[@]}" "${ASSETS[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -F "$TARGET/resources.ap_" -J "$R_DIR" \
  --extra-packages "$(IFS=:; echo "${PACKAGES[*]}")"

CONFIG="$TARGET/test-classes/com/android/tools"
mkdir -p "$CONFIG"
{
  echo "android_resource_apk=$TARGET/resources.ap_"
  echo "android_merged_manifest=$BASE/src/main/AndroidManifest.xml"
  echo "android_custom_package=com.example.danmaku"
  if [ -d src/main/assets ]; then echo "android_merged_assets=$BASE/src/main/assets"; fi
} > "$CONFIG/test_config.properties"
