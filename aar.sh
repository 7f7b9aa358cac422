#!/usr/bin/env bash
# Run by the build (pom.xml, initialize phase) after Maven has copied the AARs to target/aar:
# unpacks each AAR, puts its classes on the classpath (target/classes), rewrites the old support
# library names in the sliding panel to AndroidX (what Jetifier does in a Gradle build), and has
# aapt compile the resources into target/app.apk and write R for the app and every AAR package.
set -euo pipefail
cd "$(dirname "$0")"
T=target
for f in $T/aar/*.aar; do
  d=${f%.aar}
  [ -d "$d" ] || unzip -q -o "$f" -d "$d"
done

panel=$T/aar/library-3.4.0
if [ ! -f "$panel/jetified.jar" ]; then
  printf '%s\n' 'rule android.support.v4.view.** androidx.core.view.@1' \
    'rule android.support.v4.widget.** androidx.core.widget.@1' \
    'rule android.support.v7.widget.** androidx.recyclerview.widget.@1' > $T/jetifier.rules
  java -cp "$T/jarjar/*" org.pantsbuild.jarjar.Main process $T/jetifier.rules "$panel/classes.jar" "$panel/jetified.jar"
  rm "$panel/classes.jar"
fi

for j in $T/aar/*/classes.jar $T/aar/*/jetified.jar $T/aar/*/libs/*.jar; do
  [ -f "$j" ] && unzip -q -o "$j" -d $T/classes
done

res=(-S src/main/res)
for r in $T/aar/material-*/res $T/aar/*/res; do
  [[ -d "$r" && " ${res[*]} " != *" $r "* ]] && res+=(-S "$r")
done
packages=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $T/aar/*/AndroidManifest.xml | sort -u | paste -sd:)
gen=$T/generated-sources/r
mkdir -p $gen
aapt package -f -m -J $gen -M src/main/AndroidManifest.xml "${res[@]}" --auto-add-overlay \
  --extra-packages "$packages" -I /usr/share/android-framework-res/framework-res.apk -F $T/app.apk

# These two R parts stand in src/main/java with the ids that public.xml pins.
perl -0pi -e 's/public static final class dimen \{[^}]*\}//' $gen/com/google/android/material/R.java
perl -0pi -e 's/public static final class string \{[^}]*\}//' $gen/com/mikepenz/iconics/typeface/library/googlematerial/R.java
