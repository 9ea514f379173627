#!/bin/bash
# Run by Maven before compiling, with the test class path: jetifies the rating dialog, unpacks the
# AARs' classes, and makes R and the resource apk with Debian's aapt.
set -e
t=target; mkdir -p $t/classes $t/r $t/x $t/test-classes/com/android/tools
cat > $t/x/Jetify.java <<'J'
import com.android.tools.build.jetifier.core.config.ConfigParser;
import com.android.tools.build.jetifier.processor.*;
import java.io.File;
import java.util.Set;
class Jetify { public static void main(String[] a) {
  Processor.Companion.createProcessor3(ConfigParser.INSTANCE.loadDefaultConfig(), false, false, false, false, false, null)
      .transform2(Set.of(new FileMapping(new File(a[0]), new File(a[1]))), false, false);
} }
J
for f in $t/aars/ratingdialog-*.aar; do
  rm -f $t/x/j.aar; java -cp "$1" $t/x/Jetify.java $f $t/x/j.aar
  if [ -f $t/x/j.aar ]; then mv $t/x/j.aar $f; fi
done
res=(); pk=()
for f in $t/aars/*.aar; do
  d=$t/x/$(basename $f .aar); rm -rf $d; unzip -qo $f -d $d
  for j in $d/classes.jar $d/libs/*.jar; do [ -f $j ] && unzip -qo $j -d $t/classes; done
  [ -d $d/res ] && res+=(-S $d/res)
  [ -s $d/R.txt ] && pk+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml))
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J $t/r -F $t/resources.ap_ --extra-packages $(IFS=:; echo "${pk[*]}")
javac -nowarn -d $t/classes $(find $t/r -name '*.java')
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\n' "$PWD/src/main/AndroidManifest.xml" \
  "$PWD/$t/resources.ap_" > $t/test-classes/com/android/tools/test_config.properties
