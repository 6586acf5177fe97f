#!/usr/bin/env bash
# Build step (run by the pom in generate-sources): puts the classes of the AARs that
# maven-dependency-plugin copied to target/aars on the class paths, then makes the R classes of the
# app and of every AAR, and the resource table that Robolectric loads, with Debian's aapt.
set -euo pipefail
t=target
res=() pkgs=com.seltatro.notas
for kind in main test; do
  out=$t/classes; [ $kind = test ] && out=$t/test-classes
  mkdir -p $out
  for a in $t/aars/$kind/*.aar; do
    [ $kind = main ] || [ ! -e $t/aars/main/"${a##*/}" ] || continue
    d=$t/aars/x/$(basename "$a" .aar)
    rm -rf "$d"; mkdir -p "$d"
    unzip -qo "$a" classes.jar 'libs/*.jar' 'res/*' AndroidManifest.xml -d "$d" >/dev/null || [ $? = 11 ]
    for j in "$d"/classes.jar "$d"/libs/*.jar; do [ ! -f "$j" ] || unzip -qo "$j" -d $out; done
    pkgs+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    [ -d "$d/res" ] || continue
    # aapt v1 wants <item type="id"> for ids; android:lStar (API 31) is not in Debian's
    # framework-res.apk (API 29), so core's styleable keeps its field name on a local attribute.
    find "$d/res" -path '*/values*/*.xml' -exec sed -i -e 's#<id name="\([^"]*\)"\s*/>#<item name="\1" type="id"/>#g' \
      -e 's#<attr name="android:lStar"\s*/>#<attr name="android_lStar" format="float"/>#g' {} +
    res+=(-S "$d/res")
  done
done
mkdir -p $t/generated-sources/r $t/test-classes/com/android/tools
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J $t/generated-sources/r -F $t/resources.ap_ \
  --extra-packages "$pkgs"
cat > $t/test-classes/com/android/tools/test_config.properties <<P
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.ap_
android_custom_package=com.seltatro.notas
P
