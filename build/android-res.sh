#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the AARs that maven-dependency-plugin copied
# to target/aars, puts their classes on the class paths, and runs Debian's aapt (v1) over the
# app's res and the libraries' res. The app keeps its hand-written R.java (ids pinned in
# res/values/public.xml), so aapt's copy of the app's R is moved out of the source root.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
PKG=tw.com.pelvivo.printer

if [ ! -f $T/aar/.unpacked ] || [ ! -d $T/classes/androidx ]; then
  mkdir -p $T/aars/compile $T/aars/runtime $T/aars/test $T/classes $T/test-classes
  for scope in compile runtime test; do
    for aar in $T/aars/$scope/*.aar; do
      [ -e "$aar" ] || continue
      dir=$T/aar/$scope/$(basename "$aar" .aar)
      rm -rf "$dir" && mkdir -p "$dir" && unzip -q -o "$aar" -d "$dir"
      dest=$T/classes; [ $scope = test ] && dest=$T/test-classes
      for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -x 'META-INF/*' -d "$dest"
      done
      [ -d "$dir/res" ] || continue
      # AAR resources were written for aapt2; aapt v1 needs three textual fixes.
      find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i \
        -e 's/<id name=/<item type="id" name=/g' -e 's#</id>#</item>#g' \
        -e 's/\(<attr name="android:[^"]*"\) format="[^"]*"/\1/g' \
        -e 's/<attr format="[^"]*" \(name="android:\)/<attr \1/g' {} +
      find "$dir/res" -name '*.xml' ! -path '*/values*' -exec sed -i 's/"@id\//"@+id\//g' {} +
    done
  done
  touch $T/aar/.unpacked
fi

res=(-S src/main/res)
packages=()
for dir in $T/aar/compile/* $T/aar/runtime/*; do
  [ -d "$dir/res" ] || continue
  res+=(-S "$dir/res")
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done
rm -rf $T/generated-sources/aapt && mkdir -p $T/generated-sources/aapt
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I $FRAMEWORK "${res[@]}" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" -J $T/generated-sources/aapt -F $T/resources.ap_
mv $T/generated-sources/aapt/${PKG//.//}/R.java $T/aapt-R.java

# Robolectric (binary resources) reads this from the test class path.
mkdir -p $T/test-classes/com/android/tools
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=$PKG
PROPS
