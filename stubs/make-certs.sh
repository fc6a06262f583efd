#!/usr/bin/env bash
# Makes the TLS material of the HTTPS stand-in (stubs/servers/standin/M365StandIn.java), under the folder
# given as argument (default target/certs): a self-signed certificate for the Microsoft 365 (SharePoint too) and Google hosts,
# the server keystore standin-keystore.p12 and the truststore standin-truststore.p12 that the program's JVM is
# given (-Djavax.net.ssl.trustStore). Password of both: "changeit". Nothing is done when both exist for all the hosts.
set -euo pipefail
dir="${1:-target/certs}"
pass=changeit
keystore="$dir/standin-keystore.p12"
truststore="$dir/standin-truststore.p12"
san="dns:login.microsoftonline.com,dns:graph.microsoft.com,dns:outlook.office365.com,dns:www.googleapis.com,dns:oauth2.googleapis.com,dns:contoso-my.sharepoint.com"
[ -f "$keystore" ] && [ -f "$truststore" ] && keytool -list -v -keystore "$keystore" -storepass "$pass" \
	| grep -q "DNSName: ${san##*:}" && exit 0
mkdir -p "$dir"
rm -f "$keystore" "$truststore" "$dir/standin.crt"
keytool -genkeypair -noprompt -alias standin -keyalg RSA -keysize 2048 -validity 3650 \
	-dname "CN=graph.microsoft.com, O=PG stand-in" \
	-ext "SAN=$san" \
	-storetype PKCS12 -keystore "$keystore" -storepass "$pass" -keypass "$pass"
keytool -exportcert -rfc -alias standin -keystore "$keystore" -storepass "$pass" -file "$dir/standin.crt"
keytool -importcert -noprompt -alias standin -file "$dir/standin.crt" -storetype PKCS12 \
	-keystore "$truststore" -storepass "$pass"
