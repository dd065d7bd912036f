#!/usr/bin/env bash
# Stand-in for the codebase web server: lays out a folder from this build (descriptor.xml stamped
# by HashGenerator, lib/downloader.jar, lib/uninstaller.jar, images/icon.ico, the stand-in
# application's jars, a packed jar, a widgets jar, native.jar, the Mac app zips) and serves it
# with Python's http.server on this machine.
# Usage, from the project root after `mvn package`: stubs/codebase.sh [FOLDER] [PORT]
set -e
DIR=$(mkdir -p "${1:-target/codebase}" && cd "${1:-target/codebase}" && pwd)
PORT=${2:-8000}
STUBS=$(cd "$(dirname "$0")" && pwd)
JAR=$(pwd)/target/downloader.jar
B=$DIR/build
rm -rf "${DIR:?}"/*
mkdir -p "$DIR/lib" "$DIR/images" "$DIR/descriptor_build" "$B/widgets/widgets" "$B/native" "$B/packed"
cp "$JAR" "$DIR/lib/downloader.jar"
javac -d "$B/classes" "$STUBS/StubApp.java" "$STUBS/Uninstaller.java"
jar cf "$DIR/lib/app.jar" -C "$B/classes" stubs/StubApp.class
jar cfe "$DIR/lib/uninstaller.jar" stubs.Uninstaller -C "$B/classes" stubs/Uninstaller.class
echo "widget stand-in" > "$B/widgets/widgets/clock.txt"
jar cf "$DIR/lib/widgets.jar" -C "$B/widgets" widgets
echo "native library stand-in" > "$B/native/native-lib.txt"
jar cf "$DIR/lib/native.jar" -C "$B/native" .
echo "packed resource" > "$B/packed/packed.txt"
jar cf "$B/packed.jar" -C "$B/packed" .
mvn -q -B dependency:build-classpath -Dmdep.outputFile="$B/cp.txt"
java -cp "$JAR:$(cat "$B/cp.txt")" "$STUBS/PackJar.java" "$B/packed.jar" "$DIR/lib/packed.jar.pack.gz"
python3 -c "import struct,sys; png=open(sys.argv[1],'rb').read(); open(sys.argv[2],'wb').write(struct.pack('<HHHBBBBHHII',0,1,1,0,0,0,0,1,32,len(png),22)+png)" \
  "$STUBS/../src/main/resources/com/fenmetor/img/Splash_dfni.png" "$DIR/images/icon.ico"
mkdir -p "$B/mac/Fenmetor.app/Contents" "$B/mac/Fenmetor Uninstall.app/Contents"
(cd "$B/mac" && zip -qr "$DIR/macapp.zip" Fenmetor.app && zip -qr "$DIR/macappuninstall.zip" "Fenmetor Uninstall.app")
cp "$STUBS/descriptor.xml.template" "$DIR/descriptor_build/"
(cd "$DIR" && java -cp "$JAR" com.fenmetor.test.HashGenerator && cp descriptor_build/descriptor.xml descriptor.xml)
rm -rf "$B"
echo "codebase $DIR served at http://localhost:$PORT/"
exec python3 -m http.server "$PORT" --bind 127.0.0.1 --directory "$DIR"
