#!/bin/sh
# Puts the androidx AARs' classes into target/classes and builds the resource table with Debian's aapt:
# Maven puts no AAR on a class path. Run by Maven in generate-sources.
set -e
cd "$(dirname "$0")/.."
T=target/aars
[ -f $T/done ] && exit 0
rm -rf $T && mkdir -p $T target/classes target/gen
deps=""
for line in \
  androidx.activity:activity,activity-compose:1.9.3 \
  androidx.compose.runtime:runtime-android,runtime-saveable-android:1.7.6 \
  androidx.compose.ui:ui-android,ui-geometry-android,ui-graphics-android,ui-text-android,ui-unit-android,ui-util-android:1.7.6 \
  androidx.compose.foundation:foundation-android,foundation-layout-android:1.7.6 \
  androidx.compose.animation:animation-android,animation-core-android:1.7.6 \
  androidx.compose.material:material-ripple-android:1.7.6 \
  androidx.compose.material3:material3-android:1.3.1 \
  androidx.core:core:1.13.1 \
  androidx.arch.core:core-runtime:2.2.0 \
  androidx.autofill:autofill:1.0.0 \
  androidx.customview:customview-poolingcontainer:1.0.0 \
  androidx.emoji2:emoji2:1.3.0 \
  androidx.graphics:graphics-path:1.0.1 \
  androidx.interpolator:interpolator:1.0.0 \
  androidx.lifecycle:lifecycle-runtime-android,lifecycle-runtime-compose-android,lifecycle-viewmodel-android,lifecycle-viewmodel-savedstate:2.8.3 \
  androidx.savedstate:savedstate:1.2.1 \
  androidx.test:monitor:1.8.0
do
  g=${line%%:*}; v=${line##*:}; names=${line#*:}; names=${names%:*}
  for a in $(echo "$names" | tr , ' '); do
    deps="$deps<dependency><groupId>$g</groupId><artifactId>$a</artifactId><version>$v</version><type>aar</type>
<exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>"
  done
done
cat > $T/pom.xml <<POM
<project><modelVersion>4.0.0</modelVersion><groupId>local</groupId><artifactId>aars</artifactId><version>1</version>
<dependencies>$deps</dependencies></project>
POM
mvn -B -q -f $T/pom.xml org.apache.maven.plugins:maven-dependency-plugin:3.8.1:copy-dependencies -DoutputDirectory=.
res="" pkgs=""
for aar in $T/*.aar; do
  d=${aar%.aar}
  unzip -q -o "$aar" -d "$d"
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d target/classes
  done
  pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")"
  if [ -d "$d/res" ]; then
    # aapt 10 rejects <id name=.../> and API 31's android:lStar.
    find "$d/res" -name '*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/g' -e '/android:lStar/d' {} +
    res="$res -S $d/res"
  fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $res \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "${pkgs#:}" \
  -J target/gen -F target/easyapkextractor.ap_
# The app's own R is the committed R.java; the libraries' R classes are compiled here.
javac -nowarn -d target/classes $(find target/gen -name R.java ! -path '*/belvanex/*')
touch $T/done
