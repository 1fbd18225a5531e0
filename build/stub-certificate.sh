#!/bin/bash
# Makes the server stand-in's TLS certificate (for localhost, 127.0.0.1 and the service list's host) and the
# trust store that the app's JVM is given through javax.net.ssl.trustStore. Made once per target/.
set -e
cd "$(dirname "$0")/../target"
[ -f stub-trust.p12 ] && exit 0
rm -f stub-server.p12 stub.cer
keytool -genkeypair -keystore stub-server.p12 -storetype PKCS12 -storepass changeit -keypass changeit -alias stub \
    -keyalg RSA -keysize 2048 -validity 3650 -dname CN=localhost \
    -ext SAN=dns:localhost,dns:taxi-list.example,ip:127.0.0.1
keytool -exportcert -keystore stub-server.p12 -storepass changeit -alias stub -file stub.cer
keytool -importcert -noprompt -keystore stub-trust.p12 -storetype PKCS12 -storepass changeit -alias stub -file stub.cer
