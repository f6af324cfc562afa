#!/usr/bin/env bash
# Runs a command beside the site's stand-in (stubs/Site.java) on this machine's port 443, and
# stops the stand-in after. Runs and tests reach it as https://site.example through the hosts
# file and trust store that pom.xml gives the JVM (stubs/hosts, stubs/site.p12).
set -u
cd "$(dirname "$0")/.."
[ -f stubs/site.p12 ] || keytool -genkeypair -alias site -keyalg RSA -keysize 2048 -validity 3650 \
  -dname CN=site.example -ext SAN=dns:site.example -storetype PKCS12 -keystore stubs/site.p12 \
  -storepass stubsite -keypass stubsite >/dev/null 2>&1
java stubs/Site.java &
site=$!
trap 'kill $site' EXIT
for _ in $(seq 100); do (exec 3<>/dev/tcp/127.0.0.1/443) 2>/dev/null && break; sleep 0.2; done
"$@"
