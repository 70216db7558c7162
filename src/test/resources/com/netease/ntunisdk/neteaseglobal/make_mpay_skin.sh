#!/bin/sh
# Makes mpay_skin.apk, the skin of NeteaseGlobalExtendTest (run once from the repository root after a build; the
# apk is kept as test data): a whole mpay skin as ngplugin expects one, i.e. the app's resources (src/main/res and the
# aars' resources that the build unpacked to target/aar-res) with a feedback page of its own: its input shows the
# hint netease_mpay_oversea__improve_user_experience_editor_title, a text the skin words its own way. Package id 0x7E like ../ngplugin/make_skin_apk.sh
# (Debian's aapt has no --package-id; the references in its table and layouts are moved along), v1-signed with a throwaway key. Prints the certificate MD5 the test lists.
set -e
out="$(cd "$(dirname "$0")" && pwd)"
tmp=$(mktemp -d)
trap 'rm -rf "$tmp"' EXIT
mkdir -p "$tmp/skin/values" "$tmp/skin/layout"
cat > "$tmp/AndroidManifest.xml" <<'XML'
<manifest xmlns:android="http://schemas.android.com/apk/res/android"
    package="com.netease.mpay.testskin" android:versionCode="450" android:versionName="3.5.0">
    <application android:hasCode="false"/>
</manifest>
XML
cat > "$tmp/skin/values/skin.xml" <<'XML'
<resources>
    <string name="netease_mpay_oversea__improve_user_experience_editor_title">Skinned: tell us how to reach you</string>
</resources>
XML
cat > "$tmp/skin/layout/netease_mpay_oversea__feedback.xml" <<'XML'
<LinearLayout xmlns:android="http://schemas.android.com/apk/res/android"
    android:layout_width="match_parent"
    android:layout_height="match_parent"
    android:orientation="vertical">
    <EditText android:id="@+id/netease_mpay_oversea__input"
        android:layout_width="match_parent"
        android:layout_height="wrap_content"
        android:hint="@string/netease_mpay_oversea__improve_user_experience_editor_title" />
    <View android:id="@+id/netease_mpay_oversea__skip"
        android:layout_width="match_parent"
        android:layout_height="wrap_content" />
    <View android:id="@+id/netease_mpay_oversea__submit"
        android:layout_width="match_parent"
        android:layout_height="wrap_content" />
</LinearLayout>
XML
resdirs=""
for d in target/aar-res/*/res; do
  resdirs="$resdirs -S $d"
done
aapt package -f --auto-add-overlay --no-version-vectors -M "$tmp/AndroidManifest.xml" -S "$tmp/skin" -S src/main/res \
  $resdirs -I /usr/share/android-framework-res/framework-res.apk -F "$tmp/skin.ap_" >/dev/null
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
  -keyalg RSA -keysize 2048 -validity 36500 -dname "CN=mpay test skin" >/dev/null 2>&1
jarsigner -keystore "$tmp/k.jks" -storepass testpass -sigalg SHA256withRSA -digestalg SHA-256 \
  "$tmp/skin.apk" skin >/dev/null
cp "$tmp/skin.apk" "$out/mpay_skin.apk"
keytool -exportcert -keystore "$tmp/k.jks" -storepass testpass -alias skin | md5sum | cut -d' ' -f1
