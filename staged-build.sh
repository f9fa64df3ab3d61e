#!/bin/bash
# Staged build: finds the first-commit sources that don't compile yet (they use classes that are still missing,
# directly or through another such file) and writes them as <exclude>s into pom.xml. Run it after adding classes.
# New files (not in the first commit) are never excluded: it lists those that fail, and they must be mended.
set -euo pipefail
cd "$(dirname "$0")"
W=$(mktemp -d)
trap 'rm -rf "$W"' EXIT
mvn -B -q dependency:build-classpath -Dmdep.outputFile="$W/cp" -Dmdep.includeScope=test >/dev/null
ROOTS="src/main/java $(ls -d stubs 2>/dev/null || true)"
find $ROOTS -name '*.java' | sort > "$W/ok"
git ls-tree -r --name-only daff705 -- src/main/java | sort > "$W/first"
while :; do
	rm -rf "$W/out" && mkdir "$W/out"
	javac --release 17 -nowarn -encoding UTF-8 -Xmaxerrs 1000000 -proc:none -implicit:none -d "$W/out" \
		-cp "$(cat "$W/cp")" @"$W/ok" > "$W/log" 2>&1 || true
	grep ': error:' "$W/log" | cut -d: -f1 | sort -u > "$W/bad" || true
	[ -s "$W/bad" ] || break
	comm -23 "$W/ok" "$W/bad" > "$W/ok2" && mv "$W/ok2" "$W/ok"
done
comm -23 "$W/first" "$W/ok" | sed 's#^src/main/java/##' > "$W/excluded"
find $ROOTS -name '*.java' | sort | comm -23 - "$W/ok" | comm -23 - "$W/first" > "$W/newbad"
python3 - "$W/excluded" <<'PY'
import re, sys
ex = [l.strip() for l in open(sys.argv[1]) if l.strip()]
pom = open('pom.xml').read()
body = ''.join('            <exclude>%s</exclude>\n' % e for e in ex)
pom = re.sub(r'(<!-- BEGIN STAGED EXCLUDES -->\n).*?(\s*<!-- END STAGED EXCLUDES -->)', lambda m: m.group(1) + body.rstrip('\n') + m.group(2), pom, flags=re.S)
open('pom.xml', 'w').write(pom)
PY
echo "first-commit files: $(wc -l < "$W/first"), compiled: $(comm -12 "$W/first" "$W/ok" | wc -l), excluded: $(wc -l < "$W/excluded")"
if [ -s "$W/newbad" ]; then echo "NEW FILES THAT DON'T COMPILE (mend them):"; cat "$W/newbad"; exit 1; fi
