#!/bin/sh
# Unpacks the aar dependencies (copied to target/aars by the pom) onto the compile path and runs
# Debian's aapt over the app's resources and the aars' resources: R classes go to
# target/generated-sources/r, the resource table to target/resources.ap_ (read by Robolectric).
set -e
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p $T/classes $T/aar-res $T/generated-sources/r src/main/assets
resdirs=""
packages=""
# own library R classes the first commit lacks: aapt writes them
OWN_R_PACKAGES="com.netease.unisdk.gmbridgelib:com.netease.ntunisdk.piclib:com.netease.ntunisdk:com.netease.mpay.oversea"
for aar in $T/aars/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$T/aar-res/$name
  rm -rf "$dir"
  mkdir -p "$dir"
  unzip -q -o "$aar" 'classes.jar' 'libs/*.jar' 'res/*' AndroidManifest.xml -d "$dir" 2>/dev/null || true
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    if [ -f "$jar" ]; then
      unzip -q -o "$jar" -x 'META-INF/*' -d $T/classes || [ $? -eq 11 ]
    fi
  done
  if [ -d "$dir/res" ]; then
    # Android 10's aapt reads neither <id name=".."/> nor android:lStar
    find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i \
      -e 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' -e '/android:lStar/d' {} +
    resdirs="$resdirs -S $dir/res"
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    case "$pkg" in
      # the first commit ships its own R for these
      androidx.lifecycle.runtime|androidx.lifecycle.viewmodel.savedstate|com.google.android.play.core.client) ;;
      *) packages="$packages:$pkg" ;;
    esac
  fi
done
# the aars of the tests (androidx.test's monitor for Robolectric) go onto the test path
mkdir -p $T/test-classes
for aar in $T/test-aars/*.aar; do
  [ -f "$aar" ] && [ ! -f "$T/aars/$(basename "$aar")" ] || continue
  unzip -q -o -p "$aar" classes.jar > $T/test-aar.jar
  unzip -q -o $T/test-aar.jar -x 'META-INF/*' -d $T/test-classes || [ $? -eq 11 ]
done
rm -f $T/test-aar.jar
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml -S src/main/res $resdirs -A src/main/assets \
  -I $FRAMEWORK --extra-packages "${packages#:}${OWN_R_PACKAGES:+:$OWN_R_PACKAGES}" \
  -J $T/generated-sources/r -F $T/resources.ap_
