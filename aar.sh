#!/usr/bin/env bash
# Membongkar AAR dari target/aar (classes.jar ke target/classes), lalu aapt Debian membuat R dan
# paket sumber daya target/app.apk untuk aplikasi dan pustaka-pustakanya.
set -e
cd target
rm -rf aar-x gen && mkdir -p aar-x gen classes
res=() paket=()
for aar in aar/*.aar; do
  d=aar-x/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d classes
  if [ -d "$d/res" ]; then
    # aapt 1 tidak mengenal <id name=.../>
    find "$d/res" -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
    res+=(-S "$d/res")
  fi
  [ -s "$d/R.txt" ] && paket+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
done
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J gen -F app.apk \
  --extra-packages "$(IFS=:; echo "${paket[*]}")"
javac -nowarn -d classes $(find gen -name R.java)
