/*
 * Creates JulLog wrappers around PatchLogger loggers, looked up either by a given name or by a
 * class's fully qualified name.
 */
package com.amazonaws.log;

import io.opentelemetry.javaagent.bootstrap.PatchLogger;

public final class JulLogFactory extends InternalLogFactory {
  @Override
  protected InternalLogApi doGetLog(Class<?> clazz) {
    return new JulLog(PatchLogger.getLogger(clazz.getName()));
  }

  @Override
  protected InternalLogApi doGetLog(String name) {
    return new JulLog(PatchLogger.getLogger(name));
  }
}
