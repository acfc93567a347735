#!/bin/bash
# Unpacks the AARs, puts their classes in the class output folder (Maven puts no AAR on a class
# path), then makes R.java (for the app and each library package) and the resources APK that
# Robolectric loads, with Debian's aapt. aapt 1 reads the libraries' modern resources only after
# a few plain text rewrites of a copy of each library's res/ (see the README).
# Usage: aapt.sh <folder of AARs> <class output folder> <R.java output folder> <resources APK> <framework-res.apk>
set -e
aars=$1 classes=$2 gen=$3 apk=$4 framework=$5
root=$(cd "$(dirname "$0")/.." && pwd)
libres=$(dirname "$apk")/aar-res
rm -rf "$libres" "$gen" && mkdir -p "$libres" "$gen" "$classes"
args=() packages=()
for file in "$aars"/*.aar; do
    aar=${file%.aar} name=$(basename "${file%.aar}")
    rm -rf "$aar" && mkdir "$aar" && (cd "$aar" && jar xf "$file")
    for jar in "$aar"/classes.jar "$aar"/libs/*.jar; do
        [ -f "$jar" ] && (cd "$classes" && jar xf "$jar")
    done
    [ -n "$(ls -A "$aar/res" 2>/dev/null)" ] || continue
    cp -r "$aar/res" "$libres/$name"
    rm -rf "$libres/$name"/*-v3[1-9]* "$libres/$name"/*-v[4-9][0-9]*
    find "$libres/$name" -path '*/values*/*.xml' -exec perl -0pi -e '
        s/<id name="([^"]*)"\s*\/>/<item type="id" name="$1"\/>/g;
        s/<attr name="android:lStar"\s*\/>//g;
        s/(<attr) format="[^"]*"( name="android:[^"]*")/$1$2/g;
        s/(<attr name="android:[^"]*") format="[^"]*"/$1/g;
        s/<dimen name="([^"]*)">([^<]*%)<\/dimen>/<item name="$1" type="dimen" format="fraction">$2<\/item>/g;
    ' {} +
    find "$libres/$name" -path '*/layout*/*.xml' -exec perl -pi -e 's/"\@id\//"\@+id\//g' {} +
    args+=(-S "$libres/$name")
    packages+=("$(perl -ne 'print $1 if /package="([^"]*)"/' "$aar/AndroidManifest.xml")")
done
aapt package -f -m -J "$gen" -M "$root/src/main/AndroidManifest.xml" -S "$root/src/main/res" "${args[@]}" \
    -I "$framework" --auto-add-overlay --extra-packages "$(IFS=:; echo "${packages[*]}")" -F "$apk"
# androidx.core reads R.styleable.ColorStateListItem_android_lStar, which aapt 1 does not make.
find "$gen" -name R.java -exec perl -pi -e \
    's/^(\s*)public static (final )?int ColorStateListItem_lStar\s*=\s*(\d+);/$&\n$1public static $2int ColorStateListItem_android_lStar=$3;/' {} +
