#!/usr/bin/env bash
# Does for Maven what the Android Gradle plugin would: puts the classes of every AAR and the R classes
# (made by Debian's aapt from src/main/res) into one jar, target/android/android-deps.jar, with
# Robolectric's test_config.properties; then runs Maven with the arguments given.
set -euo pipefail
cd "$(dirname "$0")"
out=$PWD/target/android; repo=$HOME/.m2/repository; jar=$out/android-deps.jar
dep="mvn -B -q org.apache.maven.plugins:maven-dependency-plugin:3.8.1"
isaar() { grep -qs '<packaging>aar</packaging>' "$repo/${1//.//}/$2/$3/$2-$3.pom"; }
mkdir -p $out/empty; [ -f $jar ] || jar cf $jar -C $out/empty .

if [ ! -s $out/aars.txt ] || [ pom.xml -nt $out/aars.txt ]; then
  # 1. An AAR that a POM names as a jar gets an empty jar in the local repository, marked as installed.
  $dep:collect -DoutputFile=$out/collect.txt
  grep -oE '[^ ]+:jar:[^ :]+' $out/collect.txt | while IFS=: read g a t v; do
    d=$repo/${g//.//}/$a/$v
    if isaar $g $a $v && [ ! -f $d/$a-$v.jar ]; then
      jar cf $d/$a-$v.jar -C $out/empty . && echo "$a-$v.jar>=" >> $d/_remote.repositories
    fi
  done
  # 2. The highest version of every AAR in the tree, the versions that lost a conflict included.
  $dep:tree -Dverbose -DoutputFile=$out/tree.txt
  grep -oE '[a-zA-Z0-9_.-]+:[a-zA-Z0-9_.-]+:(jar|aar):[^ :)]+' $out/tree.txt | sort -u | while IFS=: read g a t v; do
    if isaar $g $a $v; then echo "$g $a $v"; fi
  done | sort -k1,2 -k3V | awk '{last[$1" "$2]=$3} END {for (k in last) print k, last[k]}' > $out/aars.tmp
  # 3. Those AARs unpacked: classes into classes/, resources into res/NAME, manifests' packages.
  { echo '<project><modelVersion>4.0.0</modelVersion><groupId>x</groupId><artifactId>aars</artifactId><version>1</version><dependencies>'
    while read g a v; do
      echo "<dependency><groupId>$g</groupId><artifactId>$a</artifactId><version>$v</version><type>aar</type>"
      echo '<exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>'
    done < $out/aars.tmp
    echo '</dependencies></project>'; } > $out/aars.xml
  rm -rf $out/aar $out/classes $out/res $out/x; mkdir -p $out/classes $out/res $out/x
  $dep:copy-dependencies -f $out/aars.xml -DoutputDirectory=$out/aar
  for f in $out/aar/*.aar; do
    n=$(basename $f .aar); x=$out/x/$n; unzip -qo $f -d $x
    for c in $x/classes.jar $x/libs/*.jar; do if [ -f $c ]; then unzip -qo $c -d $out/classes; fi; done
    if [ -d $x/res ]; then mv $x/res $out/res/$n; fi
    sed -n 's/.*package="\([^"]*\)".*/\1/p' $x/AndroidManifest.xml | head -1
  done | sort -u > $out/packages.txt
  # Debian's aapt reads neither <id name=".."/> nor android:lStar.
  find $out/res -path '*/values*/*.xml' -exec sed -i -e 's/<id name="\([^"]*\)"[^>]*\/>/<item type="id" name="\1"\/>/g' -e '/<attr name="android:lStar"/d' {} +
  mv $out/aars.tmp $out/aars.txt
fi

if [ $out/aars.txt -nt $jar ] || [ -n "$(find pom.xml src/main/AndroidManifest.xml src/main/res -newer $jar)" ]; then
  rm -rf $out/gen $out/r; mkdir -p $out/gen $out/r/com/android/tools
  aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $(for d in $out/res/*; do echo -S $d; done) \
    -I /usr/share/android-framework-res/framework-res.apk -F $out/resources.ap_ -J $out/gen \
    --extra-packages $(paste -sd: $out/packages.txt)
  javac -nowarn -d $out/r $(find $out/gen -name R.java)
  printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\n' $PWD/src/main/AndroidManifest.xml $out/resources.ap_ \
    > $out/r/com/android/tools/test_config.properties
  jar cfM $jar -C $out/classes . -C $out/r .
fi
exec mvn -B "$@"
