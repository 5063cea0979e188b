#!/usr/bin/env bash
# Run by Maven (generate-sources). Maven puts no AAR on a class path, so this unpacks the AARs that
# maven-dependency-plugin copied to target/aar/{main,test}: classes.jar and libs/*.jar go into
# target/classes (main) or target/test-classes (test only). aapt then links the project's
# resources with the AARs' res/ against Debian's framework-res.apk, writing R.java for this package
# and every library package, and the resource package that Robolectric reads through
# com/android/tools/test_config.properties.
set -euo pipefail
T=target
A=$T/aar
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p $T/classes $T/test-classes/com/android/tools $T/generated-sources/r $A/x
res=()
pkgs=()
for scope in main test; do
  out=$T/classes
  [ $scope = test ] && out=$T/test-classes
  for aar in $A/$scope/*.aar; do
    name=$(basename "$aar" .aar)
    [ $scope = test ] && [ -f "$A/main/$name.aar" ] && continue
    dir=$A/x/$name
    if [ ! -d "$dir" ]; then
      unzip -qo "$aar" -d "$dir"
      for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$out" -x 'META-INF/MANIFEST.MF'
      done
      if [ -d "$dir/res/values" ]; then
        # aapt v1 rejects <id name="x"/> (lifecycle-runtime); framework-res.apk (API 29) has no
        # android:lStar (androidx.core), so that styleable entry becomes a local attribute.
        sed -i -e 's|<id name="\([^"]*\)"/>|<item type="id" name="\1"/>|g' \
               -e 's|<attr name="android:lStar"/>|<attr format="float" name="android_lStar"/>|' "$dir"/res/values/*.xml
      fi
    fi
    [ -d "$dir/res" ] && res+=(-S "$dir/res")
    [ -s "$dir/R.txt" ] && pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")")
  done
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I $FRAMEWORK -J $T/generated-sources/r --extra-packages "$extra" -F $T/resources.ap_
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.pelreno.game.slot
PROPS
