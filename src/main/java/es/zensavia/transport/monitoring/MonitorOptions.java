/*
 * Holds monitor settings; the constructor takes a configuration file path and stores nothing.
 */
package es.zensavia.transport.monitoring;

public class MonitorOptions {

  public MonitorOptions(String configFile) {}
}
