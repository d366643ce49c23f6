#!/bin/bash
# Puts each AAR's classes on the class path (Maven leaves them off) and builds the app's and the
# libraries' resources with aapt, compiling the R classes that aapt writes. $1: target folder.
set -e
t=$1
rm -rf "$t/aar-x" "$t/r"
mkdir -p "$t/aar-x" "$t/r"
res=() pkgs=() seen=
for a in "$t"/aar/*.aar; do
    d=$t/aar-x/$(basename "$a" .aar)
    unzip -qo "$a" -d "$d"
    [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$t/classes"
    [ -d "$d/res" ] || continue
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")")
    # Some libraries ship the same resources; aapt refuses them twice.
    sum=$(cd "$d/res" && find . -type f | sort | xargs -r md5sum | md5sum)
    [[ $seen == *"$sum"* ]] || { seen+=" $sum"; res+=(-S "$d/res"); }
done
aapt package -f -m --auto-add-overlay --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
    -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -J "$t/r" -F "$t/resources.ap_"
javac -nowarn -d "$t/classes" $(find "$t/r" -name R.java)
