#!/bin/bash
# Builds the stand-in native decoder libavjni.so (see avjni.c) for the machine it runs on.
# Usage: bash stubs/native/build.sh <outdir>   (writes <outdir>/libavjni.so)
set -e

OUT="$1"
if [ -z "$OUT" ]; then
	echo "usage: $0 <outdir>" >&2
	exit 1
fi
SRC="$(cd "$(dirname "$0")" && pwd)/avjni.c"

JAVA_HOME="$(dirname "$(dirname "$(readlink -f "$(which javac)")")")"
FFMPEG_LIBS="libavformat libavcodec libswresample libavutil"

mkdir -p "$OUT"
gcc -shared -fPIC -O2 -Wall -pthread \
	-I"$JAVA_HOME/include" -I"$JAVA_HOME/include/linux" \
	$(pkg-config --cflags $FFMPEG_LIBS) \
	-o "$OUT/libavjni.so" "$SRC" \
	$(pkg-config --libs $FFMPEG_LIBS)
