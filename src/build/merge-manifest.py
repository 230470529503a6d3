#!/usr/bin/env python3
"""Minimal manifest merger: app manifest + <uses-permission>/<application> children of library manifests.
Usage: merge-manifest.py <app-manifest> <out> <lib-manifest>...
Same (tag, android:name) elements are merged (children appended); ${applicationId} -> app package."""
import sys, xml.etree.ElementTree as ET
A = "http://schemas.android.com/apk/res/android"; T = "http://schemas.android.com/tools"
ET.register_namespace("android", A); ET.register_namespace("tools", T)
N = "{%s}name" % A
app_path, out, libs = sys.argv[1], sys.argv[2], sys.argv[3:]
root = ET.parse(app_path).getroot(); pkg = root.get("package")
appl = root.find("application")
def key(e): return (e.tag, e.get(N))
index = {key(e): e for e in appl}
perms = {e.get(N) for e in root.findall("uses-permission")}
def fix(e):
    for el in e.iter():
        for k, v in list(el.attrib.items()):
            if "${applicationId}" in v: el.set(k, v.replace("${applicationId}", pkg))
        for k in [k for k in el.attrib if k.startswith("{%s}" % T)]: del el.attrib[k]
for lp in libs:
    lr = ET.parse(lp).getroot()
    for p in lr.findall("uses-permission"):
        if p.get(N) not in perms:
            perms.add(p.get(N)); q = ET.Element("uses-permission", {N: p.get(N)}); root.insert(list(root).index(appl), q)
    la = lr.find("application")
    if la is None: continue
    for e in la:
        fix(e); k = key(e)
        if k in index:
            have = {key(c) for c in index[k]}
            for c in e:
                if key(c) not in have: index[k].append(c)
        else:
            appl.append(e); index[k] = e
ET.ElementTree(root).write(out, encoding="utf-8", xml_declaration=True)
