#!/usr/bin/env bash
# Build step run by Maven in generate-sources: puts the AARs' classes on the class path, links the
# app's and the AARs' resources with Debian's aapt into R.java and a resource APK for Robolectric,
# and makes the stub server's TLS keystore. See ../shared/android-build.md for why each step exists.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
mkdir -p $T/classes $T/test-classes/com/android/tools $T/aar $T/generated-sources/r
main=$(tr ':' ' ' < $T/aar-main.txt)
all=$(tr ':' ' ' < $T/aar-all.txt)
pkgs=(); resdirs=()
for aar in $all; do
  name=$(basename "$aar" .aar); dir=$T/aar/$name
  out=$T/test-classes
  case " $main " in *" $aar "*) out=$T/classes;; esac
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir"; unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do [ -f "$jar" ] && unzip -qo "$jar" -d $out; done
    if [ -d "$dir/res" ]; then
      find "$dir/res" -path '*/values*' -name '*.xml' -exec perl -0pi -e \
        's/<id name="([^"]+)"\s*\/>/<item type="id" name="$1"\/>/g; s/(<attr name="android:[^"]+")\s+format="[^"]*"/$1/g; s/<attr format="[^"]*" (name="android:[^"]+")/<attr $1/g; s/<attr name="android:lStar"\s*\/>//g' {} +
      find "$dir/res" -name '*.xml' -not -path '*/values*' -exec perl -pi -e 's/"\@id\//"\@+id\//g; s/android:lStar="[^"]*"//g' {} +
    fi
  fi
  [ "$out" = $T/classes ] || continue
  [ -d "$dir/res" ] && resdirs+=(-S "$dir/res")
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
done
mkdir -p $T/assets
aapt package -f -m --auto-add-overlay --non-constant-id --no-version-vectors \
  -M src/main/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk \
  -S src/main/res "${resdirs[@]}" -A $T/assets --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -J $T/generated-sources/r -F $T/resources.ap_
# aapt v1 drops android:lStar; androidx.core reads its index all the same (the app attr lStar stands in)
core=$T/generated-sources/r/androidx/core/R.java
idx=$(sed -n 's/.*int ColorStateListItem_lStar *= *\([0-9]*\);.*/\1/p' $core)
perl -0pi -e "s/(public static final class styleable \{)/\$1\n        public static int ColorStateListItem_android_lStar=$idx;/" $core
find $T/generated-sources/r -name R.java -exec perl -0pi -e 's#/\*\*.*?\*/##gs' {} +
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$PWD/$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/$T/assets
android_custom_package=com.lanritro.pstvcm
PROPS
# TLS for the stub server: one certificate naming every host of stubs/hosts, trusted by the tests
if [ ! -f $T/stub-trust.jks ]; then
  san=$(awk '!/^#/ {for (i = 2; i <= NF; i++) printf "%sdns:%s", (n++ ? "," : ""), $i}' stubs/hosts)
  keytool -genkeypair -keystore $T/stub-server.jks -storepass changeit -keypass changeit -alias stub \
    -keyalg RSA -keysize 2048 -validity 3650 -dname CN=stubs -ext "san=$san" >/dev/null 2>&1
  keytool -exportcert -keystore $T/stub-server.jks -storepass changeit -alias stub -file $T/stub.cer >/dev/null 2>&1
  keytool -importcert -noprompt -keystore $T/stub-trust.jks -storepass changeit -alias stub -file $T/stub.cer >/dev/null 2>&1
fi
