# Makes R.java and target/resources.ap_ with Debian's aapt, and the test config Robolectric reads.
set -e
mkdir -p target/generated-sources/r target/test-classes/com/android/tools
aapt package -f -m -J target/generated-sources/r -M src/main/AndroidManifest.xml -S src/main/res -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk -F target/resources.ap_
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=com.obtera.ds.tytangps.za\n' "$PWD/target/resources.ap_" "$PWD/src/main/AndroidManifest.xml" > target/test-classes/com/android/tools/test_config.properties
for a in monitor idling; do mkdir -p target/aar/$a; (cd target/aar/$a && jar xf ../$a.aar classes.jar); done
