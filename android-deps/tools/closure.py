#!/usr/bin/env python3
"""Writes the flat, fully pinned dependency list of android-deps/pom.xml from tools/roots.txt.

Maven cannot resolve AndroidX transitively (AAR types missing in POMs, hard version ranges,
Kotlin-multiplatform root modules), so this reads each POM (and Gradle module file) from Maven
Central once, lets the highest version win as Gradle does, and prints one <dependency> per
artifact with all its own transitive dependencies excluded. Run it again when a version changes:
    python3 tools/closure.py  (paste its output into pom.xml <dependencies>)
"""
import json, os, re, sys, urllib.request, xml.etree.ElementTree as ET

CENTRAL = 'https://repo1.maven.org/maven2'
CACHE = os.path.expanduser('~/.cache/closure-poms')
HERE = os.path.dirname(os.path.abspath(__file__))


def fetch(path):
    local = os.path.join(CACHE, path)
    if os.path.exists(local):
        return open(local, 'rb').read() or None
    try:
        data = urllib.request.urlopen(f'{CENTRAL}/{path}', timeout=60).read()
    except urllib.error.HTTPError as e:
        if e.code != 404:
            raise
        data = b''
    os.makedirs(os.path.dirname(local), exist_ok=True)
    open(local, 'wb').write(data)
    return data or None


def base(g, a, v):
    return f"{g.replace('.', '/')}/{a}/{v}/{a}-{v}"


def vkey(v):
    out = []
    for part in re.split(r'[.\-]', v):
        if part.isdigit():
            out.append((2, int(part), ''))
        else:
            rank = {'alpha': 0, 'beta': 0, 'rc': 0}.get(re.sub(r'\d+', '', part.lower()), 1)
            out.append((rank, 0, part))
    return out + [(1, 0, '')]


def strip(tree):
    for el in tree.iter():
        el.tag = el.tag.split('}')[-1]
    return tree


class Pom:
    def __init__(self, g, a, v):
        data = fetch(base(g, a, v) + '.pom')
        if data is None:
            raise FileNotFoundError(f'{g}:{a}:{v}')
        self.root = strip(ET.fromstring(data))
        self.parent = None
        p = self.root.find('parent')
        if p is not None:
            self.parent = Pom(p.findtext('groupId'), p.findtext('artifactId'), p.findtext('version'))
        self.props = dict(self.parent.props) if self.parent else {}
        self.props.update({'project.groupId': g, 'project.version': v, 'project.artifactId': a,
                           'pom.groupId': g, 'pom.version': v})
        for el in self.root.findall('properties/*'):
            self.props[el.tag] = (el.text or '').strip()
        self.managed = dict(self.parent.managed) if self.parent else {}
        for d in self.root.findall('dependencyManagement/dependencies/dependency'):
            dg, da, dv = (self.sub(d.findtext(t) or '') for t in ('groupId', 'artifactId', 'version'))
            if d.findtext('scope') == 'import':
                self.managed.update(Pom(dg, da, dv).managed)
            else:
                self.managed[(dg, da)] = dv
        self.packaging = self.root.findtext('packaging') or 'jar'

    def sub(self, s):
        for _ in range(5):
            s = re.sub(r'\$\{([^}]+)\}', lambda m: self.props.get(m.group(1), m.group(0)), s)
        return s.strip()

    def deps(self):
        for d in self.root.findall('dependencies/dependency'):
            if d.findtext('scope') in ('test', 'provided', 'system') or d.findtext('optional') == 'true':
                continue
            g, a = self.sub(d.findtext('groupId')), self.sub(d.findtext('artifactId'))
            v = self.sub(d.findtext('version') or self.managed.get((g, a), ''))
            m = re.fullmatch(r'[\[(]([^,\])]*)[,\])].*', v)
            if m:
                v = m.group(1)
            if v:
                yield g, a, v


def platform_module(g, a, v):
    """A Kotlin-multiplatform root module points Android users at its -android (or -jvm) twin."""
    data = fetch(base(g, a, v) + '.module')
    if not data:
        return None
    found = {}
    for var in json.loads(data).get('variants', []):
        at = var.get('available-at')
        plat = var.get('attributes', {}).get('org.jetbrains.kotlin.platform.type')
        if at and plat in ('androidJvm', 'jvm'):
            found.setdefault(plat, (at['group'], at['module'], at['version']))
    return found.get('androidJvm') or found.get('jvm')


def main():
    roots, pins, skips = [], {}, set()
    for line in open(os.path.join(HERE, 'roots.txt')):
        line = line.split('#')[0].strip()
        if line.startswith('pin:'):
            g, a, v = line[4:].strip().split(':')
            pins[(g, a)] = v
        elif line.startswith('skip:'):
            skips.add(tuple(line[5:].strip().split(':')))
        elif line:
            roots.append(tuple(line.split(':')[:3]))
    chosen, packaging, done = {}, {}, set()
    queue = list(roots)
    while queue:
        g, a, v = queue.pop(0)
        if (g, a) in skips:
            continue
        v = pins.get((g, a), v)
        if (g, a) in chosen and vkey(chosen[(g, a)]) >= vkey(v):
            v = chosen[(g, a)]
        if (g, a, v) in done:
            continue
        try:
            twin = platform_module(g, a, v)
        except Exception:
            twin = None
        if twin and twin[1] != a:
            chosen[(g, a)] = v  # an older request of the root module takes this version too
            packaging[(g, a)] = 'pom'  # the root itself is a stub: its twin holds the classes
            queue.append(twin)
            done.add((g, a, v))
            continue
        try:
            pom = Pom(g, a, v)
        except FileNotFoundError as e:
            print(f'<!-- not served: {e} -->', file=sys.stderr)
            done.add((g, a, v))
            continue
        chosen[(g, a)] = v
        packaging[(g, a)] = pom.packaging
        done.add((g, a, v))
        queue.extend(pom.deps())
    # a -jvm twin of an -android artifact holds the same classes; so does an old root of either
    for (g, a) in list(chosen):
        if a.endswith('-jvm') and (g, a[:-4] + '-android') in chosen:
            del chosen[(g, a)]
        elif (g, a + '-android') in chosen or (g, a + '-jvm') in chosen:
            del chosen[(g, a)]
    out = []
    for (g, a), v in sorted(chosen.items()):
        kind = packaging[(g, a)]
        if kind == 'pom':
            continue
        t = '\n      <type>aar</type>' if kind == 'aar' else ''
        out.append(f'''    <dependency>
      <groupId>{g}</groupId>
      <artifactId>{a}</artifactId>
      <version>{v}</version>{t}
      <exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions>
    </dependency>''')
    print('\n'.join(out))
    print(f'{len(out)} artifacts', file=sys.stderr)


main()
