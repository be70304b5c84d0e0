/*
 * Adapts an internal log interface to the agent's PatchLogger by mapping each call to a
 * java.util.logging level: trace to FINER, debug to FINE, info to INFO, warn to WARNING, and both
 * error and fatal to SEVERE. Each isXEnabled check asks the same logger about the same level as
 * its logging call, so a check and its call always agree.
 */
package com.amazonaws.log;

import io.opentelemetry.javaagent.bootstrap.PatchLogger;

import java.util.logging.Level;

/**
 * The SDK's internal log over a PatchLogger, so its messages reach the agent's own log.
 */
final class JulLog implements InternalLogApi {
  private final PatchLogger log;

  JulLog(PatchLogger logger) {
    this.log = logger;
  }

  @Override
  public void debug(Object message) {
    // String.valueOf turns a null message into the text null instead of failing, and any other
    // object into its toString.
    log.log(Level.FINE, String.valueOf(message));
  }

  @Override
  public void debug(Object message, Throwable t) {
    log.log(Level.FINE, String.valueOf(message), t);
  }

  @Override
  public void error(Object message) {
    log.log(Level.SEVERE, String.valueOf(message));
  }

  @Override
  public void error(Object message, Throwable t) {
    log.log(Level.SEVERE, String.valueOf(message), t);
  }

  /**
   * Fatal has no level of its own here, so it is logged as SEVERE, and isFatalEnabled answers the
   * same as isErrorEnabled.
   */
  @Override
  public void fatal(Object message) {
    log.log(Level.SEVERE, String.valueOf(message));
  }

  @Override
  public void fatal(Object message, Throwable t) {
    log.log(Level.SEVERE, String.valueOf(message), t);
  }

  @Override
  public void info(Object message) {
    log.log(Level.INFO, String.valueOf(message));
  }

  @Override
  public void info(Object message, Throwable t) {
    log.log(Level.INFO, String.valueOf(message), t);
  }

  @Override
  public boolean isDebugEnabled() {
    return log.isLoggable(Level.FINE);
  }

  @Override
  public boolean isErrorEnabled() {
    return log.isLoggable(Level.SEVERE);
  }

  @Override
  public boolean isFatalEnabled() {
    return log.isLoggable(Level.SEVERE);
  }

  @Override
  public boolean isInfoEnabled() {
    return log.isLoggable(Level.INFO);
  }

  @Override
  public boolean isTraceEnabled() {
    return log.isLoggable(Level.FINER);
  }

  @Override
  public boolean isWarnEnabled() {
    return log.isLoggable(Level.WARNING);
  }

  @Override
  public void trace(Object message) {
    log.log(Level.FINER, String.valueOf(message));
  }

  @Override
  public void trace(Object message, Throwable t) {
    log.log(Level.FINER, String.valueOf(message), t);
  }

  @Override
  public void warn(Object message) {
    log.log(Level.WARNING, String.valueOf(message));
  }

  @Override
  public void warn(Object message, Throwable t) {
    log.log(Level.WARNING, String.valueOf(message), t);
  }
}
