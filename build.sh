# Makes R.java and target/resources.ap_ with Debian's aapt, and the test config Robolectric reads.
# The androidx and Play Services libraries come as AARs: their classes are unpacked into target/classes, their
# resources join the aapt run, which also writes an R class for each of their packages.
set -e
mkdir -p target/generated-sources/r target/test-classes/com/android/tools target/classes
res=() packages=()
for a in target/aar/lib/*.aar; do
  d=${a%.aar}; rm -rf "$d"; mkdir -p "$d"; (cd "$d" && jar xf "../$(basename "$a")")
  (cd target/classes && jar xf "../../$d/classes.jar" && rm -rf META-INF)
  # This aapt knows <item type="id"> but not the newer <id> tag.
  if [ -d "$d/res" ]; then sed -i 's/<id name=/<item type="id" name=/' "$d"/res/values/*.xml; res+=(-S "$d/res"); fi
  if [ -s "$d/R.txt" ]; then packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")"); fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m -J target/generated-sources/r -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" --auto-add-overlay --extra-packages "$extra" -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk -F target/resources.ap_
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=com.obtera.ds.tytangps.za\n' "$PWD/target/resources.ap_" "$PWD/src/main/AndroidManifest.xml" > target/test-classes/com/android/tools/test_config.properties
for a in monitor idling; do mkdir -p target/aar/$a; (cd target/aar/$a && jar xf ../$a.aar classes.jar); done
