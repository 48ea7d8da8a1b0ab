set -e
cd "$(dirname "$0")/../target"
for a in aars/*.aar; do d=${a%.aar}; mkdir -p $d; unzip -qo $a -d $d; done
for d in aars/*/; do [ -f $d/classes.jar ] && unzip -qo $d/classes.jar -d classes -x 'META-INF/MANIFEST.MF'; done
rm -rf libres gen-r; mkdir -p libres gen-r
S=""; P=""
for d in aars/*/; do n=$(basename $d); P="$P:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -1)"; [ -d $d/res ] || continue; cp -r $d/res libres/$n; S="$S -S libres/$n"; done
find libres -path '*values*' -name '*.xml' | xargs sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g; /android:lStar/d'
aapt package -m -f --auto-add-overlay --non-constant-id -M ../src/main/AndroidManifest.xml -S ../src/main/res $S -I /usr/share/android-framework-res/framework-res.apk -F resources.ap_ -J gen-r --extra-packages ${P#:}
mkdir -p test-classes/com/android/tools
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.galvalia.stk\n' "$(cd ..; pwd)/src/main/AndroidManifest.xml" "$PWD/resources.ap_" > test-classes/com/android/tools/test_config.properties
for a in test-aars/*.aar; do unzip -qo $a classes.jar -d ${a%.aar} && unzip -qo ${a%.aar}/classes.jar -d test-classes -x 'META-INF/MANIFEST.MF'; done
