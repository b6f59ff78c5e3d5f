#!/usr/bin/env bash
# Builds the app's JNI library "native" (src/main/cpp) with gcc for this machine into
# target/native/libnative.so, found by the tests through java.library.path.
# Argument: the JDK's home (Maven's ${java.home}), for jni.h.
set -euo pipefail
cd "$(dirname "$0")/.."
jdk=${1:-${JAVA_HOME:?}}
mkdir -p target/native
gcc -shared -fPIC -O2 -Wall -I"$jdk/include" -I"$jdk/include/linux" \
    $(pkg-config --cflags libarchive smbclient) \
    -o target/native/libnative.so src/main/cpp/*.c \
    $(pkg-config --libs libarchive smbclient) -lm -lpthread
