#!/usr/bin/env bash
# Starts the stand-ins the program needs and then the PG server (port 8080).
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -B -q -DskipTests package
mvn -B -q dependency:build-classpath -Dmdep.includeScope=test -Dmdep.outputFile=target/stub-cp.txt
mkdir -p /zallavia/reports /zallavia/RWdetection/source_oct
# ransomware detection: ent at {ZallaviaFolderBasePath}/RWdetection/source_oct/ent, the model stand-in at its fixed path
cp "$(command -v ent)" /zallavia/RWdetection/source_oct/ent
cp stubs/rw/run_model.py /zallavia/RWdetection/source_oct/run_model.py
bash stubs/clamd.sh
java -cp "$(cat target/stub-cp.txt)" stubs/servers/standin/MongoStandIn.java 27017 stubs/mongo-seed.json &
# the S3 and Azure Blob storage targets (stubs/package.json); see README for the credential records
[ -x stubs/node_modules/.bin/azurite-blob ] || npm ci --prefix stubs --no-audit --no-fund
mkdir -p target/s3rver target/azurite
stubs/node_modules/.bin/s3rver -d target/s3rver -a 127.0.0.1 -p 4568 -s --allow-mismatched-signatures &
stubs/node_modules/.bin/azurite-blob --blobHost 127.0.0.1 --blobPort 10000 -l target/azurite --disableTelemetry -s &
java -cp "$(cat target/stub-cp.txt)" stubs/servers/standin/PortalStandIn.java 8090 stubs/portal-seed.properties &
# the Backblaze B2 and OpenStack Swift storage targets, and FTP (Debian's python3-pyftpdlib, on port 21 as the code connects)
java -cp "$(cat target/stub-cp.txt)" stubs/servers/standin/B2StandIn.java 8091 &
java -cp "$(cat target/stub-cp.txt)" stubs/servers/standin/SwiftStandIn.java 8092 &
mkdir -p target/ftp/zallavia/syncupload
/usr/bin/python3 -m pyftpdlib -i 127.0.0.1 -p 21 -w -d target/ftp -u pg -P pg &
# Microsoft 365 (sign-in, Graph, EWS) on 127.0.0.1:443 by stubs/hosts, seed from M365_SEED; the program trusts its
# certificate and takes its tenant's application as its MS* settings
bash stubs/make-certs.sh target/certs
m365_seed="${M365_SEED:-stubs/m365-seed.json}"
java -Djdk.net.hosts.file=stubs/hosts -cp "$(cat target/stub-cp.txt)" stubs/servers/standin/M365StandIn.java \
	"$m365_seed" target/certs/standin-keystore.p12 &
m365_settings=$(python3 -c 'import json,sys; s=json.load(open(sys.argv[1])); a=s["applications"][0]
print("-DMSTenantId=%s -DMSClientId=%s -DMSClientSecret=%s -DMSSharePointUrl=%s" % (s["tenantId"], a["clientId"], a["clientSecret"], s["sharePointUrl"]))' "$m365_seed")
trap 'kill $(jobs -p) 2>/dev/null' EXIT
java -Djdk.net.hosts.file=stubs/hosts -Djavax.net.ssl.trustStore=target/certs/standin-truststore.p12 \
	-Djavax.net.ssl.trustStorePassword=changeit -Djavax.net.ssl.trustStoreType=PKCS12 $m365_settings \
	-Dazureblob.endpoint=http://devstoreaccount1.localhost:10000 \
	-Db2.endpoint=http://127.0.0.1:8091/ -Dopenstack-swift.endpoint=http://127.0.0.1:8092/v2.0/ \
	-DSyncFtpHostProperty=127.0.0.1 -DSyncFtpUserProperty=pg -DSyncFtpPwdProperty=pg -jar target/pg-server-1.0.0-SNAPSHOT.jar "$@"
