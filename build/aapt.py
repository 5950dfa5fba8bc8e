#!/usr/bin/env python3
"""Build step: put the unpacked AARs' classes on the class path and compile the
app's resources (with the libraries' resources) with Debian's aapt into the
resource apk that Robolectric loads; generates the libraries' R classes."""
import os, re, shutil, struct, subprocess, sys, zipfile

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
            z.extractall(classes, [n for n in z.namelist() if not n.startswith("META-INF/") or n.endswith(".kotlin_module")])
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
                        # nor the short <id name=".."/> form of newer tools
                        t = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', t)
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


# R.java has the app's attrs at type 0x04, but aapt can only put attr first (0x01): public.xml
# pins them at 0x01 and the compiled resources, XML files and library R classes swap 0x01 and 0x04.
def swap(v):
    t = v & 0xffff0000
    return (v & 0xffff) | {0x7f010000: 0x7f040000, 0x7f040000: 0x7f010000}.get(t, t)


def swap_at(b, off):
    struct.pack_into("<I", b, off, swap(struct.unpack_from("<I", b, off)[0]))


def swap_value(b, off):  # a Res_value: size, res0, dataType, data; references and attributes
    if b[off + 3] in (1, 2, 7, 8):
        swap_at(b, off + 4)


def fix_xml(b):
    off = struct.unpack_from("<H", b, 2)[0]
    while off < len(b):
        kind, head, size = struct.unpack_from("<HHI", b, off)
        if kind == 0x0180:  # resource map: the attribute ids
            for i in range(off + head, off + size, 4):
                swap_at(b, i)
        elif kind == 0x0102:  # start tag: each attribute's typed value
            ext = off + head
            start, asize, count = struct.unpack_from("<HHH", b, ext + 8)
            for i in range(count):
                swap_value(b, ext + start + i * asize + 12)
        off += size


def fix_arsc(b):
    off = struct.unpack_from("<H", b, 2)[0]
    while off < len(b):
        kind, head, size = struct.unpack_from("<HHI", b, off)
        if kind == 0x0200:  # package: type names, type specs and types
            types = off + struct.unpack_from("<I", b, off + 268)[0]
            names = types + struct.unpack_from("<H", b, types + 2)[0]
            n0, n3 = struct.unpack_from("<I", b, names), struct.unpack_from("<I", b, names + 12)
            struct.pack_into("<I", b, names, n3[0]); struct.pack_into("<I", b, names + 12, n0[0])
            sub = off + head
            while sub < off + size:
                k, h, sz = struct.unpack_from("<HHI", b, sub)
                if k in (0x0201, 0x0202) and b[sub + 8] in (1, 4):
                    b[sub + 8] = 5 - b[sub + 8]
                if k == 0x0201:
                    count, start = struct.unpack_from("<II", b, sub + 12)
                    for i in range(count):
                        e = struct.unpack_from("<I", b, sub + h + 4 * i)[0]
                        if e == 0xffffffff:
                            continue
                        e += sub + start
                        esize, flags = struct.unpack_from("<HH", b, e)
                        if flags & 1:  # a bag: parent and each (attribute, value)
                            swap_at(b, e + 8)
                            for j in range(struct.unpack_from("<I", b, e + 12)[0]):
                                swap_at(b, e + esize + 12 * j)
                                swap_value(b, e + esize + 12 * j + 4)
                        else:
                            swap_value(b, e + esize)
                sub += sz
        off += size


fixed = apk + ".tmp"
with zipfile.ZipFile(apk) as zin, zipfile.ZipFile(fixed, "w") as zout:
    for info in zin.infolist():
        data = bytearray(zin.read(info))
        if info.filename == "resources.arsc":
            fix_arsc(data)
        elif info.filename.endswith(".xml") and data[:2] == b"\x03\x00":
            fix_xml(data)
        zout.writestr(info, bytes(data))
os.replace(fixed, apk)
for root, _, files in os.walk(gen):
    for f in files:
        p = os.path.join(root, f)
        s = open(p, encoding="utf-8").read()
        t = re.sub(r"0x7f0([14])([0-9a-f]{4})", lambda m: "0x7f0%s%s" % ("4" if m.group(1) == "1" else "1", m.group(2)), s)
        if t != s:
            open(p, "w", encoding="utf-8").write(t)
# the app keeps its own R.java, whose ids res/values/public.xml pins
own = os.path.join(gen, "com", "dalvilia", "iptv", "R.java")
if os.path.exists(own):
    os.remove(own)
with open(os.path.join(out, "com", "android", "tools", "test_config.properties"), "w") as f:
    f.write("android_resource_apk=%s\n" % apk)
    f.write("android_merged_manifest=%s\n" % os.path.join(base, "src", "main", "AndroidManifest.xml"))
    f.write("android_custom_package=com.dalvilia.iptv\n")
