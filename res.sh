#!/bin/bash
# Called by the pom: unpacks the AARs' classes into target/classes and links their res with
# Capacitor's ($1) by aapt2, giving R.java, target/app.ap_ and Robolectric's test_config.properties.
set -e
cap=$PWD/$1 t=$PWD/target
cd $t; rm -rf x r res assets; mkdir -p x r res assets classes/com/android/tools
cp -r $cap/assets/. ../src/main/assets/. assets
(cd x && jar xf ../aar/android-all-13-*.jar resources.arsc AndroidManifest.xml && jar cfM0 ../fw.apk resources.arsc AndroidManifest.xml)
aapt2 compile --dir $cap/res -o res/capacitor.zip
P=com.getcapacitor.android
for a in aar/*.aar; do
    n=$(basename $a .aar); mkdir x/$n; (cd x/$n && jar xf ../../$a)
    for j in x/$n/classes.jar x/$n/libs/*.jar; do [ -f $j ] && (cd classes && jar xf ../$j); done
    [ -d x/$n/res ] && aapt2 compile --dir x/$n/res -o res/$n.zip
    [ -s x/$n/R.txt ] && P=$P:$(grep -o 'package="[^"]*"' x/$n/AndroidManifest.xml | cut -d'"' -f2)
done
aapt2 link -o app.ap_ -I fw.apk --manifest ../src/main/AndroidManifest.xml --auto-add-overlay \
    $(printf -- '-R %s ' res/*.zip) -A assets --java r --extra-packages $P
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=cn.bralarel.app\n' \
    $t/../src/main/AndroidManifest.xml $t/app.ap_ > classes/com/android/tools/test_config.properties
