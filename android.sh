#!/bin/bash
# Fetches the androidx AARs (Maven can't resolve their POMs), unpacks their classes, makes R with Debian's aapt.
set -e; cd "$(dirname "$0")"
L=target/androidx; mkdir -p $L target/gen target/classes; rm -rf target/aar target/gen/*
x=androidx; c=$x.compose; l=$x.lifecycle:lifecycle
for a in $x.activity:activity{,-compose}:1.12.4 $x.arch.core:core-runtime:2.2.0 $x.arch.core:core-common:2.2.0:jar \
 $x.collection:collection-jvm:1.5.0:jar $c.animation:animation{,-core}-android:1.8.1 \
 $c.foundation:foundation{,-layout}-android:1.8.1 $c.material:material-ripple-android:1.8.1 \
 $c.material3:material3-android:1.4.0 $c.runtime:runtime{,-saveable}-android:1.9.3 \
 $c.ui:ui{,-geometry,-graphics,-text,-unit,-util,-test,-test-junit4}-android:1.9.3 $x.core:core{,-ktx}:1.16.0 \
 $x.core:core-viewtree:1.0.0 $x.customview:customview-poolingcontainer:1.0.0 $x.emoji2:emoji2:1.4.0 \
 $l-common-jvm:2.9.4:jar $l-livedata-core:2.9.4 $l-{runtime,runtime-compose,viewmodel,viewmodel-savedstate}-android:2.9.4 \
 $x.navigationevent:navigationevent-android:1.0.2 $x.savedstate:savedstate{,-compose}-android:1.3.3 \
 $x.test:core:1.6.1 $x.test:monitor:1.8.0 $x.test.espresso:espresso-core:3.5.0 \
 $x.test.espresso:espresso-idling-resource:3.7.0 $x.test.ext:junit:1.1.5 $x.tracing:tracing:1.2.0 \
 $x.work:work-{runtime,testing}:2.11.2 $x.room:room-runtime-android:2.7.0 $x.room:room-common-jvm:2.7.0:jar \
 $x.sqlite:sqlite{,-framework}-android:2.5.0 $x.startup:startup-runtime:1.1.1 $x.concurrent:concurrent-futures{,-ktx}:1.1.0:jar \
 org.hamcrest:hamcrest-library:1.3:jar org.jetbrains.kotlinx:kotlinx-coroutines-test-jvm:1.10.2:jar
do
 IFS=: read g n v t <<< "$a"; t=${t:-aar}; f=$L/$n-$v.$t
 [ -f $f ] || mvn -B -q dependency:copy -Dartifact=$g:$n:$v:$t -DoutputDirectory=$L
 [ $t = jar ] && { unzip -qo $f -d target/classes; continue; }
 d=target/aar/$g.$n; mkdir -p $d; unzip -qo $f -d $d
 [ -f $d/classes.jar ] && unzip -qo $d/classes.jar -d target/classes
 [ -d $d/res ] || continue
 sed -i -e 's/<id name=/<item type="id" name=/' -e '/android:lStar/d' $d/res/values/values.xml 2>/dev/null || true
 S="$S -S $d/res"; P="$P:$(grep -o 'package="[^"]*"' $d/AndroidManifest.xml | cut -d'"' -f2)"
done
rm -f target/classes/module-info.class
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml $S -J target/gen \
 -I /usr/share/android-framework-res/framework-res.apk -F target/app.apk --extra-packages ${P#:}
javac -nowarn -d target/classes $(find target/gen -name R.java)
