#!/usr/bin/env bash
# Build step run by Maven (generate-sources): puts the classes of the AARs that Maven copied into
# target/aars on the class path (target/classes, test ones in target/test-classes) and makes R for
# the app and every AAR package with Debian's aapt2.
set -euo pipefail
T=target
# Debian's framework-res.apk (API 29) lacks android:attr/lStar, which androidx.core uses, and
# aapt2 can't open the android-all jars: the API 33 resources are taken out of android-all 13.
FRAMEWORK=$T/framework/framework-res.apk
mkdir -p $T/classes $T/test-classes $T/res-work $T/generated-sources/r
if [ ! -e $FRAMEWORK ]; then
  (cd $T/framework && unzip -qo android-all-*.jar resources.arsc AndroidManifest.xml && zip -q0 framework-res.apk resources.arsc AndroidManifest.xml)
fi
packages=()
flats=()
for scope in compile test; do
  out=$T/classes; [ $scope = test ] && out=$T/test-classes
  for aar in $T/aars/$scope/*.aar; do
    [ -e "$aar" ] || continue
    name=$(basename "$aar" .aar)
    dir=$T/res-work/$name
    if [ ! -d "$dir" ]; then
      mkdir -p "$dir"
      unzip -qo "$aar" 'classes.jar' 'libs/*.jar' 'res/*' AndroidManifest.xml -d "$dir" 2>/dev/null || true
      for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        if [ -e "$jar" ]; then unzip -qqo "$jar" -x 'META-INF/*.SF' 'META-INF/*.RSA' 'META-INF/*.DSA' -d $out || [ $? -eq 11 ]; fi
      done
      if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        aapt2 compile --dir "$dir/res" -o "$dir/res.zip"
      fi
    fi
    packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
    [ -e "$dir/res.zip" ] && flats+=(-R "$dir/res.zip")
  done
done
aapt2 compile --dir src/main/res -o $T/res-work/app.zip
extra=$(IFS=:; echo "${packages[*]}")
aapt2 link -o $T/resources.apk -I $FRAMEWORK --manifest src/main/AndroidManifest.xml \
  --java $T/generated-sources/r --extra-packages "$extra" --auto-add-overlay \
  "${flats[@]}" -R $T/res-work/app.zip
mkdir -p $T/test-classes/com/android/tools
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.apk
android_merged_assets=$PWD/src/main/assets
android_custom_package=com.ralterio.mail
PROPS
