/*
 * Kafka Connect sink connector that stores its settings on start and hands each task the same
 * settings, with VerticaSinkTask doing the writing.
 */
package io.confluent.vertica;

import io.confluent.connect.utils.Version;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.kafka.common.config.ConfigDef;
import org.apache.kafka.connect.connector.Task;
import org.apache.kafka.connect.sink.SinkConnector;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VerticaSinkConnector extends SinkConnector {
  private static final Logger log = LoggerFactory.getLogger(VerticaSinkConnector.class);

  VerticaSinkConnectorConfig config;
  Map<String, String> settings;



  @Override
  public String version() {
    return Version.forClass(getClass());
  }

  @Override
  public void start(Map<String, String> settings) {
    // The parsed config is kept, but taskConfigs hands out the raw settings map.
    this.config = new VerticaSinkConnectorConfig(settings);
    this.settings = settings;
  }

  @Override
  public Class<? extends Task> taskClass() {
    return VerticaSinkTask.class;
  }

  @Override
  public List<Map<String, String>> taskConfigs(int taskCount) {
    List<Map<String, String>> configs = new ArrayList<>(taskCount);

    // Every entry is the same map instance, so all tasks are configured identically.
    for (int i = 0; i < taskCount; i++) {
      configs.add(this.settings);
    }

    return configs;
  }

  @Override
  public void stop() {

  }

  @Override
  public ConfigDef config() {
    return VerticaSinkConnectorConfig.conf();
  }
}
