#!/usr/bin/env bash
# Run by Maven (generate-sources): puts the classes of the AARs that Maven copied to target/aar on
# the class paths, and links the app's resources with every AAR's into target/resources.ap_ and
# the R classes, with Debian's aapt, for Robolectric's binary resources.
set -euo pipefail
target=$1
base=$(cd "$(dirname "$0")/.." && pwd)
aar=$target/aar
gen=$target/generated-sources/r
rm -rf "$gen" "$aar/x"
mkdir -p "$gen" "$target/classes" "$target/test-classes/com/android/tools"
res=() packages=()
for scope in main test; do
  out=$target/classes
  [ $scope = test ] && out=$target/test-classes
  for f in "$aar/$scope"/*.aar; do
    [ -e "$f" ] || continue
    [ $scope = test ] && [ -e "$aar/main/$(basename "$f")" ] && continue
    d=$aar/x/$(basename "$f" .aar)
    mkdir -p "$d"
    unzip -qo "$f" -d "$d"
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
      [ -e "$jar" ] && unzip -qo "$jar" -d "$out"
    done
    [ $scope = main ] || continue
    if [ -d "$d/res" ]; then
      # aapt v1 rejects <id name="x"/> in values.
      find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i 's/<id name="\([^"]*\)"[^>]*\/>/<item type="id" name="\1"\/>/g' {} +
      res+=(-S "$d/res")
    fi
    package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)
    # androidx.lifecycle.runtime's R is in the sources.
    [ "$package" = androidx.lifecycle.runtime ] || packages+=("$package")
  done
done

# Debian's framework-res.apk (API 29) lacks android:attr/lStar (API 31), which androidx.core uses.
lstar=$aar/x/lstar
mkdir -p "$lstar/res/values"
echo '<manifest package="android"/>' > "$lstar/AndroidManifest.xml"
cat > "$lstar/res/values/attrs.xml" <<'EOF'
<resources>
  <attr name="lStar" format="float"/>
  <public type="attr" name="lStar" id="0x01010647"/>
</resources>
EOF
aapt package -f -x -M "$lstar/AndroidManifest.xml" -S "$lstar/res" -F "$lstar/lstar.apk"

aapt package -f -m --auto-add-overlay --non-constant-id \
  -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -I "$lstar/lstar.apk" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -J "$gen" -F "$target/resources.ap_" 2> "$aar/x/aapt.log" || { cat "$aar/x/aapt.log"; exit 1; }

cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=albenix.app
EOF
