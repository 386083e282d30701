#!/usr/bin/env bash
# Makes R with Debian's aapt: the app's res/ plus the res/ of every unpacked AAR (their code loads their own R),
# and the resource table (resources.ap_) that Robolectric loads. Args: <unpacked aars> <target> <framework-res.apk>
set -e
aars=$1; target=$2; fw=$3
top=$(cd "$(dirname "$0")/.." && pwd)
gen=$target/generated-sources/r; lib=$target/library-res
rm -rf "$gen" "$lib"; mkdir -p "$gen" "$lib"
# the build's application id; foregroundServiceType's API 30 values are unknown to framework-res (API 29)
sed -e 's/\${applicationId}/glass.relay/g' -e 's/ android:foregroundServiceType="[^"]*"//' \
  "$top/src/main/AndroidManifest.xml" > "$target/AndroidManifest.xml"
args=(); pkgs=glass.relay.bridge
for d in "$aars"/*/; do
  n=$(basename "$d")
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -s "$d/R.txt" ] && [ -n "$pkg" ] && pkgs="$pkgs:$pkg"
  [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] || continue
  cp -r "$d/res" "$lib/$n"
  # framework-res is API 29: folders for API 30 and later name attributes it lacks; their layouts
  # (glance-appwidget's, which Glance picks on the SDK that runs) name none of them and stay
  find "$lib/$n" -maxdepth 1 -type d -regex '.*-v3[0-9].*' ! -name 'layout-*' -exec rm -rf {} +
  # aapt v1 reads neither <id name=.../> nor android:lStar (API 31; framework-res is API 29)
  find "$lib/$n" -name '*.xml' -exec sed -i -e 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g' \
    -e '/android:lStar/d' -e 's/ android:lStar="[^"]*"//g' {} +
  args+=(-S "$lib/$n")
done
# Tests run with the library manifests' activities too (ui-test-manifest's ComponentActivity hosts Compose tests)
mkdir -p "$target/test"
python3 - "$target/AndroidManifest.xml" "$aars" "$target/test/AndroidManifest.xml" <<'PY'
import glob, re, sys
main, aars, out = sys.argv[1:]
s = open(main).read()
extra = ''
for m in glob.glob(aars + '/*/AndroidManifest.xml'):
    t = open(m).read()
    a = re.search(r'<application[^>]*>(.*?)</application>', t, re.S)
    if a and '<activity' in a.group(1):
        extra += ''.join(re.findall(r'\s*<activity\b(?:[^>]*/>|[^>]*>.*?</activity>)', a.group(1), re.S))
open(out, 'w').write(s.replace('</application>', extra + '\n    </application>', 1))
PY
# resources.ap_ is what Robolectric reads the package from, so it carries the test manifest
aapt package -f -m --auto-add-overlay --no-version-vectors -J "$gen" -M "$target/test/AndroidManifest.xml" \
  -S "$top/src/main/res" "${args[@]}" -I "$fw" --custom-package glass.relay.app --extra-packages "$pkgs" \
  -F "$target/resources.ap_"
