#!/bin/sh
# Build step, run by pom.xml: unpacks the AARs that Maven copied to target/aar, puts their
# classes in target/classes, links the app's resources with theirs through Debian's aapt and
# tells Robolectric where the resources, manifest and assets are.
set -e
cd "$(dirname "$0")"
t=$PWD/target
S=""; P=""
mkdir -p "$t/classes" "$t/test-classes/com/android/tools"
for a in "$t"/aar/*.aar; do
    d=${a%.aar}
    rm -rf "$d"; mkdir "$d"
    (cd "$d" && jar xf "$a")
    if [ -f "$d/classes.jar" ]; then (cd "$t/classes" && jar xf "$d/classes.jar"); fi
    if [ -d "$d/res" ]; then
        # aapt reads ids as items, not as the <id> tags of newer tools, and its framework
        # has no android:lStar (API 31).
        find "$d/res" -path "*/values*/*.xml" -exec sed -i -e 's/<id name=/<item type="id" name=/' \
            -e '/name="android:lStar"/d' {} +
        S="$S -S $d/res"
        P="$P:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")"
    fi
done
rm -rf "$t/r"; mkdir -p "$t/r"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $S \
    -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "${P#:}" -J "$t/r" -F "$t/resources.apk"
# The app's own R is src/main/java/com/dallanix/shwordrest/R.java.
rm "$t/r/com/dallanix/shwordrest/R.java"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<END
android_resource_apk=$t/resources.apk
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_custom_package=com.dallanix.shwordrest
END
