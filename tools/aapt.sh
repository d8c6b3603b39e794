#!/bin/bash
# Puts the support library AARs' classes on the classpath (target/classes, target/test-classes) and
# compiles the app's resources with theirs into R and target/resources.ap_, which Robolectric reads.
set -e
T=target
mkdir -p $T/generated-sources/r $T/classes $T/test-classes/com/android/tools
for a in $T/aars/*.aar; do
    unzip -qo "$a" -d "${a%.aar}"
done
for j in $(find $T/aars -name classes.jar -o -path '*/libs/*.jar'); do
    case $j in
        */androidx.*) unzip -qqo "$j" -d $T/test-classes -x 'META-INF/*' ;;
        *) unzip -qqo "$j" -d $T/classes -x 'META-INF/*' ;;
    esac
done
RES=() PKGS=()
for m in $(find $T/aars -name AndroidManifest.xml -not -path '*/androidx.*'); do
    d=$(dirname "$m")
    if [ -d "$d/res" ]; then
        RES+=(-S "$d/res")
        PKGS+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$m" | head -1)")
    fi
done
aapt package -f -m --auto-add-overlay --extra-packages "$(IFS=:; echo "${PKGS[*]}")" \
    -M src/main/AndroidManifest.xml -S src/main/res "${RES[@]}" -A src/main/assets \
    -I /usr/share/android-framework-res/framework-res.apk -J $T/generated-sources/r -F $T/resources.ap_
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$PWD/$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_custom_package=com.brimetia.sgtransport
PROPS
