#!/usr/bin/env python3
"""Build step: put the unpacked AARs' classes on the class path and compile the
app's resources (with the libraries' resources) with Debian's aapt into the
resource apk that Robolectric loads; generates the libraries' R classes."""
import os, re, shutil, subprocess, sys, zipfile

base, aars, target, framework = sys.argv[1:5]
classes = os.path.join(target, "classes")
os.makedirs(classes, exist_ok=True)
res_dirs, packages = [], []
for file in sorted(os.listdir(aars)):
    if not file.endswith(".aar"):
        continue
    name = file[:-4]
    lib = os.path.join(target, "aar-unpacked", name)
    if not os.path.isdir(lib):
        with zipfile.ZipFile(os.path.join(aars, file)) as z:
            z.extractall(lib)
    jar = os.path.join(lib, "classes.jar")
    if os.path.exists(jar):
        with zipfile.ZipFile(jar) as z:
            z.extractall(classes, [n for n in z.namelist() if not n.startswith("META-INF/")])
    manifest = os.path.join(lib, "AndroidManifest.xml")
    if os.path.exists(manifest):
        m = re.search(r'package="([^"]+)"', open(manifest, encoding="utf-8").read())
        if m and m.group(1) not in packages:
            packages.append(m.group(1))
    res = os.path.join(lib, "res")
    if os.path.isdir(res) and os.listdir(res):
        # aapt links against API 29 framework-res, which has no android:lStar (API 31)
        copy = os.path.join(target, "aar-res", name)
        if not os.path.isdir(copy):
            shutil.copytree(res, copy)
            for root, _, files in os.walk(copy):
                for f in files:
                    if f.endswith(".xml"):
                        p = os.path.join(root, f)
                        s = open(p, encoding="utf-8").read()
                        t = s.replace('<attr name="android:lStar"/>', '<attr name="android_lStar" format="float"/>')
                        t = t.replace("android:lStar", "android_lStar")
                        if t != s:
                            open(p, "w", encoding="utf-8").write(t)
        res_dirs.append(copy)

gen = os.path.join(target, "gen-r")
out = os.path.join(target, "res-out")
os.makedirs(gen, exist_ok=True)
os.makedirs(os.path.join(out, "com", "android", "tools"), exist_ok=True)
apk = os.path.join(out, "resources.ap_")
cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors",
       "-M", os.path.join(base, "src", "main", "AndroidManifest.xml"),
       "-S", os.path.join(base, "src", "main", "res")]
for r in res_dirs:
    cmd += ["-S", r]
cmd += ["-A", os.path.join(base, "src", "main", "assets")] if os.path.isdir(os.path.join(base, "src", "main", "assets")) else []
cmd += ["-I", framework, "-J", gen, "-F", apk]
extra = [p for p in packages if p != "com.dalvilia.iptv"]
if extra:
    cmd += ["--extra-packages", ":".join(extra)]
subprocess.run(cmd, check=True)
# the app keeps its own R.java, whose ids res/values/public.xml pins
own = os.path.join(gen, "com", "dalvilia", "iptv", "R.java")
if os.path.exists(own):
    os.remove(own)
with open(os.path.join(out, "com", "android", "tools", "test_config.properties"), "w") as f:
    f.write("android_resource_apk=%s\n" % apk)
    f.write("android_merged_manifest=%s\n" % os.path.join(base, "src", "main", "AndroidManifest.xml"))
    f.write("android_custom_package=com.dalvilia.iptv\n")
