#!/usr/bin/env python3
"""Android part of the Maven build (there is no Gradle and no Android SDK here).

Unpacks the AARs that maven-dependency-plugin copied to target/aars/{main,test}, puts their
classes on the class paths (target/classes, target/test-classes), rewrites their resources into
the forms Debian's aapt 1 accepts, runs one aapt over the app's and the libraries' resources
(every R class and target/resources.ap_) and writes the test_config.properties that Robolectric
reads. Usage: android.py <project dir> <framework-res.apk>
"""
import glob, os, re, shutil, subprocess, sys, zipfile

root, framework = sys.argv[1], sys.argv[2]
target = os.path.join(root, "target")
unpacked = os.path.join(target, "aar")
gen = os.path.join(target, "generated-sources", "r")
# R classes the first commit already holds; aapt must not make them again.
checked_in_r = {"androidx.lifecycle.ktx", "androidx.lifecycle.viewmodel.ktx", "androidx.savedstate.ktx"}
own_packages = ["com.zennolia.xsrmservice", "com.example.videomodule"]


def unpack(aar, classes_dir):
    name = os.path.basename(aar)[:-4]
    out = os.path.join(unpacked, name)
    if not os.path.isdir(out):
        with zipfile.ZipFile(aar) as z:
            z.extractall(out)
    jars = [os.path.join(out, "classes.jar")] + glob.glob(os.path.join(out, "libs", "*.jar"))
    for jar in jars:
        if os.path.isfile(jar):
            with zipfile.ZipFile(jar) as z:
                z.extractall(classes_dir)
    return out


def manifest_package(folder):
    path = os.path.join(folder, "AndroidManifest.xml")
    if not os.path.isfile(path):
        return None
    m = re.search(r'package="([^"]+)"', open(path, encoding="utf-8").read())
    return m.group(1) if m else None


def rewrite_res(src, dst):
    """Copies an AAR's res folder, turning aapt2-only forms into aapt 1 ones."""
    macros = {}
    for values in glob.glob(os.path.join(src, "values*", "*.xml")):
        for name, body in re.findall(r'<macro name="([^"]+)">([^<]*)</macro>', open(values, encoding="utf-8").read()):
            macros[name] = body.strip()
    for folder in os.listdir(src):
        level = re.search(r"-v(\d+)(-|$)", folder)
        if level and int(level.group(1)) >= 30:
            continue
        for file in os.listdir(os.path.join(src, folder)):
            s, d = os.path.join(src, folder, file), os.path.join(dst, folder, file)
            os.makedirs(os.path.dirname(d), exist_ok=True)
            if not file.endswith(".xml"):
                shutil.copyfile(s, d)
                continue
            text = open(s, encoding="utf-8").read()
            text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
            text = re.sub(r'<id name="([^"]+)">\s*</id>', r'<item type="id" name="\1"/>', text)
            text = re.sub(r'\s*android:lStar="[^"]*"', "", text)
            text = re.sub(r'\s*<attr name="android:lStar"\s*/>', "", text)
            text = re.sub(r'\s*<macro name="[^"]+">[^<]*</macro>', "", text)
            text = re.sub(r'@macro/([\w.]+)', lambda m: macros.get(m.group(1), m.group(0)), text)
            text = re.sub(r'<dimen name="([^"]+)">([\d.]+%)</dimen>',
                          r'<item name="\1" type="dimen" format="fraction">\2</item>', text)
            text = re.sub(r'<attr format="[^"]*" name="(android:[^"]+)"', r'<attr name="\1"', text)
            text = re.sub(r'<attr name="(android:[^"]+)" format="[^"]*"', r'<attr name="\1"', text)
            if not folder.startswith("values"):
                text = re.sub(r'"@id/', '"@+id/', text)
            open(d, "w", encoding="utf-8").write(text)


def main():
    classes = os.path.join(target, "classes")
    test_classes = os.path.join(target, "test-classes")
    os.makedirs(classes, exist_ok=True)
    os.makedirs(test_classes, exist_ok=True)
    res_dirs, packages = [], []
    main_aars = sorted(glob.glob(os.path.join(target, "aars", "main", "*.aar")))
    main_names = {os.path.basename(a) for a in main_aars}
    for aar in main_aars:
        folder = unpack(aar, classes)
        package = manifest_package(folder)
        if package and package not in checked_in_r and package not in packages:
            packages.append(package)
        res = os.path.join(folder, "res")
        if os.path.isdir(res) and os.listdir(res):
            fixed = os.path.join(target, "aar-res", os.path.basename(folder))
            if not os.path.isdir(fixed):
                rewrite_res(res, fixed)
            res_dirs.append(fixed)
    for aar in sorted(glob.glob(os.path.join(target, "aars", "test", "*.aar"))):
        if os.path.basename(aar) not in main_names:
            unpack(aar, test_classes)

    shutil.rmtree(gen, ignore_errors=True)
    os.makedirs(gen)
    manifest = os.path.join(root, "src", "main", "AndroidManifest.xml")
    command = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "-M", manifest,
               "-S", os.path.join(root, "src", "main", "res")]
    for res in res_dirs:
        command += ["-S", res]
    command += ["-I", framework, "-J", gen, "-F", os.path.join(target, "resources.ap_"),
                "--extra-packages", ":".join(packages + own_packages)]
    assets = os.path.join(root, "src", "main", "assets")
    if os.path.isdir(assets):
        command += ["-A", assets]
    subprocess.run(command, check=True)

    # core 1.12 reads ColorStateListItem_android_lStar on sdk >= 31; the attribute was dropped above.
    for r in glob.glob(os.path.join(gen, "**", "R.java"), recursive=True):
        text = open(r, encoding="utf-8").read()
        if "ColorStateListItem_lStar" in text and "ColorStateListItem_android_lStar" not in text:
            text = re.sub(r"(public static (?:final )?int ColorStateListItem_lStar\s*=\s*(\d+);)",
                          r"\1\n        public static final int ColorStateListItem_android_lStar = \2;", text)
            open(r, "w", encoding="utf-8").write(text)

    config = os.path.join(test_classes, "com", "android", "tools")
    os.makedirs(config, exist_ok=True)
    with open(os.path.join(config, "test_config.properties"), "w") as f:
        f.write("android_resource_apk=%s\n" % os.path.join(target, "resources.ap_"))
        f.write("android_merged_manifest=%s\n" % manifest)
        f.write("android_merged_assets=%s\n" % assets)
        f.write("android_custom_package=com.sysavan.biggerteaching\n")


main()
