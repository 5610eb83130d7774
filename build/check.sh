#!/usr/bin/env bash
# Compile check for helpers: javac over all main sources, printing errors only.
cd "$(dirname "$0")/.." || exit 1
[ -s target/cp.txt ] || mvn -q -o dependency:build-classpath -Dmdep.outputFile=target/cp.txt -Dmdep.includeScope=compile >/dev/null
out=$(mktemp -d)
javac -nowarn -Xmaxerrs 10000 -encoding UTF-8 -d "$out" -cp "$(cat target/cp.txt):target/classes" \
  $(find src/main/java stubs target/generated-sources/r -name '*.java') 2>&1 | grep -v '^Note:'
rm -rf "$out"
