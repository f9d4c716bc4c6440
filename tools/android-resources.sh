#!/usr/bin/env bash
# Android part of the Maven build (called by exec-maven-plugin in generate-sources).
#  1. unpacks every AAR that Maven resolved (copied by maven-dependency-plugin into AAR_MAIN / AAR_TEST);
#  2. puts the AARs' classes.jar (and libs/*.jar) on the class path by extracting them into
#     target/classes (main AARs) or target/test-classes (test-only AARs);
#  3. runs Debian's aapt on the app's res/ plus every AAR's res/: R.java for the app package AND for
#     every library package (library classes reference their own R), and a resource APK that
#     Robolectric loads in binary resources mode.
# Everything comes from environment variables set in pom.xml.
set -euo pipefail
: "${JAR_TOOL:?}" "${MANIFEST:?}" "${APP_RES:?}" "${AAR_MAIN:?}" "${AAR_TEST:?}" "${UNPACK_DIR:?}"
: "${CLASSES_DIR:?}" "${TEST_CLASSES_DIR:?}" "${R_DIR:?}" "${RESOURCE_APK:?}"
ASSETS=${ASSETS:-}
FRAMEWORK_RES=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}

command -v aapt >/dev/null || { echo "aapt missing: apt-get install aapt android-framework-res" >&2; exit 1; }
[ -f "$FRAMEWORK_RES" ] || { echo "$FRAMEWORK_RES missing: apt-get install android-framework-res" >&2; exit 1; }

# extract ZIP DIR: unzip if installed (fast), else the JDK's jar tool
extract() {
  if command -v unzip >/dev/null; then unzip -q -o "$1" -d "$2"; else (cd "$2" && "$JAR_TOOL" xf "$1"); fi
}

# unpack AARS_DIR OUT_DIR CLASSES_OUT
unpack() {
  local src=$1 out=$2 classes=$3 aar d lib
  mkdir -p "$out" "$classes"
  for aar in "$src"/*.aar; do
    [ -f "$aar" ] || continue
    d="$out/$(basename "$aar" .aar)"
    rm -rf "$d"; mkdir -p "$d"
    extract "$aar" "$d"
    for lib in "$d/classes.jar" "$d"/libs/*.jar; do
      if [ -f "$lib" ]; then extract "$lib" "$classes"; fi
    done
  done
  rm -f "$classes/META-INF/MANIFEST.MF"
}
rm -rf "$UNPACK_DIR"
unpack "$AAR_MAIN" "$UNPACK_DIR/main" "$CLASSES_DIR"
unpack "$AAR_TEST" "$UNPACK_DIR/test" "$TEST_CLASSES_DIR"

# AAR resources are written for aapt2; rewrite the aapt2-only forms found in AndroidX/Material AARs
# into their aapt (v1) equivalents (same meaning):
#   <id name="x"/>                              -> <item type="id" name="x"/>
#   <attr format="float" name="android:alpha"/> -> <attr name="android:alpha"/>  (framework attrs keep their own format)
#   <dimen name="x">30%</dimen>                 -> <item name="x" type="dimen" format="fraction">30%</item>
# and, in layouts etc., forward references "@id/x" (x declared further down with @+id) -> "@+id/x".
find "$UNPACK_DIR/main" -path '*/res/values*/*.xml' -exec sed -i -E \
  -e 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
  -e 's#<attr format="[^"]*" name="(android:[^"]+)"#<attr name="\1"#g' \
  -e 's#<attr name="(android:[^"]+)" format="[^"]*"#<attr name="\1"#g' \
  -e 's#<dimen name="([^"]+)">([-0-9.]+%p?)</dimen>#<item name="\1" type="dimen" format="fraction">\2</item>#g' \
  {} +
{ find "$UNPACK_DIR/main" -path '*/res/*/*.xml' ! -path '*/res/values*' -exec grep -l '"@id/' {} + || true; } \
  | while IFS= read -r f; do sed -i 's#"@id/#"@+id/#g' "$f"; done

res_args=(-S "$APP_RES")   # the first -S wins on conflicts: the app overrides its libraries
pkgs=()
for d in "$UNPACK_DIR"/main/*/; do
  d=${d%/}
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    res_args+=(-S "$d/res")
  fi
  # a library with resources (non-empty R.txt) gets its own R class ...
  if [ -s "$d/R.txt" ] && [ -f "$d/AndroidManifest.xml" ]; then
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)
    # ... unless none of its classes uses it (each R.java holds ALL ids: ~2 MB of source to compile).
    # Set ALL_LIBRARY_R=true to get an R class for every library regardless.
    if [ -n "$p" ] && [ "${ALL_LIBRARY_R:-false}" != true ] && [ -f "$d/classes.jar" ] && command -v unzip >/dev/null \
       && [ "$(unzip -p "$d/classes.jar" | grep -a -c "${p//.//}/R\\$" || true)" = 0 ]; then
      p=""
    fi
    if [ -n "$p" ]; then pkgs+=("$p"); fi
  fi
done
extra=()
if [ ${#pkgs[@]} -gt 0 ]; then extra=(--extra-packages "$(IFS=:; echo "${pkgs[*]}")"); fi
asset_args=()
if [ -n "$ASSETS" ] && [ -d "$ASSETS" ]; then asset_args=(-A "$ASSETS"); fi

rm -rf "$R_DIR"
mkdir -p "$R_DIR" "$(dirname "$RESOURCE_APK")"
aapt package -f -m --auto-add-overlay --no-crunch \
  -M "$MANIFEST" -I "$FRAMEWORK_RES" "${res_args[@]}" "${asset_args[@]}" \
  -J "$R_DIR" "${extra[@]}" -F "$RESOURCE_APK"
