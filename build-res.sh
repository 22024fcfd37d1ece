# Unpacks the AARs that Maven fetched, puts their classes on the class path, links their res/ with
# the app's in one aapt run to make R, and tells Robolectric where the linked resources are.
set -euo pipefail
T=target
rm -rf $T/aar $T/assets $T/generated-sources/r
mkdir -p $T/aar $T/assets $T/classes $T/generated-sources/r $T/test-classes/com/android/tools
res=(-S src/main/res) pkgs=()
[ -d src/main/assets ] && cp -r src/main/assets/. $T/assets/
for f in $T/aars/*.aar; do
  d=$T/aar/$(basename "$f" .aar)
  unzip -q -o "$f" -d "$d"
  out=$T/classes; [[ $f == */androidx.test* ]] && out=$T/test-classes
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -q -o "$j" -d $out; done
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")
  # androidx 1.0.0 res = support 28.0.0 res under the same names: link only the support copy
  [ -d "$d/res" ] && [[ $pkg != androidx.* ]] && res+=(-S "$d/res")
  [ -d "$d/assets" ] && cp -r "$d/assets/." $T/assets/
  [ -s "$d/R.txt" ] && pkgs+=("$pkg")
done
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd:)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -A $T/assets \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$extra" -J $T/generated-sources/r -F $T/resources.apk
cat > $T/test-classes/com/android/tools/test_config.properties <<P
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.apk
P
