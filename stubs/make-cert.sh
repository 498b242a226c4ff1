#!/bin/sh
# Stands in for the servers' public TLS certificates: makes DIR/server.p12 (self-signed key, alias stub, for the
# three host names the stand-ins answer) and DIR/trust.p12 (the trust store that accepts it), plus DIR/server.pem.
set -e
dir=${1:?usage: make-cert.sh DIR}
kt=${JAVA_HOME:+$JAVA_HOME/bin/}keytool
[ -f "$dir/server.p12" ] && exit 0
mkdir -p "$dir"
rm -f "$dir/trust.p12" "$dir/server.pem"
$kt -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 3650 -dname CN=api.service.example \
  -ext SAN=dns:api.service.example,dns:player.stream-host.example,dns:itunes.apple.com \
  -storetype PKCS12 -keystore "$dir/server.tmp" -storepass changeit -keypass changeit
$kt -exportcert -rfc -alias stub -keystore "$dir/server.tmp" -storepass changeit -file "$dir/server.pem"
$kt -importcert -noprompt -alias stub -file "$dir/server.pem" -storetype PKCS12 -keystore "$dir/trust.p12" -storepass changeit
mv "$dir/server.tmp" "$dir/server.p12"
