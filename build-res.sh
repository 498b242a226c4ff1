#!/bin/sh
# Does for a plain Maven build what the Android Gradle plugin does with AAR dependencies:
#  1. unzip each AAR copied by maven-dependency-plugin (target/aar/{main,test}/*.aar)
#  2. classes.jar (+ libs/*.jar) of each AAR -> target/classes (main deps) or target/test-classes (test-only deps)
#  3. rewrite the few aapt2-only constructs in AAR res into aapt v1 syntax
#  4. aapt (v1) over the app's res + every AAR's res -> R.java for the app and every library package + resource apk
#  5. com/android/tools/test_config.properties for Robolectric (binary resources mode)
set -eu
B=$(cd "${1:-.}" && pwd)
cd "$B"
T=$B/target
AAR=$T/aar
GEN=$T/generated-sources/r
FW=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
rm -rf "$GEN" "$AAR/x"; mkdir -p "$GEN" "$AAR/x" "$T/classes" "$T/test-classes/com/android/tools"

RES="-S $B/src/main/res"; PKGS=""
for scope in main test; do
  dest=$T/classes; [ "$scope" = test ] && dest=$T/test-classes
  for a in "$AAR/$scope"/*.aar; do
    [ -f "$a" ] || continue
    d=$AAR/x/$(basename "$a" .aar)
    mkdir -p "$d" && unzip -qo "$a" -d "$d"
    for j in "$d/classes.jar" "$d"/libs/*.jar; do
      if [ -f "$j" ]; then unzip -qo "$j" -d "$dest"; fi
    done
    [ "$scope" = main ] || continue
    if [ -d "$d/res" ]; then
      # res for API 30+ only (values-v31, color-v31, ...) refers to framework resources newer than API 29: drop it
      find "$d/res" -mindepth 1 -maxdepth 1 -type d | grep -E -- '-v(3[0-9]|[4-9][0-9])(-|$)' | xargs -r rm -rf
      # aapt v1 dialect: <id name=x/> -> <item type="id"/>; N% dimens -> fraction items;
      # no format= on android: attrs (aapt v1 takes that as a redefinition of the framework attr)
      find "$d/res" -path '*/values*/*.xml' -exec perl -pi -e '
        s{<id name=("[^"]*")\s*/>}{<item type="id" name=$1/>}g;
        s{<dimen name="([^"]+)">(-?[0-9.]+%p?)</dimen>}{<item name="$1" type="dimen" format="fraction">$2</item>}g;
        s{<attr format="[^"]*" name="android:}{<attr name="android:}g;
        s{<attr name="(android:[^"]*)" format="[^"]*"}{<attr name="$1"}g;
        s{<attr name="android:lStar"\s*/>}{ }g;' {} +
      RES="$RES -S $d/res"
    fi
    # an R class for every library with resources (non-empty R.txt)
    if [ -s "$d/R.txt" ]; then
      pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n1)
      [ -n "$pkg" ] && PKGS="$PKGS${PKGS:+:}$pkg"
    fi
  done
done

# aapt v1 cannot resolve @id/x used before the @+id/x that declares it in the same layout: declare every id up front
mkdir -p "$AAR/x/_ids/res/values"
{ echo '<resources>'
  grep -rhoE '@\+id/[A-Za-z0-9_]+' "$B/src/main/res" "$AAR"/x/*/res 2>/dev/null | sort -u | sed 's#@+id/\(.*\)#  <item type="id" name="\1"/>#'
  echo '</resources>'; } > "$AAR/x/_ids/res/values/ids.xml"
RES="$RES -S $AAR/x/_ids/res"

set -x
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$B/src/main/AndroidManifest.xml" $RES -I "$FW" \
  --extra-packages "$PKGS" -J "$GEN" -F "$T/resources.ap_"
set +x
# core >= 1.7 reads R.styleable.ColorStateListItem_android_lStar (an API 31 attr, removed above): alias it to app:lStar
find "$GEN" -name R.java -exec perl -pi -e 's{(public static final int ColorStateListItem_lStar\s*=\s*(\d+);)}{$1 public static final int ColorStateListItem_android_lStar=$2;}' {} +

cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$B/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=com.calribex.whisperings
PROPS
