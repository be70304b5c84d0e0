#!/usr/bin/env bash
# Starts example/Example.java under the agent with this extension. Run after the build
# (mvn -B verify), from the project's root.
set -euo pipefail
cd "$(dirname "$0")/.."
java -javaagent:target/opentelemetry-javaagent.jar \
  -Dotel.javaagent.extensions=target/xplat-javaagent-extension-1.0.0-SNAPSHOT.jar \
  -Dotel.traces.exporter=none -Dotel.metrics.exporter=none -Dotel.logs.exporter=logging-otlp \
  -Dotel.instrumentation.logback-appender.enabled=false \
  -Dotel.instrumentation.logback-appender.experimental.capture-mdc-attributes=requestId \
  -Dotel.instrumentation.logback-appender.experimental.capture-marker-attribute=true \
  -Dotel.instrumentation.logback-appender.experimental.capture-code-attributes=true \
  -Dotel.deployment.env="${OTEL_DEPLOYMENT_ENV:-staging}" \
  -Dotel.javaagent.debug="${OTEL_JAVAAGENT_DEBUG:-false}" \
  -cp "target/xplat-javaagent-extension-1.0.0-SNAPSHOT-janus-message-sdk.jar:$(cat target/app-classpath.txt)" \
  example/Example.java
