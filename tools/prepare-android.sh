#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aars (classes into the class output, main AARs into
# target/classes, test-only AARs into target/test-classes) and links src/main/res with every main
# AAR's res/ through Debian's aapt into target/resources.ap_, writing the library R classes to
# target/generated-sources/r. The app's own R.java stays in src/main/java.
set -euo pipefail
FRAMEWORK_RES="${1:-/usr/share/android-framework-res/framework-res.apk}"
T=target
STAMP="$T/aars/.prepared"
if [ -f "$STAMP" ] && [ -z "$(find src/main/res src/main/AndroidManifest.xml pom.xml -newer "$STAMP" 2>/dev/null)" ]; then
  exit 0
fi
rm -rf "$T/aar-unpacked" "$T/generated-sources/r"
mkdir -p "$T/aar-unpacked" "$T/classes" "$T/test-classes" "$T/generated-sources/r"

unpack_classes() { # aar, class output
  local aar="$1" out="$2" dir
  dir="$T/aar-unpacked/$(basename "$aar" .aar)"
  mkdir -p "$dir"
  unzip -qo "$aar" -d "$dir"
  for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$out" -x 'META-INF/*.SF' 'META-INF/*.RSA' 'META-INF/*.DSA' 'META-INF/MANIFEST.MF'
  done
  return 0
}

RES_ARGS=()
PACKAGES=()
for aar in "$T"/aars/main/*.aar; do
  unpack_classes "$aar" "$T/classes"
  dir="$T/aar-unpacked/$(basename "$aar" .aar)"
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    # aapt (v1) reads neither <id name="x"/> nor core's android:lStar attribute.
    find "$dir/res" -name '*.xml' -path '*/values*' -print0 | xargs -0 -r sed -i \
      -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' \
      -e '/<attr name="android:lStar"/d'
    RES_ARGS+=(-S "$dir/res")
    PACKAGES+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
for aar in "$T"/aars/all/*.aar; do
  [ -f "$T/aars/main/$(basename "$aar")" ] || unpack_classes "$aar" "$T/test-classes"
done

EXTRA=$(IFS=:; echo "${PACKAGES[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${RES_ARGS[@]}" \
  --extra-packages "$EXTRA" -I "$FRAMEWORK_RES" -J "$T/generated-sources/r" -F "$T/resources.ap_"
# The app's R.java is the first commit's own; public.xml makes aapt give the same ids.
rm -f "$T/generated-sources/r/dev/zalsaza/mobile/R.java"
touch "$STAMP"
