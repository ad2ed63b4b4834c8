#!/usr/bin/env bash
# Unpacks the AARs that Maven copied into target/aar (classes into target/classes or target/test-classes),
# then links src/main/res with the AARs' res by Debian's aapt into target/resources.apk, generating the R classes,
# and writes the properties through which Robolectric finds the apk, manifest and assets.
set -euo pipefail
T=target
X=$T/aar/x
rm -rf "$X" $T/generated-sources/r
mkdir -p "$X" $T/classes $T/test-classes $T/generated-sources/r
res=() pkgs=()
for scope in main test; do
  out=$T/classes; [ $scope = test ] && out=$T/test-classes
  for aar in $T/aar/$scope/*.aar; do
    [ -e "$aar" ] || continue
    d=$X/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$d"
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
      [ -e "$jar" ] && unzip -qo "$jar" -d "$out"
    done
    [ $scope = test ] && continue
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    if [ -d "$d/res" ]; then
      # aapt v1 reads neither <id name=".."/> nor format= on android: attributes inside a styleable.
      find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
        -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
        -e 's#(<attr name="android:[^"]*")\s+format="[^"]*"#\1#g' \
        -e 's#<attr format="[^"]*" (name="android:[^"]*")#<attr \1#g' {} +
      res+=(-S "$d/res")
    fi
  done
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay --extra-packages "$extra" \
  -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J $T/generated-sources/r -F $T/resources.apk
mkdir -p $T/classes/com/android/tools
cat > $T/classes/com/android/tools/test_config.properties <<P
android_resource_apk=$PWD/$T/resources.apk
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_custom_package=com.galravia.videoediter
P
