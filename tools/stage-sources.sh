#!/bin/bash
# Stages src/main/java into <target>/main-src, less the files named in tools/excluded-sources.txt
# (the build's one list of sources that don't compile yet). usage: stage-sources.sh <basedir> <target>
set -euo pipefail
base=$1
out=$2/main-src
rm -rf "$out"; mkdir -p "$out"
cp -a "$base/src/main/java/." "$out/"
{ grep -v "^#" "$base/tools/excluded-sources.txt" || true; } | while read -r f; do
  [ -n "$f" ] && rm -f "$out/$f"
done
echo "stage-sources: $(find "$out" -name '*.kt' -o -name '*.java' | wc -l) sources staged"
