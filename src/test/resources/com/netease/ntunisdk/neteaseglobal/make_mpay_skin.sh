#!/bin/sh
# Makes mpay_skin.apk, the skin of NeteaseGlobalExtendTest (run once from the repository root after a build; the
# apk is kept as test data): a whole mpay skin as ngplugin expects one, i.e. the app's resources (src/main/res and the
# aars' resources that the build unpacked to target/aar-res) with a feedback page of its own: its input shows the
# hint netease_mpay_oversea__improve_user_experience_editor_title, a text the skin words its own way. Built, signed
# and its certificate MD5 printed (the test lists it) by ../ngplugin/make_skin_apk.sh.
set -e
out="$(cd "$(dirname "$0")" && pwd)"
tmp=$(mktemp -d)
trap 'rm -rf "$tmp"' EXIT
mkdir -p "$tmp/skin/values" "$tmp/skin/layout"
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
sh "$out/../ngplugin/make_skin_apk.sh" "$out/mpay_skin.apk" com.netease.mpay.testskin "$tmp/skin" src/main/res target/aar-res/*/res
