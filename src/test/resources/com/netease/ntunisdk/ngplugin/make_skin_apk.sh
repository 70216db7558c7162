#!/bin/sh
# Makes skin.apk, the test skin of the ngplugin tests (run once; the apk is kept as test data):
# a resources-only APK whose package id is 0x7E (Debian's aapt has no --package-id, so the id
# byte of the package chunk in resources.arsc is patched, and the references of its table and
# layouts to its own resources are moved along), v1-signed with a throwaway key.
# Its string and colour names match the host's (app_name from src/main/res, and androidx core's
# notification_icon_bg_color). Prints the certificate MD5 the tests whitelist.
# Other skins (../neteaseglobal/make_mpay_skin.sh) call it as: make_skin_apk.sh OUT.apk PACKAGE RES-DIR...
# (the first resource folder overlays the others).
set -e
tmp=$(mktemp -d)
trap 'rm -rf "$tmp"' EXIT
if [ $# -eq 0 ]; then
  mkdir -p "$tmp/res/values"
  cat > "$tmp/res/values/skin.xml" <<'XML'
<resources>
    <string name="app_name">skin title</string>
    <color name="notification_icon_bg_color">#ff123456</color>
</resources>
XML
  set -- "$(cd "$(dirname "$0")" && pwd)/skin.apk" com.netease.ngplugin.testskin "$tmp/res"
fi
apk=$1 package=$2
shift 2
cat > "$tmp/AndroidManifest.xml" <<XML
<manifest xmlns:android="http://schemas.android.com/apk/res/android"
    package="$package" android:versionCode="450" android:versionName="3.5.0">
    <application android:hasCode="false"/>
</manifest>
XML
resdirs=""
for d in "$@"; do
  resdirs="$resdirs -S $d"
done
aapt package -f --auto-add-overlay --no-version-vectors -M "$tmp/AndroidManifest.xml" $resdirs \
  -I /usr/share/android-framework-res/framework-res.apk -F "$tmp/skin.ap_" >/dev/null
python3 - "$tmp/skin.ap_" "$tmp/skin.apk" <<'PY'
import re, struct, sys, zipfile
src, dst = zipfile.ZipFile(sys.argv[1]), zipfile.ZipFile(sys.argv[2], "w", zipfile.ZIP_DEFLATED)
for info in src.infolist():
    data = src.read(info)
    if info.filename == "resources.arsc":
        data = bytearray(data)
        pool = struct.unpack_from("<HHI", data, 12)[2]   # table header (12 bytes), then the string pool
        pkg = 12 + pool                                   # ResTable_package: type, headerSize, size, id
        assert struct.unpack_from("<HHII", data, pkg)[0::3] == (0x0200, 0x7F)
        struct.pack_into("<I", data, pkg + 8, 0x7E)
        data = bytes(data)
    if info.filename == "resources.arsc" or (info.filename.startswith("res/") and info.filename.endswith(".xml")):
        # references to the skin's own resources (Res_value: size 8, type 0x01, id 0x7Fxxxxxx) follow the new id
        data = re.sub(rb"\x08\x00\x00\x01(...)\x7f", lambda m: m.group(0)[:7] + b"\x7e", data, flags=re.S)
    dst.writestr(info, data)
dst.close()
PY
keytool -genkeypair -keystore "$tmp/k.jks" -storepass testpass -keypass testpass -alias skin \
  -keyalg RSA -keysize 2048 -validity 36500 -dname "CN=$package" >/dev/null 2>&1
jarsigner -keystore "$tmp/k.jks" -storepass testpass -sigalg SHA256withRSA -digestalg SHA-256 \
  "$tmp/skin.apk" skin >/dev/null
cp "$tmp/skin.apk" "$apk"
keytool -exportcert -keystore "$tmp/k.jks" -storepass testpass -alias skin | md5sum | cut -d' ' -f1
