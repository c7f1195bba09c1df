#!/bin/bash
# Builds the program, copies the shipped system/ files into the data folder that utils/dvCore.setCodeBase
# names for this OS, and starts a main class there (default dataVerse).  Usage: ./start.sh [mainClass]
set -e
ROOT="$(cd "$(dirname "$0")" && pwd)"
cd "$ROOT"
mvn -B -q -DskipTests compile dependency:build-classpath -Dmdep.outputFile=target/cp.txt
CB="$(sed -n 's/.*codebase = "\(\/Library\/[^"]*\)";.*/\1/p' src/main/java/utils/dvCore.java)"
mkdir -p "$CB/system"
cp -rn dist/system/. "$CB/system/"
[ -f "$CB/system/MandatoryCodes.xls" ] || java -cp "$(cat target/cp.txt)" dist/MandatoryCodes.java dist/MandatoryCodes.csv "$CB/system/MandatoryCodes.xls"
# ffmpeg, ffprobe and exiftool (Debian's packages) go where the code looks for them: CB/system/*.exe, and
# dvCore.macCodebase + Helpers/ or Resources/, where goProMain makes macCodebase the classes folder's path.
for t in "ffmpeg system/ffmpeg.exe Helpers/ffmpeg" "ffprobe system/ffprobe.exe Helpers/ffprobe" \
  "exiftool system/exiftool.exe Resources/exiftool"; do
  read -r prog exe mac <<< "$t"
  bin="$(command -v "$prog" || true)"
  [ -n "$bin" ] || { echo "$prog not installed (see README)"; continue; }
  mkdir -p "$ROOT/target/classes${mac%/*}"
  ln -sfn "$bin" "$CB/$exe"; ln -sfn "$bin" "$ROOT/target/classes$mac"
done
cd "$CB"
exec java ${JAVA_OPTS:-} --add-exports java.desktop/sun.awt=ALL-UNNAMED --add-opens java.desktop/sun.awt=ALL-UNNAMED \
  --add-opens java.desktop/sun.awt.X11=ALL-UNNAMED --add-exports java.desktop/sun.java2d=ALL-UNNAMED \
  -cp "$ROOT/target/classes:$(cat "$ROOT/target/cp.txt")" "${1:-dataVerse}"
