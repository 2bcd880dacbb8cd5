#!/bin/bash
# Prints the class path of the built project (target/classes and the dependency jars), building it
# offline first when a source is newer than the last build. Used by bin/jhim.sh, bin/sam.sh and the
# README's commands for the stand-ins.
set -e
cd "$(dirname "$0")/.."
if [ ! -f target/run.classpath ] || [ -n "$(find src/main stubs pom.xml -newer target/run.classpath -print -quit)" ]; then
	mvn -q -o -DskipTests package >&2
fi
echo "$PWD/target/classes:$(cat target/run.classpath)"
