#!/usr/bin/env python3
"""The Android build steps that Maven has no plugin for, run at generate-sources:
unpacks the AARs' classes onto the class path, makes R with Debian's aapt from the app's res and the
AARs' res (rewritten where aapt v1 can't read the aapt2-era files), gives each library package an R
that extends the app's, and writes the config that tells Robolectric where the resources are."""
import glob, os, re, shutil, subprocess, zipfile

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
TARGET = os.path.join(ROOT, "target")
APP_PACKAGE = "org.ta.easy"
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
MANIFEST = os.path.join(ROOT, "src/main/AndroidManifest.xml")
GEN = os.path.join(TARGET, "generated-sources/r")
APK = os.path.join(TARGET, "resources.ap_")


def unpack(aar_dir, classes_dir):
    """Unzips each AAR and its jars; returns (package, res folder) of each AAR."""
    libraries = []
    os.makedirs(classes_dir, exist_ok=True)
    for aar in sorted(glob.glob(os.path.join(aar_dir, "*.aar"))):
        out = os.path.join(TARGET, "aars/exploded", os.path.basename(aar)[:-4])
        if not os.path.isdir(out):
            zipfile.ZipFile(aar).extractall(out)
        for jar in [os.path.join(out, "classes.jar")] + glob.glob(os.path.join(out, "libs/*.jar")):
            if os.path.isfile(jar):
                with zipfile.ZipFile(jar) as z:
                    z.extractall(classes_dir, [n for n in z.namelist() if not n.startswith("META-INF/")])
        manifest = open(os.path.join(out, "AndroidManifest.xml"), encoding="utf-8").read()
        package = re.search(r'package="([^"]+)"', manifest).group(1)
        libraries.append((package, os.path.join(out, "res")))
    return libraries


def rewrite_res(name, res):
    """Copies an AAR's res with the rewrites that aapt v1 needs."""
    out = os.path.join(TARGET, "aars/res", name)
    shutil.rmtree(out, ignore_errors=True)
    shutil.copytree(res, out)
    for folder in glob.glob(os.path.join(out, "*")):
        version = re.search(r"-v(\d+)$", os.path.basename(folder))
        if version and int(version.group(1)) >= 30:
            shutil.rmtree(folder)
            continue
        for path in glob.glob(os.path.join(folder, "*.xml")):
            text = open(path, encoding="utf-8").read()
            new = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
            new = re.sub(r'<attr format="[^"]*" name="(android:[^"]+)"\s*/>', r'<attr name="\1"/>', new)
            new = re.sub(r'<attr name="(android:[^"]+)" format="[^"]*"\s*/>', r'<attr name="\1"/>', new)
            new = re.sub(r'\s*<attr name="android:lStar"\s*/>', "", new)
            new = re.sub(r'\s*android:lStar="[^"]*"', "", new)
            if os.path.basename(folder).startswith("layout"):
                new = new.replace('"@id/', '"@+id/')
            if new != text:
                open(path, "w", encoding="utf-8").write(new)
    return out


def main():
    libraries = unpack(os.path.join(TARGET, "aars/main"), os.path.join(TARGET, "classes"))
    unpack(os.path.join(TARGET, "aars/test"), os.path.join(TARGET, "test-classes"))
    res_dirs = [os.path.join(ROOT, "src/main/res")]
    for package, res in libraries:
        if os.path.isdir(res) and os.listdir(res):
            res_dirs.append(rewrite_res(package, res))
    shutil.rmtree(GEN, ignore_errors=True)
    os.makedirs(GEN)
    command = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "-M", MANIFEST, "-I", FRAMEWORK,
               "-J", GEN, "-F", APK]
    for res in res_dirs:
        command += ["-S", res]
    subprocess.run(command, check=True)

    r_path = os.path.join(GEN, APP_PACKAGE.replace(".", "/"), "R.java")
    r = open(r_path, encoding="utf-8").read().replace("public static final class", "public static class")
    lstar = re.search(r"public static final int ColorStateListItem_lStar\s*=\s*(\w+);", r)
    if lstar and "ColorStateListItem_android_lStar" not in r:
        r = r.replace(lstar.group(0), lstar.group(0) + "\n        public static final int ColorStateListItem_android_lStar="
                      + lstar.group(1) + ";")
    open(r_path, "w", encoding="utf-8").write(r)
    nested = re.findall(r"public static class (\w+) \{", r)
    for package, _ in libraries:
        if package == APP_PACKAGE:
            continue
        folder = os.path.join(GEN, package.replace(".", "/"))
        os.makedirs(folder, exist_ok=True)
        body = "".join("    public static final class %s extends %s.R.%s {}\n" % (n, APP_PACKAGE, n) for n in nested)
        with open(os.path.join(folder, "R.java"), "w", encoding="utf-8") as f:
            f.write("package %s;\n\npublic final class R {\n%s}\n" % (package, body))

    config = os.path.join(TARGET, "test-classes/com/android/tools")
    os.makedirs(config, exist_ok=True)
    with open(os.path.join(config, "test_config.properties"), "w", encoding="utf-8") as f:
        f.write("android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=%s\n"
                % (MANIFEST, APK, APP_PACKAGE))


if __name__ == "__main__":
    main()
