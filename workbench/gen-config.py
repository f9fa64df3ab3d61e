#!/usr/bin/env python3
"""Writes <eclipse>/configuration/config.ini naming every OSGi bundle in <eclipse>/plugins (bare file names,
resolved against osgi.syspath, the folder of org.eclipse.osgi)."""
import os, re, sys, zipfile
root = sys.argv[1]
plugins = os.path.join(root, 'plugins')
START = {'org.eclipse.equinox.common': '@2:start', 'org.apache.felix.scr': '@2:start',
	'org.eclipse.equinox.event': '@2:start', 'org.eclipse.core.runtime': '@4:start'}
SKIP = {'org.eclipse.osgi', 'org.eclipse.equinox.launcher', 'org.eclipse.equinox.simpleconfigurator'}

def symbolic_name(path):
	with zipfile.ZipFile(path) as z:
		try:
			raw = z.read('META-INF/MANIFEST.MF').decode('utf-8', 'replace')
		except KeyError:
			return ''
	m = re.search(r'^Bundle-SymbolicName:\s*([^;\s]+)', raw.replace('\r\n', '\n').replace('\n ', ''), re.M)
	return m.group(1) if m else ''

entries = []
for f in sorted(os.listdir(plugins)):
	if f.endswith('.jar'):
		bsn = symbolic_name(os.path.join(plugins, f))
		if bsn and bsn not in SKIP:
			entries.append(f + START.get(bsn, ''))
framework = next(f for f in os.listdir(plugins) if re.match(r'org\.eclipse\.osgi-\d.*\.jar$', f))
os.makedirs(os.path.join(root, 'configuration'), exist_ok=True)
with open(os.path.join(root, 'configuration', 'config.ini'), 'w') as out:
	out.write('osgi.framework=file\\:plugins/%s\n' % framework)
	out.write('osgi.bundles=' + ',\\\n  '.join(entries) + '\n')
	out.write('osgi.bundles.defaultStartLevel=4\n')
	out.write('eclipse.application=org.eclipse.ui.ide.workbench\n')
	out.write('eclipse.ignoreApp=false\n')
	out.write('osgi.checkConfiguration=true\n')
