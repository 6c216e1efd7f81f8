#!/bin/sh
# Unpacks the AARs that Maven copied to target/aar, puts their classes on the class path and
# compiles the app's resources with theirs into target/resources.ap_, with an R class for each.
# The support-library AARs (android.support.*) bring classes only: their resources are the same
# names as androidx's, which would clash in one table, so their R classes come from the androidx set.
# aapt of Debian reads no <id name=".."/> tag: such tags are rewritten to <item type="id">.
set -e
t=target; res="-S src/main/res"
# the app's other packages that import an R of their own
pk=":com.teltario.service.cloudstorage:com.teltario.service.AccountAuthenticator:com.teltario.lite.facebook"
for f in $t/aar/*.aar; do
  d=${f%.aar}; rm -rf "$d"; mkdir -p "$d"; unzip -o -q "$f" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -o -q "$d/classes.jar" -d $t/classes
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1); pk="$pk:$p"
  case "$p" in android.support.*|android.arch.*) continue ;; esac
  if [ -d "$d/res" ]; then
    find "$d/res" -name '*.xml' -path '*values*' -exec sed -i 's|<id name="\([^"]*\)"/>|<item type="id" name="\1"/>|g' {} +
    res="$res -S $d/res"
  fi
done
# the test libraries' AARs (androidx.test, which Robolectric loads) bring classes for the tests only
for f in $t/aar-test/*.aar; do
  [ -f "$f" ] || continue
  unzip -o -q "$f" classes.jar -d "${f%.aar}" && unzip -o -q "${f%.aar}/classes.jar" -d $t/test-classes
done
mkdir -p $t/generated-sources/r $t/test-classes/com/android/tools
aapt package -f -m --auto-add-overlay --extra-packages "${pk#:}" -J $t/generated-sources/r -M src/main/AndroidManifest.xml $res -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk -F $t/resources.ap_
echo "android_resource_apk=$(pwd)/$t/resources.ap_" > $t/test-classes/com/android/tools/test_config.properties
