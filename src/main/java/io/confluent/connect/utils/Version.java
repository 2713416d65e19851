package io.confluent.connect.utils;

public class Version {
  private static final String UNKNOWN = "unknown";

  private Version() {
  }

  /**
   * @return the Implementation-Version of the jar manifest that holds the class, or "unknown".
   */
  public static String forClass(Class<?> cls) {
    String version = cls.getPackage().getImplementationVersion();
    return Strings.isNullOrEmpty(version) ? UNKNOWN : version;
  }
}
