# Unpacks AARs, runs aapt, remaps support-library/shaded names, writes kotlinc argfiles.
import os, re, struct, subprocess, sys, zipfile
T, PKG = 'target', sys.argv[1]
CACHE = os.path.expanduser('~/.cache/android-maven-jars')
SRL = ['android/support/annotation/=androidx/annotation/',
       'android/support/design/widget/AppBarLayout=com/google/android/material/appbar/AppBarLayout',
       'android/support/design/widget/CoordinatorLayout=androidx/coordinatorlayout/widget/CoordinatorLayout',
       'android/support/v4/view/ViewPager=androidx/viewpager/widget/ViewPager',
       'android/support/v4/view/=androidx/core/view/', 'android/support/v4/content/=androidx/core/content/',
       'android/support/v4/widget/=androidx/core/widget/', 'android/support/v7/widget/=androidx/recyclerview/widget/']

def cp(n):
    return [p for p in open(f'{T}/cp-{n}.txt').read().strip().split(os.pathsep) if p]

def remap(src, dst, maps):
    tools = os.pathsep.join(f'{T}/tools/{j}.jar' for j in ('asm', 'asm-commons'))
    subprocess.run(['java', '-cp', tools, 'build/Remap.java', src, dst] + maps, check=True)

def new_kt(z, n):  # .kotlin_module newer than Kotlin 1.7 reads
    if not (n.startswith('META-INF/') and n.endswith('.kotlin_module')):
        return False
    d = z.read(n)
    k = struct.unpack('>i', d[:4])[0]
    return k > 1 and struct.unpack('>2i', d[4:12]) > (1, 8)

def for_kotlinc(jar):  # copy without new .kotlin_module files, cached outside target/
    if not jar.endswith('.jar'):
        return jar
    with zipfile.ZipFile(jar) as z:
        if not any(new_kt(z, n) for n in z.namelist()):
            return jar
        out = os.path.join(CACHE, os.path.basename(jar))
        if not os.path.exists(out):
            os.makedirs(CACHE, exist_ok=True)
            with zipfile.ZipFile(out + '.tmp', 'w', zipfile.ZIP_DEFLATED, compresslevel=1) as o:
                for i in z.infolist():
                    if not new_kt(z, i.filename):
                        o.writestr(i, z.read(i))
            os.replace(out + '.tmp', out)
        return out

pk, res, seen = [], [], set()
with zipfile.ZipFile(f'{T}/aars.jar', 'w', zipfile.ZIP_DEFLATED) as out:
    for a in cp('aar'):
        name = os.path.basename(a)[:-4]
        d = f'{T}/aar/{name}'
        with zipfile.ZipFile(a) as z:
            names = z.namelist()
            if not os.path.isdir(d):
                z.extractall(d, [n for n in names if n.startswith('res/') or n.endswith('.jar')])
                for root, _, files in os.walk(d + '/res'):
                    for f in files:
                        if '/values' in root and f.endswith('.xml'):
                            p = os.path.join(root, f)
                            s = open(p, 'rb').read()
                            t = re.sub(rb'<id(\s+name=)', rb'<item type="id"\1', s).replace(b'</id>', b'</item>')
                            if t != s:
                                open(p, 'wb').write(t)
                if 'refresh-layout-kernel' in name:
                    remap(f'{d}/classes.jar', f'{d}/classes.jar.x', SRL)
                    os.replace(f'{d}/classes.jar.x', f'{d}/classes.jar')
            if name.startswith('material-'):  # classes only: its res needs constraintlayout
                names = []
            if os.path.isdir(d + '/res') and names:
                res.append(d + '/res')
            if 'R.txt' in names and z.read('R.txt').strip():
                pk.append(re.search(rb'package="([^"]+)"', z.read('AndroidManifest.xml')).group(1).decode())
        for root, _, files in os.walk(d):
            for f in files:
                if f.endswith('.jar'):
                    with zipfile.ZipFile(os.path.join(root, f)) as j:
                        for i in j.infolist():
                            if i.filename not in seen and not i.is_dir() and not new_kt(j, i.filename):
                                seen.add(i.filename)
                                out.writestr(i, j.read(i))

gen = f'{T}/generated-sources/r'
os.makedirs(gen, exist_ok=True)
cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '-M', 'src/main/AndroidManifest.xml']
for r in (['src/main/res'] if os.path.isdir('src/main/res') else []) + res:
    cmd += ['-S', r]
cmd += ['-I', '/usr/share/android-framework-res/framework-res.apk', '-J', gen, '-F', f'{T}/app.ap_',
        '--extra-packages', ':'.join(p for p in pk if p != PKG)]
subprocess.run(cmd, check=True)

tc = f'{T}/test-classes/com/android/tools'
os.makedirs(tc, exist_ok=True)
with open(tc + '/test_config.properties', 'w') as f:
    f.write(f'android_merged_manifest={os.path.abspath("src/main/AndroidManifest.xml")}\n'
            f'android_resource_apk={os.path.abspath(T + "/app.ap_")}\nandroid_custom_package={PKG}\n')

kae = f'{T}/tools/kae.jar'
if not os.path.exists(kae):
    remap(f'{T}/tools/kotlin-android-extensions.jar', kae, ['org/jetbrains/kotlin/com/intellij/=com/intellij/'])
aj = os.path.abspath(f'{T}/aars.jar')
for n, extra in (('main', [aj]), ('test', [aj, os.path.abspath(f'{T}/classes')])):
    path = os.pathsep.join([for_kotlinc(j) for j in cp(n)] + extra)
    args = ['-classpath', path]
    if n == 'main':
        args += [f'-Xplugin={os.path.abspath(kae)}', '-P', f'plugin:org.jetbrains.kotlin.android:package={PKG},'
                 f'plugin:org.jetbrains.kotlin.android:variant=main;{os.path.abspath("src/main/res")},'
                 'plugin:org.jetbrains.kotlin.android:features=views']
    open(f'{T}/kotlinc-{n}.args', 'w').write(''.join(f'"{a}"\n' for a in args))
