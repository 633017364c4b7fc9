#!/usr/bin/env bash
# Builds the mod and a small child runtime, then runs example.ExampleChildMod with the mod and the
# chosen loader's stand-ins from stubs/. Usage: bash example/run.sh <fabric|forge|neoforge> <minecraft-version> <game-directory>
set -euo pipefail
cd "$(dirname "$0")/.."
case "$#:${1:-}" in
    3:fabric) stubs=stubs/fabric ;;
    3:forge) stubs="stubs/forge stubs/modlauncher" ;;
    3:neoforge) stubs="stubs/neoforge stubs/modlauncher" ;;
    *) echo "Usage: bash example/run.sh <fabric|forge|neoforge> <minecraft-version> <game-directory>" >&2; exit 2 ;;
esac
for jdk in /usr/lib/jvm/temurin-*-jdk-*; do export JAVA_HOME="$jdk"; done
export PATH="$JAVA_HOME/bin:$PATH"
mvn -B -q package -DskipTests
mod=target/multiloaderapi-1.0.0.jar
out=target/example/$1
rm -rf "$out"
mkdir -p "$out/stubs" "$out/runtime" "$out/child/runtimes/mc120" "$out/child/runtimes/mc121"
javac --release 21 -d "$out/stubs" $(find $stubs -name '*.java')
javac --release 21 -d "$out/runtime" example/runtime/ExampleRuntime.java
jar --create --file "$out/child/runtimes/mc120/runtime.jar" -C "$out/runtime" .
cp "$out/child/runtimes/mc120/runtime.jar" "$out/child/runtimes/mc121/runtime.jar"
javac --release 21 -cp "$mod" -d "$out/child" example/ExampleChildMod.java
exec java -cp "$mod:$out/stubs:$out/child" example.ExampleChildMod "$@"
