#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to $1/aars, puts their classes where the compilers and the tests
# see them (test-only AARs in test-classes), and runs Debian's aapt over the app's and the libraries'
# resources: the R sources, and $1/resources.ap_ with the test config that Robolectric reads.
set -euo pipefail
t=$1; aars=$t/aars
mkdir -p "$t/classes" "$t/test-classes/com/android/tools" "$t/generated-sources/r"
order=$(tr ':' ' ' < "$aars/order.txt")
for f in "$aars"/*.aar; do
  d=${f%.aar}; rm -rf "$d"; unzip -q -o "$f" -d "$d"
  case " $order " in *" $f "*) out=$t/classes ;; *) out=$t/test-classes ;; esac
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -q -o "$j" -d "$out"; done
done
# aapt's own -S order: the app, then each library before its dependencies (Maven's class path order).
res=(); pkgs=()
for f in $order; do
  d=${f%.aar}
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
  [ -d "$d/res" ] || continue
  find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
  res+=(-S "$d/res")
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res[@]}" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -J "$t/generated-sources/r" -F "$t/resources.ap_"
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.example.udpserver\n' \
  "$PWD/src/main/AndroidManifest.xml" "$t/resources.ap_" > "$t/test-classes/com/android/tools/test_config.properties"
