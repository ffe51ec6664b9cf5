#!/usr/bin/env bash
# Build step run by Maven in generate-sources (see pom.xml):
#  1. unpacks the androidx AARs, puts their classes in target/classes, collects their res folders;
#  2. links the resources with Debian's aapt into R classes and target/lynxed.ap_;
#  3. compiles src/main/proto with protoc;
#  4. builds the ENet JNI library (stubs/enet) against Debian's libenet;
#  5. writes Robolectric's test_config.properties.
set -euo pipefail
target=$1
javahome=$2
base=$(pwd)

mkdir -p "$target/aar" "$target/classes" "$target/generated-sources/r" "$target/generated-sources/proto" \
         "$target/native" "$target/test-classes/com/android/tools"

resargs=()
packages="com.bravoto.sdk"
for aar in "$target"/aars/*.aar; do
  dir="$target/aar/$(basename "$aar" .aar)"
  [ -d "$dir" ] || unzip -qo "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$target/classes"
  [ -d "$dir/res" ] && resargs+=(-S "$dir/res")
  packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)"
done
packages=$(echo "$packages" | tr ':' '\n' | sort -u | paste -sd: -)

aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${resargs[@]}" \
  --extra-packages "$packages" -I /usr/share/android-framework-res/framework-res.apk \
  -A src/main/assets -J "$target/generated-sources/r" -F "$target/lynxed.ap_"

protoc --java_out="$target/generated-sources/proto" -I src/main/proto src/main/proto/*.proto

gcc -shared -fPIC -O2 -I"$javahome/include" -I"$javahome/include/linux" \
    stubs/enet/enet_android.c -lenet -o "$target/native/libenet-android.so"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/lynxed.ap_
android_merged_assets=$base/src/main/assets
android_custom_package=com.bravoto.lynxed
PROPS
