set -e
cd target && rm -rf aar r && mkdir r aar
for aar in $(sed -n 's/.*:aar=//p' deps.properties); do
  dir=aar/$(basename $aar .aar)
  unzip -qo $aar -d $dir
  unzip -qo $dir/classes.jar -d classes
done
sed -i -E 's/<id name=/<item type="id" name=/; /android:lStar/d' aar/*/res/values*/*.xml
aapt package -f -m -J r -M ../src/main/AndroidManifest.xml -S ../src/main/res $(printf -- '-S %s ' aar/*/res) --auto-add-overlay \
  --extra-packages $(sed -n 's/.*package="\([^"]*\)".*/\1/p' aar/*/AndroidManifest.xml | paste -sd:) \
  -I /usr/share/android-framework-res/framework-res.apk -F app.apk
javac -d classes $(find r -name R.java)
