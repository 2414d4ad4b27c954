#!/usr/bin/env python3
"""Packages the app's manifest and res/ with Debian's aapt, the unpacked AARs' res/ as overlays.

Run by Maven in generate-sources, after the AARs are copied into target/aar-files. It
- unpacks each AAR into target/aar/<name>, its res/ rewritten where Debian's older aapt can't
  read it,
- writes target/public-res/values/public.xml so that every resource named by the two tracked
  R.java files (edu.solbeto.aiml.seniorcare.R, androidx.fragment.R) keeps exactly their number,
- runs aapt, which writes target/resources.ap_ and the libraries' R classes (its copies of the
  two tracked R classes are deleted, the tracked ones are compiled),
- puts the AARs' classes.jar (and libs/*.jar) into target/classes, test-scope ones into
  target/test-classes, and writes Robolectric's com/android/tools/test_config.properties.
"""
import glob
import os
import re
import shutil
import xml.etree.ElementTree as ET
import zipfile

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
TARGET = os.path.join(ROOT, "target")
MANIFEST = os.path.join(ROOT, "src/main/AndroidManifest.xml")
RES = os.path.join(ROOT, "src/main/res")
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
TRACKED_R = ["src/main/java/edu/solbeto/aiml/seniorcare/R.java", "src/main/java/androidx/fragment/R.java"]
TEST_ONLY_AARS = ("monitor",)
LSTAR = 0x01010647


def tracked_ids():
    """(type, R name) -> number, from the tracked R.java files."""
    ids = {}
    for path in TRACKED_R:
        kind = None
        for line in open(os.path.join(ROOT, path), encoding="utf-8"):
            m = re.match(r"\s*public static final class (\w+)", line)
            if m:
                kind = m.group(1)
            m = re.match(r"\s*public static int (\w+) = (\d+);", line)
            if m and kind != "styleable":
                ids[(kind, m.group(1))] = int(m.group(2))
    return ids


def defined_resources(res_dirs, r_txts):
    """(type, R name) -> resource name, for what the packaged res/ dirs define."""
    found = {}
    for r_txt in r_txts:
        for line in open(r_txt, encoding="utf-8"):
            parts = line.split()
            if len(parts) >= 3 and parts[1] != "styleable":
                found[(parts[1], parts[2])] = parts[2]
    for res in res_dirs:
        for folder in os.listdir(res):
            kind = folder.split("-")[0]
            for path in glob.glob(os.path.join(res, folder, "*")):
                if kind != "values":
                    name = os.path.basename(path).split(".")[0]
                    found[(kind, name)] = name
                    if path.endswith(".xml"):
                        for name in re.findall(r"@\+id/(\w+)", open(path, encoding="utf-8").read()):
                            found[("id", name)] = name
                    continue
                for element in ET.parse(path).getroot():
                    name = element.get("name")
                    kind = element.get("type") if element.tag == "item" else element.tag
                    if name and kind in ("string", "color", "dimen", "style", "attr", "id", "integer", "bool"):
                        found[(kind, name.replace(".", "_"))] = name
    return found


def write_public_xml(ids, found):
    folder = os.path.join(TARGET, "public-res", "values")
    os.makedirs(folder, exist_ok=True)
    with open(os.path.join(folder, "public.xml"), "w", encoding="utf-8") as out:
        out.write('<?xml version="1.0" encoding="utf-8"?>\n<resources>\n')
        for (kind, r_name), number in sorted(ids.items(), key=lambda item: item[1]):
            if (kind, r_name) in found and kind not in ("anim", "animator", "attr"):
                out.write('    <public type="%s" name="%s" id="0x%08x" />\n' % (kind, found[(kind, r_name)], number))
                if kind == "id":
                    out.write('    <item type="id" name="%s" />\n' % r_name)
        out.write("</resources>\n")


def adapt_for_aapt(res):
    """Rewrites what only the newer aapt2 reads: <id> tags, <macro>s, fraction <dimen>s, formats on android: attrs and
    ids used before they are declared; drops folders for API levels above the framework's (29)."""
    for folder in glob.glob(os.path.join(res, "*-v[0-9]*")):
        if int(re.search(r"-v(\d+)", folder).group(1)) > 29:
            shutil.rmtree(folder)
    values = glob.glob(os.path.join(res, "values*", "*.xml"))
    macros = {}
    for path in values:
        macros.update(re.findall(r'<macro name="(\w+)">([^<]*)</macro>', open(path, encoding="utf-8").read()))
    for path in glob.glob(os.path.join(res, "*", "*.xml")):
        text = original = open(path, encoding="utf-8").read()
        text = re.sub(r'<id name="(\w+)"\s*/>', r'<item type="id" name="\1"/>', text)
        text = re.sub(r'<macro name="\w+">[^<]*</macro>', "", text)
        text = re.sub(r"@macro/(\w+)", lambda match: macros[match.group(1)], text)
        text = re.sub(r'<attr format="[^"]*" name="android:', '<attr name="android:', text)
        text = text.replace('"@id/', '"@+id/')
        text = re.sub(r'<attr name="android:(lStar)"\s*/>', "", text)
        text = re.sub(r'<dimen name="(\w+)">([\d.]+%)</dimen>', r'<item name="\1" type="dimen">\2</item>', text)
        if text != original:
            with open(path, "w", encoding="utf-8") as out:
                out.write(text)


