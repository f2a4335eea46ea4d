#!/usr/bin/env bash
# Self-signed certificate for the host names that the app's URLs use, and a truststore that holds it.
# usage: gen-test-tls.sh <outdir>   (list every https host of the code in SAN=...)
set -euo pipefail
out=$1; mkdir -p "$out"
[ -s "$out/truststore.p12" ] && exit 0
rm -f "$out"/server.p12 "$out"/server.crt
keytool -genkeypair -alias server -keyalg RSA -keysize 2048 -validity 3650 \
  -dname "CN=localhost" \
  -ext "SAN=dns:localhost,dns:admin.example,dns:api.example,dns:api.offers.example,dns:cdn.adsdk.example,dns:admin.adsdk.example,dns:sdk-cdn.example,dns:www.api-host.example,dns:www.app-backend.example,dns:www.app.example,dns:www.earnapp.example,dns:www.redeem-api.example,dns:www.rewards-app.example,dns:www.rewards-host.example,dns:www.rewards-server.example,dns:www.rewards-service.example,dns:www.rewards-site.example,dns:www.server.example,dns:www.service.example,dns:rewards-host.example,ip:127.0.0.1" \
  -keystore "$out/server.p12" -storetype PKCS12 -storepass changeit -keypass changeit
keytool -exportcert -alias server -keystore "$out/server.p12" -storetype PKCS12 -storepass changeit -rfc -file "$out/server.crt"
keytool -importcert -noprompt -alias server -file "$out/server.crt" \
  -keystore "$out/truststore.p12" -storetype PKCS12 -storepass changeit
