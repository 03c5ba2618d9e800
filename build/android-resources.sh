#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aars, puts their classes on the class path
# (target/classes), fetches the Mermaid and KaTeX scripts from npm into target/assets, and links the
# app's resources and those assets with Debian's aapt into target/resources.ap_,
# keeping the ids of the committed R classes (app.harp.android.R, app.harp.designsystem.R).
set -euo pipefail
root=$(cd "$(dirname "$0")/.." && pwd)
t="$root/target"
res="$root/src/main/res"
command -v aapt >/dev/null || { apt-get update -qq && DEBIAN_FRONTEND=noninteractive apt-get install -y -qq aapt >/dev/null; }
mkdir -p "$t/aar" "$t/classes" "$t/generated-sources/aapt" "$t/public/values"

# 1. AARs: unpack, classes (and libs/*.jar) into target/classes, res fixed for aapt 1
for a in "$t"/aars/*.aar; do
  d="$t/aar/$(basename "$a" .aar)"
  [ -f "$d/.done" ] && continue
  rm -rf "$d"; mkdir -p "$d"; unzip -qo "$a" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$t/classes"; done
  if [ -d "$d/res" ]; then
    find "$d/res" -path '*/values*/*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
      -e 's#(<attr name="android:[^"]+")[[:space:]]+format="[^"]*"#\1#g' \
      -e 's#<attr format="[^"]*"[[:space:]]+(name="android:[^"]+")#<attr \1#g' {} +
  fi
  touch "$d/.done"
done

# 2. public.xml: the committed ids, for each resource that src/main/res defines; every R id as an item
mkdir -p "$t/public-work"; defined="$t/public-work/defined.txt"
{
  [ -d "$res" ] && find "$res" -path '*/values*/*.xml' -exec grep -ohE '<(string|color|dimen|integer|bool|style|plurals|string-array|integer-array|array|drawable) name="[^"]+"' {} + \
    | sed -E 's/<([a-z-]+) name="([^"]+)"/\1 \2/; s/^(string|integer)-array /array /'
  [ -d "$res" ] && find "$res" -mindepth 2 -type f ! -path '*/values*' | sed -E 's#.*/([a-z]+)(-[^/]*)?/([^/.]+)\..*#\1 \3#'
} | sort -u > "$defined"
awk 'NR==FNR{n=$2; k=$1" "n; if($1=="style"){gsub(/\./,"_",n); k=$1" "n}; real[k]=$2; next}
     FNR==1{ty=""} /static final class/{ty=$5}
     /public static int/{n=$4; v=$6; sub(/;/,"",v); k=ty" "n
       if(ty=="id"){ if(!(n in ids)){ids[n]=1; printf "<item type=\"id\" name=\"%s\"/>\n", n > idsfile} }
       else if(!(k in real)) next
       if(seen[k]++) next
       nm = (ty=="id") ? n : real[k]
       printf "<public type=\"%s\" name=\"%s\" id=\"0x%08x\"/>\n", ty, nm, v }' \
  idsfile="$t/public-work/ids.body" "$defined" "$root/src/main/java/app/harp/android/R.java" "$root/src/main/java/app/harp/designsystem/R.java" > "$t/public-work/public.body"
{ echo '<resources>'; cat "$t/public-work/public.body"; echo '</resources>'; } > "$t/public/values/public.xml"
{ echo '<resources>'; cat "$t/public-work/ids.body"; echo '</resources>'; } > "$t/public/values/ids.xml"

# 3. assets: the JavaScript that the Mermaid and math pages load, from npm (not committed)
if [ ! -f "$t/npm/.done" ]; then
  rm -rf "$t/npm"; mkdir -p "$t/npm"
  (cd "$t/npm" && npm pack --silent mermaid@12.4.0 katex@0.19.1 >/dev/null)
  tar -xzf "$t/npm"/mermaid-*.tgz -C "$t/npm" package/dist/mermaid.min.js
  tar -xzf "$t/npm"/katex-*.tgz -C "$t/npm" package/dist/katex.min.js package/dist/katex.min.css package/dist/fonts
  rm -rf "$t/assets/mermaid" "$t/assets/katex"; mkdir -p "$t/assets/mermaid" "$t/assets/katex"
  cp "$t/npm/package/dist/mermaid.min.js" "$t/assets/mermaid/"
  cp -r "$t/npm/package/dist/katex.min.js" "$t/npm/package/dist/katex.min.css" "$t/npm/package/dist/fonts" "$t/assets/katex/"
  touch "$t/npm/.done"
fi

# 4. aapt
S=(-S "$res" -S "$t/public"); pk=()
for d in "$t"/aar/*/; do
  [ -d "$d/res" ] && S+=(-S "$d/res")
  p=$(grep -oE 'package="[^"]+"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2); [ -n "$p" ] && pk+=("$p")
done
A=(); [ -d "$t/assets" ] && A=(-A "$t/assets")
rm -rf "$t/generated-sources/aapt"; mkdir -p "$t/generated-sources/aapt"
aapt package -f -m --auto-add-overlay -M "$root/src/main/AndroidManifest.xml" "${S[@]}" "${A[@]}" \
  -I "$t/aapt/android.jar" -J "$t/generated-sources/aapt" -F "$t/resources.ap_" \
  --extra-packages "$(IFS=:; echo "${pk[*]}")"
rm -rf "$t/generated-sources/aapt/app"

# 5. Robolectric reads the linked resources through this file on the test class path
mkdir -p "$t/test-classes/com/android/tools"
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=app.harp.android\n' \
  "$root/src/main/AndroidManifest.xml" "$t/resources.ap_" > "$t/test-classes/com/android/tools/test_config.properties"
