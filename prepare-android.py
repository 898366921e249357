#!/usr/bin/env python3
"""Maven's generate-sources step: puts the classes of the AARs that target/aars.txt lists on the
class paths, makes R and the resources apk with Debian's aapt, and tells Robolectric where they are."""
import glob, os, re, shutil, subprocess, zipfile

T, PKG = 'target', 'com.pritanor.android.smartechappinbox'
GEN = T + '/generated-sources/r'
# What API 29's aapt rejects in the AARs' resources, rewritten in their unpacked copies.
FIXES = [(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>'),
         (r'<attr format="[^"]*" name="(android:[^"]+)"', r'<attr name="\1"'),
         (r'<attr name="android:lStar"/>', r'<attr name="android_lStar" format="float"/>'),
         (r'<dimen name="([^"]+)">([\d.]+%)</dimen>', r'<item name="\1" type="dimen" format="fraction">\2</item>'),
         (r'"@id/', '"@+id/')]


def fix(res):
    for folder in glob.glob(res + '/*-v3[1-9]*'):
        shutil.rmtree(folder)
    files, macros = glob.glob(res + '/*/*.xml'), {}
    for f in files:
        macros.update(re.findall(r'<macro name="([^"]+)">([^<]*)</macro>', open(f).read()))
    for f in files:
        text = re.sub(r'\s*<macro name=[^>]*>[^<]*</macro>', '', open(f).read())
        text = re.sub(r'@macro/([\w.]+)', lambda m: macros[m.group(1)], text)
        for old, new in FIXES:
            text = re.sub(old, new, text)
        open(f, 'w').write(text)


res, libs = ['src/main/res'], []
for line in open(T + '/aars.txt'):
    part = line.strip().split(':')
    if len(part) < 6 or part[2] != 'aar':
        continue
    aar = f'{T}/aar/{part[1]}'
    shutil.rmtree(aar, True)
    zipfile.ZipFile(part[5]).extractall(aar)
    out = T + ('/classes' if part[4] in ('compile', 'provided') else '/test-classes')
    for jar in glob.glob(aar + '/classes.jar') + glob.glob(aar + '/libs/*.jar'):
        z = zipfile.ZipFile(jar)
        z.extractall(out, [n for n in z.namelist() if not n.startswith('META-INF')])
    if os.path.isdir(aar + '/res'):
        fix(aar + '/res')
        res.append(aar + '/res')
    if os.path.exists(aar + '/R.txt'):
        libs.append(aar)

shutil.rmtree(GEN, True)
os.makedirs(GEN)
subprocess.run(['aapt', 'package', '-f', '-m', '--auto-add-overlay', '-M', 'src/main/AndroidManifest.xml',
                '-I', '/usr/share/android-framework-res/framework-res.apk', '-J', GEN,
                '--output-text-symbols', T, '-F', T + '/resources.ap_']
               + [arg for r in res for arg in ('-S', r)], check=True)

# Each library's R holds the entries of its own R.txt, with the values of the module's R.txt.
values = {}
for line in open(T + '/R.txt'):
    kind, typ, name, value = line.rstrip('\n').split(' ', 3)
    values[typ, name] = value
for aar in libs:
    pkg = re.search(r'package="([^"]+)"', open(aar + '/AndroidManifest.xml').read()).group(1)
    classes = {}
    for line in open(aar + '/R.txt'):
        kind, typ, name, _ = line.split(' ', 3)
        if (typ, name) in values:
            classes.setdefault(typ, []).append(f'public static {kind} {name} = {values[typ, name]};\n')
    path = f"{GEN}/{pkg.replace('.', '/')}/R.java"
    os.makedirs(os.path.dirname(path), exist_ok=True)
    open(path, 'w').write(f'package {pkg};\npublic final class R {{\n' + ''.join(
        f'public static final class {typ} {{\n' + ''.join(f) + '}\n' for typ, f in classes.items()) + '}\n')
subprocess.run(['javac', '-nowarn', '-d', T + '/classes'] + glob.glob(GEN + '/**/R.java', recursive=True),
               check=True)

os.makedirs(T + '/test-classes/com/android/tools', exist_ok=True)
with open(T + '/test-classes/com/android/tools/test_config.properties', 'w') as config:
    config.write(f'android_merged_manifest={os.path.abspath("src/main/AndroidManifest.xml")}\n'
                 f'android_resource_apk={os.path.abspath(T + "/resources.ap_")}\n'
                 f'android_custom_package={PKG}\n')
