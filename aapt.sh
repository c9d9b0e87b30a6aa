#!/usr/bin/env bash
# Run by Maven in generate-sources: links src/main/res with the resources of every unpacked AAR
# (R.java for the app and each library package, and the resource apk Robolectric reads), after
# unpacking each AAR that Maven copied to target/aars; it also unpacks each AAR's classes.jar
# into target/classes so that they are on the class paths.
set -euo pipefail
cd "$(dirname "$0")"
T=target
mkdir -p $T/generated-sources/r $T/classes
args=(); pkgs=()
for a in $T/aars/*.aar; do
  d=${a%.aar}
  [ -d "$d" ] || (mkdir -p "$d" && cd "$d" && jar xf "../$(basename "$a")")
  [ -f "$d/classes.jar" ] && (cd $T/classes && jar xf "../../$d/classes.jar")
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    args+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
assets=(); [ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${args[@]}" \
  "${assets[@]}" -I /usr/share/android-framework-res/framework-res.apk -J $T/generated-sources/r \
  -F $T/resources.ap_ --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
