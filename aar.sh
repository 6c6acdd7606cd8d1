# Unpacks the AARs that Maven resolved (target/aars.txt) into target/classes; Debian's aapt makes
# their R classes and the resource apk (target/app.ap_) that Robolectric loads.
set -e
rm -rf target/aar target/r-gen
mkdir -p target/aar target/r-gen target/classes
res=""; pkgs=""
for f in $(tr ':' ' ' < target/aars.txt); do
  d=target/aar/$(basename "$f" .aar)
  unzip -qo "$f" -d "$d"
  unzip -qo "$d/classes.jar" -d target/classes
  if [ -d "$d/res" ]; then
    # aapt v1 knows neither the short <id/> form nor android:lStar.
    find "$d/res" -name '*.xml' -exec sed -i 's|<id name="\([^"]*\)"/>|<item name="\1" type="id"/>|g; /android:lStar/d' {} +
    res="$res -S $d/res"
  fi
  if [ -s "$d/R.txt" ]; then pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")"; fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $res \
  -I /usr/share/android-framework-res/framework-res.apk -F target/app.ap_ -J target/r-gen --extra-packages "${pkgs#:}"
# The project's own R.java stays the app's R.
rm target/r-gen/com/myapp/R.java
sed -i 's|^\( *\)public static final int ColorStateListItem_lStar=\(.*\)|&\n\1public static final int ColorStateListItem_android_lStar=\2|' target/r-gen/androidx/core/R.java