def restore_lstar(path):
    """Puts android:lStar (API 31, so unknown to the framework aapt links against) back into the
    ColorStateListItem styleable that androidx.core reads, in its sorted place."""
    text = open(path, encoding="utf-8").read()
    match = re.search(r"int\[\] ColorStateListItem = \{([^}]*)\}", text)
    if not match:
        return
    values = [int(value, 16) for value in re.findall(r"0x[0-9a-f]+", match.group(1))]
    position = len([value for value in values if value < LSTAR])
    values.insert(position, LSTAR)
    text = text.replace(match.group(0), "int[] ColorStateListItem = { %s }" % ", ".join("0x%08x" % v for v in values))
    text = re.sub(r"(int ColorStateListItem_\w+ = )(\d+);",
                  lambda m: m.group(1) + str(int(m.group(2)) + (int(m.group(2)) >= position)) + ";", text)
    text = text.replace("public static final int ColorStateListItem_alpha",
                        "public static final int ColorStateListItem_android_lStar = %d;\n        public static final int ColorStateListItem_alpha" % position)
    with open(path, "w", encoding="utf-8") as out:
        out.write(text)


def unzip_classes(jar, destination):
    with zipfile.ZipFile(jar) as archive:
        for entry in archive.namelist():
            if entry.endswith(".class") and not entry.startswith("META-INF/"):
                archive.extract(entry, destination)


def main():
    for aar_file in glob.glob(os.path.join(TARGET, "aar-files", "*.aar")):
        with zipfile.ZipFile(aar_file) as archive:
            archive.extractall(os.path.join(TARGET, "aar", os.path.basename(aar_file)[:-4]))
        adapt_for_aapt(os.path.join(TARGET, "aar", os.path.basename(aar_file)[:-4], "res"))
    aars = sorted(glob.glob(os.path.join(TARGET, "aar", "*")))
    res_dirs = [RES] + [os.path.join(aar, "res") for aar in aars if os.path.isdir(os.path.join(aar, "res"))]
    write_public_xml(tracked_ids(), defined_resources(res_dirs, glob.glob(os.path.join(TARGET, "aar", "*", "R.txt"))))

    packages = []
    for aar in aars:
        manifest = os.path.join(aar, "AndroidManifest.xml")
        if os.path.isfile(manifest) and os.path.isdir(os.path.join(aar, "res")):
            packages.append(ET.parse(manifest).getroot().get("package"))
    r_dir = os.path.join(TARGET, "generated-sources", "r")
    shutil.rmtree(r_dir, ignore_errors=True)
    os.makedirs(r_dir)
    command = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "-M", MANIFEST, "-I", FRAMEWORK,
               "-S", os.path.join(TARGET, "public-res")]
    for res in res_dirs:
        command += ["-S", res]
    command += ["-J", r_dir, "--extra-packages", ":".join(sorted(set(packages))),
                "-F", os.path.join(TARGET, "resources.ap_")]
    if os.spawnvp(os.P_WAIT, "aapt", command) != 0:
        raise SystemExit("aapt failed")
    for path in TRACKED_R:
        os.remove(os.path.join(r_dir, os.path.relpath(path, "src/main/java")))
    for path in glob.glob(os.path.join(r_dir, "**", "R.java"), recursive=True):
        restore_lstar(path)

    for aar in aars:
        destination = "test-classes" if os.path.basename(aar).startswith(TEST_ONLY_AARS) else "classes"
        for jar in [os.path.join(aar, "classes.jar")] + glob.glob(os.path.join(aar, "libs", "*.jar")):
            if os.path.isfile(jar):
                unzip_classes(jar, os.path.join(TARGET, destination))

    config = os.path.join(TARGET, "test-classes", "com", "android", "tools")
    os.makedirs(config, exist_ok=True)
    with open(os.path.join(config, "test_config.properties"), "w", encoding="utf-8") as out:
        out.write("android_merged_manifest=%s\n" % MANIFEST)
        out.write("android_resource_apk=%s\n" % os.path.join(TARGET, "resources.ap_"))
        out.write("android_custom_package=edu.solbeto.aiml.seniorcare\n")


if __name__ == "__main__":
    main()
