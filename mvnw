#!/usr/bin/env bash
# Runs Maven 3.9.9 (Tycho 4 needs 3.9); fetches it once into ~/.m2 with the system Maven.
set -e
MVN_VERSION=3.9.9
MVN_HOME="$HOME/.m2/wrapper/apache-maven-$MVN_VERSION"
if [ ! -x "$MVN_HOME/bin/mvn" ]; then
	(cd / && mvn -B -q dependency:get -Dartifact=org.apache.maven:apache-maven:$MVN_VERSION:zip:bin -Dtransitive=false)
	mkdir -p "$HOME/.m2/wrapper"
	unzip -q -o "$HOME/.m2/repository/org/apache/maven/apache-maven/$MVN_VERSION/apache-maven-$MVN_VERSION-bin.zip" -d "$HOME/.m2/wrapper"
fi
exec "$MVN_HOME/bin/mvn" "$@"
