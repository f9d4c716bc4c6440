#!/usr/bin/env bash
# Android part of the Maven build (called by exec-maven-plugin in generate-sources).
#  1. unpacks every AAR that Maven resolved (copied by maven-dependency-plugin into AAR_MAIN / AAR_TEST);
#  2. puts the AARs' classes.jar (and libs/*.jar) on the class path by extracting them into
#     target/classes (main AARs) or target/test-classes (test-only AARs);
#  3. runs Debian's aapt2 on the app's res/ plus every AAR's res/: R.java for the app package AND for
#     every library package (library classes reference their own R), and a resource APK that
#     Robolectric loads in binary resources mode.
# Everything comes from environment variables set in pom.xml.
set -euo pipefail
: "${JAR_TOOL:?}" "${MANIFEST:?}" "${APP_RES:?}" "${AAR_MAIN:?}" "${AAR_TEST:?}" "${UNPACK_DIR:?}"
: "${CLASSES_DIR:?}" "${TEST_CLASSES_DIR:?}" "${R_DIR:?}" "${RESOURCE_APK:?}"
ASSETS=${ASSETS:-}
FRAMEWORK_RES=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}

command -v aapt2 >/dev/null || { echo "aapt2 missing: apt-get install aapt android-framework-res" >&2; exit 1; }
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

# aapt2 compiles each resource folder; the link takes them as overlays, where a later one wins on
# conflicts, so the app's own resources come last and override its libraries'.
compiled="$UNPACK_DIR/compiled"
mkdir -p "$compiled"
res_args=()
pkgs=()
for d in "$UNPACK_DIR"/main/*/; do
  d=${d%/}
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    aapt2 compile --dir "$d/res" -o "$compiled/$(basename "$d").zip"
    res_args+=(-R "$compiled/$(basename "$d").zip")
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

aapt2 compile --dir "$APP_RES" -o "$compiled/app.zip"
res_args+=(-R "$compiled/app.zip")

rm -rf "$R_DIR"
mkdir -p "$R_DIR" "$(dirname "$RESOURCE_APK")"
aapt2 link --auto-add-overlay --no-version-vectors \
  --manifest "$MANIFEST" -I "$FRAMEWORK_RES" "${res_args[@]}" "${asset_args[@]}" \
  --java "$R_DIR" "${extra[@]}" -o "$RESOURCE_APK"
