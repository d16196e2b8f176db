#!/bin/bash
# Android glue for a plain Maven build (no Android SDK, no Gradle).
# usage: android-res.sh <basedir> <target dir> [test]
#  - explodes every AAR that maven-dependency-plugin copied into target/aar
#  - unzips each AAR's classes.jar (and libs/*.jar) into target/classes, so Maven's compile and
#    test class paths see them (Maven itself ignores type=aar); META-INF/*.kotlin_module files are
#    renamed per AAR so that two libraries with the same Kotlin module name don't overwrite each other
#  - runs Debian's aapt once over the app's res plus every AAR's res: R.java for the app package,
#    com.zallevio.eatsters.common and every AAR package (same ids everywhere), and the compiled
#    resources apk that Robolectric's binary resource mode loads
#  - writes com/android/tools/test_config.properties for Robolectric
set -euo pipefail
base=$1
target=$2
aars=$target/aar
ex=$target/aar-exploded
gen=$target/generated-sources/r
cls=$target/classes
rob=$target/generated-test-resources/robolectric
apk=$target/robolectric/resources.ap_
framework=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
app_pkg=com.zallevio.eatsters
# com.stripe.android: the app uses com.stripe.android.R.drawable.stripe_ic_* (stripe-android is replaced
# by stubs/android, the two drawables are in src/main/res)
extra_pkgs=(com.zallevio.eatsters.common com.stripe.android)

# test mode: AARs that only the tests use (androidx.test:monitor, espresso-idling-resource, ...,
# copied by the copy-test-aars execution to target/aar-test): classes only, into target/test-classes
if [ "${3:-}" = test ]; then
  tcls=$target/test-classes
  mkdir -p "$tcls/META-INF"
  n_test=0
  for a in "$target"/aar-test/*.aar; do
    [ -e "$a" ] || continue
    n=$(basename "$a" .aar)
    d=$target/aar-test-exploded/$n
    if [ ! -f "$d/.done" ] || [ "$a" -nt "$d/.done" ]; then
      rm -rf "$d"; mkdir -p "$d"
      unzip -qo "$a" -d "$d"
      touch "$d/.done"
    fi
    # unpack each time: test-classes may have been cleaned without target/aar-test-exploded
    for j in "$d/classes.jar" "$d"/libs/*.jar; do
      [ -f "$j" ] || continue
      unzip -qqo "$j" -d "$tcls" -x 'META-INF/*' || [ $? -eq 11 ]
      for m in $(unzip -Z1 "$j" 'META-INF/*.kotlin_module' 2>/dev/null || true); do
        unzip -p "$j" "$m" > "$tcls/META-INF/aar-$n-$(basename "$m")"
      done
    done
    n_test=$((n_test+1))
  done
  echo "android-res test: $n_test test AARs unpacked into $tcls"
  exit 0
fi

command -v aapt >/dev/null || { echo "aapt missing: apt-get install aapt android-framework-res" >&2; exit 1; }
[ -f "$framework" ] || { echo "$framework missing: apt-get install android-framework-res" >&2; exit 1; }
mkdir -p "$ex" "$gen" "$cls/META-INF" "$rob/com/android/tools" "$(dirname "$apk")"

res_args=()
[ -d "$base/src/main/res" ] && res_args+=(-S "$base/src/main/res")
for a in "$aars"/*.aar; do
  [ -e "$a" ] || continue
  n=$(basename "$a" .aar)
  d=$ex/$n
  if [ ! -f "$d/.done" ] || [ "$a" -nt "$d/.done" ]; then
    rm -rf "$d"; mkdir -p "$d"
    unzip -qo "$a" -d "$d"
    for j in "$d/classes.jar" "$d"/libs/*.jar; do
      [ -f "$j" ] || continue
      unzip -qqo "$j" -d "$cls" -x 'META-INF/*' || [ $? -eq 11 ]  # 11: nothing outside META-INF
      for m in $(unzip -Z1 "$j" 'META-INF/*.kotlin_module' 2>/dev/null || true); do
        unzip -p "$j" "$m" > "$cls/META-INF/aar-$n-$(basename "$m")"
      done
    done
    # aapt 1 rejects two things that AGP 4+ writes into library values files:
    #  <id name="x"/> (aapt 1 only knows <item type="id" name="x"/>), and the same <attr> twice in
    #  one <declare-styleable> (constraintlayout 2.x); rewrite the first, drop the repeats
    for v in "$d"/res/values*/*.xml; do
      [ -f "$v" ] || continue
      perl -0pi -e 's{<id name="([^"]+)"\s*(?:/>|>\s*</id>)}{<item type="id" name="$1"/>}g;
        s{<attr\s+format="[^"]*"\s+name="(android:[^"]+)"}{<attr name="$1"}g;
        s{<attr\s+name="(android:[^"]+)"\s+format="[^"]*"}{<attr name="$1"}g;
        s{(<declare-styleable\b.*?</declare-styleable>)}{my $b=$1; my %s; $b=~s/(\s*<attr name="([^"]+)"[^>]*?\/>)/$s{$2}++ ? "" : $1/ge; $b}gse' "$v"
    done
    # aapt 2 lets a layout say @id/x before @+id/x; aapt 1 wants every id declared beforehand
    if [ -d "$d/res" ]; then
      ids=$(grep -rhoE '@\+id/[A-Za-z0-9_]+' "$d/res" | sed 's|@+id/||' | sort -u || true)
      if [ -n "$ids" ]; then
        mkdir -p "$d/res/values"
        { echo '<?xml version="1.0" encoding="utf-8"?><resources>'
          for i in $ids; do echo "<item type=\"id\" name=\"$i\"/>"; done
          echo '</resources>'; } > "$d/res/values/aapt1-ids.xml"
      fi
    fi
    touch "$d/.done"
  fi
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then res_args+=(-S "$d/res"); fi
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$p" ] && extra_pkgs+=("$p")
done
mkdir -p "$cls/META-INF"

manifest=$base/src/main/AndroidManifest.xml
extra=$(printf '%s\n' "${extra_pkgs[@]}" | grep -vx "$app_pkg" | sort -u | paste -sd: -)
# aapt writes into a scratch folder; only R.java files whose text changed replace those in $gen, so an
# unchanged R keeps its time stamp and javac's stale-source check can skip the ~250 MB of R.java
genTmp=$target/generated-sources/r.tmp
rm -rf "$genTmp"; mkdir -p "$genTmp" "$gen"
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$manifest" -I "$framework" "${res_args[@]}" \
  -J "$genTmp" --custom-package "$app_pkg" --extra-packages "$extra" \
  -F "$apk"
changed=0
while IFS= read -r rel; do
  if ! cmp -s "$genTmp/$rel" "$gen/$rel"; then
    mkdir -p "$(dirname "$gen/$rel")"; cp -f "$genTmp/$rel" "$gen/$rel"; changed=$((changed+1))
  fi
done < <(cd "$genTmp" && find . -name '*.java')
# drop R files of packages that are gone
while IFS= read -r rel; do
  [ -e "$genTmp/$rel" ] || rm -f "$gen/$rel"
done < <(cd "$gen" && find . -name '*.java')
rm -rf "$genTmp"
echo "android-res: $changed R.java files changed"

cat > "$rob/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$manifest
android_resource_apk=$apk
android_custom_package=$app_pkg
EOF
echo "android-res: $(ls "$aars"/*.aar 2>/dev/null | wc -l) AARs, R for $(echo "$extra" | tr : '\n' | wc -l) extra packages"
