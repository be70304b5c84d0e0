/*
 * Captures every message that reaches the agent's InternalLogger so tests can assert on it. The
 * static initializer installs a logger factory: each logger accepts every level and appends each
 * call, tagged with its logger name, to the shared LINES list. install() has an empty body;
 * calling it only loads the class, which runs that initializer.
 */
package com.calnelor.javaagent;

import io.opentelemetry.javaagent.bootstrap.InternalLogger;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Stands in for the agent's own log: records every line that reaches InternalLogger. */
public final class InternalLogRecorder {
  /**
   * Static and copy-on-write, so appends from any thread can run while a test streams over the
   * list. Lines pile up across tests until a test clears the list.
   */
  public static final List<Line> LINES = new CopyOnWriteArrayList<>();

  static {
    InternalLogger.initialize(
        name ->
            new InternalLogger() {
              @Override
              public boolean isLoggable(Level level) {
                return true;
              }

              @Override
              public void log(Level level, String message, Throwable error) {
                LINES.add(new Line(name, level, message, error));
              }

              @Override
              public String name() {
                return name;
              }
            });
  }

  /** Installs the recorder; call before the code under test creates its loggers. */
  public static void install() {}

  public static final class Line {
    public final String logger;
    public final InternalLogger.Level level;
    public final String message;
    public final Throwable error;

    Line(String logger, InternalLogger.Level level, String message, Throwable error) {
      this.logger = logger;
      this.level = level;
      this.message = message;
      this.error = error;
    }
  }
}
