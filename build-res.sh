#!/usr/bin/env bash
# Android resources without the Android SDK: run by Maven (antrun) in generate-sources,
# after maven-dependency-plugin has copied every AAR into target/aar-files/.
set -euo pipefail
cd "$(dirname "$0")"
T=target; AARS=$T/aars; GEN=$T/generated-sources/r
FW=/usr/share/android-framework-res/framework-res.apk
RJAVA=src/main/java/com/altalin/BluetoothAutoConnect/R.java
rm -rf "$GEN" $T/public-res $AARS $T/aapt-r; mkdir -p "$GEN" $T/aapt-r $T/public-res/values $T/test-classes/com/android/tools

# 0. unpack each AAR copied by maven-dependency-plugin (it cannot unpack type aar itself).
for f in $T/aar-files/*.aar; do python3 -m zipfile -e "$f" "$AARS/$(basename "$f" .aar)"; done

# aapt2-only syntax that aapt1 rejects: <id name=../> and a format on an android: attr.
sed -i -E 's#<id name="([^"]+)" ?/>#<item type="id" name="\1"/>#g; s#<attr format="[^"]*" name="android:#<attr name="android:#g' \
  $(find $AARS -path '*/res/values*' -name '*.xml')

# 1. public.xml pinning the ids of the committed R.java (style fields use '_' for '.'), and
#    every id named anywhere declared up front: aapt1 makes @+id/ ones only after placing the
#    public ones, and rejects forward @id/ references that aapt2 accepts.
grep -rhoE '<style name="[^"]+"' src/main/res $AARS/*/res | sed 's/.*name="//;s/"$//' | sort -u > $T/style-names.txt
# the resources that the project defines, as "type name": only these are pinned (ids all are).
{ for f in src/main/res/*/*; do d=$(basename "$(dirname "$f")"); n=$(basename "$f"); [ "${d%%-*}" = values ] || echo "${d%%-*} ${n%%.*}"; done
  grep -rhoE '<(string|color|dimen|style|string-array|integer-array|array) name="[^"]+"' src/main/res/values* |
    sed -E 's/<[a-z]+-array/<array/; s/<([a-z]+) name="([^"]+)"/\1 \2/'; } | sort -u > $T/defined.txt
{ echo '<resources>'
  { grep -rhoE '@\+?id/[A-Za-z0-9_.]+' src/main/res $AARS/*/res | sed 's#.*id/##'
    awk '/static final class id /{f=1;next} /^ *}$/{f=0} f && / int /{print $5}' "$RJAVA"; } |
    sort -u | sed 's#.*#  <item type="id" name="&"/>#'
  awk 'FILENAME ~ /defined/ { def[$0]; next } NR==FNR { k=$0; gsub(/\./,"_",k); real[k]=$0; next }
       /static final class/ { t=$5 }
       / static final int / { n=$5; v=$7; sub(/;.*/,"",v); if (t=="style" && (n in real)) n=real[n];
         if (t=="id" || (t" "n) in def) printf "  <public type=\"%s\" name=\"%s\" id=\"0x%08x\"/>\n", t, n, v }' \
    $T/style-names.txt $T/defined.txt "$RJAVA"
  echo '</resources>'; } > $T/public-res/values/public.xml

# 2. one resource table: app res first (wins), then every AAR's res as overlay.
RES=(-S src/main/res -S $T/public-res)
for d in $AARS/*/; do [ -d "$d/res" ] && RES+=(-S "$d/res"); done
aapt package -f --auto-add-overlay -M src/main/AndroidManifest.xml "${RES[@]}" \
  -I $FW -F $T/resources.ap_ -J $T/aapt-r --output-text-symbols $T

# 3. an R class per library, holding its own R.txt symbols with the ids of the table above
#    (the app's R is not generated: the committed R.java is the one compiled).
for d in $AARS/*/; do
  [ -s "$d/R.txt" ] || continue
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  mkdir -p "$GEN/${p//.//}"
  awk -v pkg="$p" 'NR==FNR { k=$2" "$3; $1=$2=$3=""; val[k]=substr($0,4); next }
    ($2" "$3) in val { t=$2; if (!(t in body)) order[++n]=t
      body[t]=body[t] sprintf("    public static final %s %s = %s;\n", $1, $3, val[$2" "$3]) }
    END { print "package " pkg ";\npublic final class R {"
          for (i=1;i<=n;i++) printf "  public static final class %s {\n%s  }\n", order[i], body[order[i]]
          print "}" }' $T/R.txt "$d/R.txt" > "$GEN/${p//.//}/R.java"
done

# 4. tell Robolectric where the binary resources are (what AGP writes for unit tests).
cat > $T/test-classes/com/android/tools/test_config.properties <<P
android_resource_apk=$PWD/$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_custom_package=com.altalin.BluetoothAutoConnect
P
