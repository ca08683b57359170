package com.elverel.process;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Collects the environment variables of a process to spawn. An empty environment makes the
 * process inherit the environment of its parent.
 */
public class ProcessEnvironmentBuilder {
  private final Map<String, String> m_environmentVars = new LinkedHashMap<>();

  /**
   * Sets an environment variable.
   *
   * @param name  The variable's name.
   * @param value The variable's value. A null value leaves the variable out of the environment.
   * @return This builder.
   */
  public ProcessEnvironmentBuilder put(String name, String value) {
    m_environmentVars.put(name, value);
    return this;
  }

  /**
   * @return The environment variables set so far, by name.
   */
  public Map<String, String> build() {
    return new LinkedHashMap<>(m_environmentVars);
  }
}
