/*
 * Static string helper with a null-safe emptiness check; it has no instances.
 */
package io.confluent.connect.utils;

public class Strings {
  private Strings() {
  }

  public static boolean isNullOrEmpty(String value) {
    return value == null || value.isEmpty();
  }
}
