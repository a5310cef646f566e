#!/usr/bin/env bash
# Run by Maven in generate-sources: puts the AARs' classes on the class path (main AARs into
# target/classes, test-only ones into target/test-classes) and makes R and the resources apk with aapt.
set -eu
t=target
mkdir -p $t/aar/unpacked $t/classes $t/test-classes $t/generated-sources/r
res=(-S src/main/res) pkgs=()
for aar in $t/aar/test/*.aar; do
  name=$(basename "$aar" .aar) d=$t/aar/unpacked/$name
  rm -rf "$d" && unzip -qo "$aar" -d "$d"
  out=$t/test-classes
  if [ -f $t/aar/main/$name.aar ]; then
    out=$t/classes
    if [ -d "$d/res" ]; then
      # aapt v1 wants ids as items
      find "$d/res" -name '*.xml' -path '*values*' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
      res+=(-S "$d/res")
    fi
    if [ -s "$d/R.txt" ]; then
      pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    fi
  fi
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$out"
  done
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk -J $t/generated-sources/r \
  --extra-packages "$extra" -F $t/resources.ap_
