#!/usr/bin/env bash
# Builds the plug-in and runs its tests inside an Eclipse IDE workbench: bash build.sh [extra mvn args]
# Needs: the system mvn (any 3.x) to fetch Maven once, a JDK 25, and for the UI tests xvfb + libgtk-3-0.
set -euo pipefail
cd "$(dirname "$0")"

MAVEN_VERSION=3.9.9
DIST=.mvn-dist
MVN="$DIST/apache-maven-$MAVEN_VERSION/bin/mvn"
if [ ! -x "$MVN" ]; then
  mkdir -p "$DIST"
  # run outside the project: in it, the system mvn would load the Tycho extension (which needs Java 21+)
  (cd "$DIST" && mvn -B -q org.apache.maven.plugins:maven-dependency-plugin:3.8.1:copy \
      -Dartifact="org.apache.maven:apache-maven:$MAVEN_VERSION:tar.gz:bin" -DoutputDirectory=. &&
    tar -xzf "apache-maven-$MAVEN_VERSION-bin.tar.gz" && rm "apache-maven-$MAVEN_VERSION-bin.tar.gz")
fi

case "$(uname -m)" in aarch64|arm64) arch=arm64 ;; *) arch=amd64 ;; esac
export JAVA_HOME="${JAVA25_HOME:-/usr/lib/jvm/temurin-25-jdk-$arch}"

# a private X server for the SWT tests, unless one is given
xvfb_pid=
if [ -z "${DISPLAY:-}" ]; then
  n=99; while [ -e "/tmp/.X$n-lock" ]; do n=$((n + 1)); done
  Xvfb ":$n" -screen 0 1280x1024x24 -nolisten tcp >/dev/null 2>&1 &
  xvfb_pid=$!
  export DISPLAY=":$n"
  for _ in $(seq 50); do [ -e "/tmp/.X11-unix/X$n" ] && break; sleep 0.1; done
fi
trap '[ -n "$xvfb_pid" ] && kill "$xvfb_pid"' EXIT

"$MVN" -B clean verify "$@"
