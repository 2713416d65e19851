#!/usr/bin/env bash
# Builds the plugin folder, starts the Vertica stand-in (PostgreSQL), a single-node Kafka broker (KRaft) on
# localhost:9092 and Kafka Connect standalone (REST on localhost:8083) with config/vertica-sink.properties.
# Ctrl-C stops Connect and the broker. Kafka comes through Maven (profile kafka in pom.xml).
set -euo pipefail
cd "$(dirname "$0")"
mvn -q -B package -DskipTests
mvn -q -B -Pkafka dependency:build-classpath -DincludeScope=compile -Dmdep.outputFile=target/kafka.classpath
bash stubs/vertica-db.sh
kafka=(java -Dorg.apache.logging.log4j.level=INFO -cp "$(cat target/kafka.classpath)")
if [ ! -f target/kafka-logs/meta.properties ]; then
  "${kafka[@]}" kafka.tools.StorageTool format -c config/kafka-server.properties \
    -t "$("${kafka[@]}" kafka.tools.StorageTool random-uuid)" >/dev/null
fi
"${kafka[@]}" kafka.Kafka config/kafka-server.properties > target/kafka.log 2>&1 &
broker=$!
trap 'kill $broker; wait $broker' EXIT
until (: > /dev/tcp/localhost/9092) 2>/dev/null; do
  kill -0 $broker 2>/dev/null || { cat target/kafka.log; exit 1; }
  sleep 1
done
echo "Kafka broker running on localhost:9092 (log: target/kafka.log); starting Kafka Connect"
"${kafka[@]}" org.apache.kafka.connect.cli.ConnectStandalone config/connect-standalone.properties config/vertica-sink.properties
