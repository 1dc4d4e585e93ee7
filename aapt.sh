#!/bin/bash
# Run by Maven in generate-sources: unpacks the AARs that maven-dependency-plugin copied into
# target/aar, puts their classes on the class path (androidx.test's on the test class path) and
# links the app's resources and theirs with Debian's aapt into target/resources.ap_ and the R
# classes in target/generated-sources/r.
set -e
cd "$(dirname "$0")"
t=target
rm -rf $t/aar-x $t/generated-sources/r
mkdir -p $t/aar-x $t/classes $t/test-classes $t/generated-sources/r
res=()
pkgs=()
for aar in $t/aar/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$t/aar-x/$name
    unzip -qo "$aar" -d "$dir"
    dest=$t/classes
    [[ $name == androidx.test.* ]] && dest=$t/test-classes
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$dest"
    if [ -d "$dir/res" ]; then
        # Debian's aapt rejects three forms that the usual toolchain accepts.
        find "$dir/res" -name '*.xml' -exec perl -pi -e \
            's/<id name=/<item type="id" name=/g; s/"\@id\//"\@+id\//g; s/<attr format="[^"]*" name="android:/<attr name="android:/g' {} +
        res+=(-S "$dir/res")
        pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
done
# framework-res is SDK 29's: the manifest attributes of later SDKs are left out of aapt's copy only.
perl -pe 's/ *android:(dataExtractionRules|foregroundServiceType)="[^"]*"//' src/main/AndroidManifest.xml > $t/AndroidManifest.xml
aapt package -f -m --auto-add-overlay -M $t/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -J $t/generated-sources/r \
    --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F $t/resources.ap_
# src/main/java/app/astra/R.java stays the app's R; public.xml gives its ids the same values.
rm -f $t/generated-sources/r/app/astra/R.java
