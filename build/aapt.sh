#!/usr/bin/env bash
# The Android part of the Maven build (run by exec-maven-plugin at generate-sources):
# unpacks the AARs that maven-dependency-plugin copied, puts their classes on the class path (unzipped
# into the classes dir), makes R for the app and every library package plus the resource table
# (resources.ap_) with Debian's aapt, and writes Robolectric's test_config.properties.
# Args: basedir build.dir aar.dir r.dir classes.dir test-classes.dir
set -euo pipefail
base=$1 build=$2 aars=$3 rdir=$4 classes=$5 testclasses=$6
manifest=$base/src/main/AndroidManifest.xml
fw=/usr/share/android-framework-res/framework-res.apk

command -v aapt >/dev/null || { echo "aapt.sh: aapt missing: apt-get install -y aapt android-framework-res" >&2; exit 1; }
[ -f "$fw" ] || { echo "aapt.sh: $fw missing: apt-get install -y android-framework-res" >&2; exit 1; }
command -v unzip >/dev/null || { echo "aapt.sh: unzip missing: apt-get install -y unzip" >&2; exit 1; }
[ -f "$manifest" ] || { echo "aapt.sh: $manifest missing" >&2; exit 1; }

mkdir -p "$classes" "$testclasses/com/android/tools" "$rdir"
stamp=$aars/.unpacked
cstamp=$classes/.aar-classes
res_args=() pkgs=()
for f in "$aars"/files/*.aar; do
  name=$(basename "$f" .aar)
  d=$aars/$name
  if [ ! -f "$stamp" ] || [ "$f" -nt "$stamp" ] || [ ! -d "$d" ]; then
    rm -rf "$d" && mkdir -p "$d"
    unzip -q -o "$f" -d "$d"
  fi
  # library classes onto the compile + test class path
  if [ ! -f "$cstamp" ] || [ "$f" -nt "$cstamp" ]; then
    for j in "$d/classes.jar" "$d"/libs/*.jar; do
      [ -f "$j" ] && unzip -q -o "$j" -d "$classes"
    done
  fi
  [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] && res_args+=(-S "$d/res")
  if [ -f "$d/AndroidManifest.xml" ]; then
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    [ -n "$p" ] && pkgs+=("$p")
  fi
done
touch "$stamp"
rm -rf "$classes/module-info.class" "$classes/META-INF/versions" "$classes"/META-INF/*.SF "$classes"/META-INF/*.RSA "$classes"/META-INF/*.DSA
touch "$cstamp"

app_res=()
[ -d "$base/src/main/res" ] && app_res=(-S "$base/src/main/res")
assets=()
[ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | grep -vx 'com.client.pedius' | paste -sd: -)

rm -rf "$rdir" && mkdir -p "$rdir"
if ! aapt package -f -m --auto-add-overlay -M "$manifest" "${app_res[@]}" "${res_args[@]}" \
    -I "$fw" -J "$rdir" --extra-packages "$extra" "${assets[@]}" -F "$build/resources.ap_"; then
  echo "aapt.sh: aapt FAILED (see the errors above)" >&2
  exit 1
fi

cat > "$testclasses/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$(cd "$build" && pwd)/resources.ap_
android_merged_manifest=$manifest
android_custom_package=com.client.pedius
EOF
