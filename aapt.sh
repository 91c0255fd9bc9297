#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aar: their classes go on the class path (target/classes),
# their res to Debian's aapt, which writes R for the app and for each library, and target/resources.ap_.
set -e
t=target; rm -rf $t/aar-x; mkdir -p $t/classes $t/generated-sources/r
res=(); pkgs=()
for a in $t/aar/*.aar; do
  d=$t/aar-x/$(basename $a .aar); mkdir -p $d; unzip -qo $a -d $d
  for j in $d/classes.jar $d/libs/*.jar; do [ -f $j ] && unzip -qo $j -d $t/classes; done
  if [ -d $d/res ]; then
    grep -rl '<id name=' $d/res | xargs -r sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g'
    res+=(-S $d/res)
  fi
  pkgs+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -1))
done
aapt package -f -m --auto-add-overlay -I /usr/share/android-framework-res/framework-res.apk \
  -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" -J $t/generated-sources/r \
  -F $t/resources.ap_ --extra-packages $(IFS=:; echo "${pkgs[*]}")
