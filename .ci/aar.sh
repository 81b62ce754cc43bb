#!/bin/sh
# Unpack AARs (target/aar/*): classes into target/classes (test-only ones into target/test-classes), res through aapt.
set -e
T=target; X=$T/aar/x; G=$T/generated-sources/r; M=src/main/AndroidManifest.xml
rm -rf $X $G; mkdir -p $X $G $T/classes $T/test-classes $T/tmp
S=; A=; P=com.dratavia.ideallife:com.dratavia.devtool:com.sollenia.sdk
if [ -d src/main/res ]; then S="-S src/main/res"; fi
if [ -d src/main/assets ]; then A="-A src/main/assets"; fi
for f in $T/aar/all/*.aar; do
  n=$(basename $f .aar); d=$X/$n; unzip -qo $f -d $d; o=$T/test-classes
  if [ -f $T/aar/main/$n.aar ]; then
    o=$T/classes; [ -d $d/res ] && S="$S -S $d/res"
    P=$P:$(grep -oE '(^|\s)package="[^"]+"' $d/AndroidManifest.xml | head -1 | cut -d'"' -f2)
  fi
  for j in $d/classes.jar $d/libs/*.jar; do [ -f $j ] && unzip -qo $j -d $o -x 'META-INF/MANIFEST.MF' 'META-INF/*.kotlin_module'; done
done
aapt package -f -m --auto-add-overlay --no-version-vectors -M $M $S $A \
  -I /usr/share/android-framework-res/framework-res.apk -J $G --extra-packages $P -F $T/resources.ap_
find $G -name Manifest.java -delete  # the app has its own
