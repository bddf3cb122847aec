#!/usr/bin/env bash
# Starts the stand-in for the vendor's update server (stubs/UpdateServer.java) on 127.0.0.1:443,
# serving the folder given (stubs/updates by default). On first use keytool makes a self-signed
# certificate for vendor.example in target/stub/server.p12, and a trust store holding it,
# target/stub/trust.p12, for the app's JVM (see README).
set -euo pipefail
cd "$(dirname "$0")/.."
keys=target/stub
if [ ! -f $keys/trust.p12 ]; then
  mkdir -p $keys
  keytool -genkeypair -alias vendor -keyalg RSA -dname CN=vendor.example -ext san=dns:vendor.example \
    -validity 3650 -keystore $keys/server.p12 -storetype PKCS12 -storepass changeit
  keytool -exportcert -alias vendor -keystore $keys/server.p12 -storepass changeit -file $keys/vendor.cer
  keytool -importcert -noprompt -alias vendor -file $keys/vendor.cer -keystore $keys/trust.p12 \
    -storetype PKCS12 -storepass changeit
fi
exec java stubs/UpdateServer.java "${1:-stubs/updates}" $keys/server.p12
