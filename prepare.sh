#!/usr/bin/env bash
# Run by Maven (generate-sources): gets Capacitor from npm, puts the Android libraries' classes on
# the class path and compiles the manifest, resources and assets with Debian's aapt into the
# resource apk that Robolectric loads.
set -euo pipefail
cd "$(dirname "$0")"
t=target
[ -d node_modules/@capacitor/android ] || npm ci --no-audit --no-fund --ignore-scripts
cap=node_modules/@capacitor/android/capacitor/src/main
rm -rf $t/aar $t/assets $t/generated-sources/aapt
mkdir -p $t/classes $t/aar $t/assets $t/generated-sources/aapt $t/test-classes/com/android/tools
for jar in $t/deps/*.jar; do unzip -qo "$jar" -d $t/classes; done
packages=()
for aar in $t/deps/*.aar; do
  dir=$t/aar/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d $t/classes
  done
  package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
  # androidx.viewpager's R is committed with the app's sources.
  if [ -s "$dir/R.txt" ] && [ "$package" != androidx.viewpager ]; then packages+=("$package"); fi
done
rm -f $t/classes/META-INF/*.SF $t/classes/META-INF/*.RSA $t/classes/META-INF/*.DSA
find $t/classes -name module-info.class -delete
# Debian's aapt links against Android 10's framework: drop or rename what it does not know.
rm -rf $t/aar/core-splashscreen-*/res/values-v31
sed -i 's|<attr name="android:lStar"/>|<attr name="android_lStar" format="float"/>|' $t/aar/core-1.*/res/values/values.xml
sed -i 's|<id name=|<item type="id" name=|g' $t/aar/*/res/values/values.xml
cp -r src/main/assets/. $cap/assets/. $t/assets/
res=(-S src/main/res -S $cap/res)
for dir in $t/aar/*/res; do res+=(-S "$dir"); done
extra=$(IFS=:; echo "com.getcapacitor.android:${packages[*]}")
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" -A $t/assets \
  -J $t/generated-sources/aapt --extra-packages "$extra" -F $t/resources.ap_
# The app's own R.java is committed.
rm -rf $t/generated-sources/aapt/com/opitor
# The messenger server stand-in's certificate, a trust store holding it, and a hosts file that
# points the app's server host at this machine (used through surefire's and the start's settings).
m=$t/messenger
if [ ! -f $m/truststore.p12 ]; then
  mkdir -p $m
  keytool -genkeypair -alias messenger -keyalg EC -groupname secp256r1 -validity 3650 \
    -dname CN=app.messenger.example -ext SAN=dns:app.messenger.example \
    -storetype PKCS12 -keystore $m/server.p12 -storepass changeit
  keytool -exportcert -alias messenger -keystore $m/server.p12 -storepass changeit -file $m/server.crt
  keytool -importcert -noprompt -alias messenger -file $m/server.crt \
    -storetype PKCS12 -keystore $m/truststore.p12 -storepass changeit
fi
echo "127.0.0.1 app.messenger.example localhost" > $m/hosts
cat > $t/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.ap_
android_custom_package=com.synedex.adjutant
PROPS
