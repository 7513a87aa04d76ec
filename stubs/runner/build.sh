#!/bin/sh
# Builds the bot runner stand-in (JDK only): stubs/runner/garrotec-runner.jar
set -e
cd "$(dirname "$0")"
rm -rf classes
javac --release 17 -d classes src/su/garrotec/runner/MainKt.java
jar --create --file garrotec-runner.jar -C classes .
rm -rf classes
