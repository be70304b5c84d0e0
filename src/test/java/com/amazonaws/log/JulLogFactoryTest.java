/*
 * Checks that a log obtained from InternalLogFactory writes through to the agent's internal logger
 * and keeps the logger name, message and throwable. Warn should reach WARN, debug DEBUG and fatal
 * ERROR.
 */
package com.amazonaws.log;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calnelor.javaagent.InternalLogRecorder;
import com.calnelor.javaagent.InternalLogRecorder.Line;
import io.opentelemetry.javaagent.bootstrap.InternalLogger;

import org.junit.jupiter.api.Test;

class JulLogFactoryTest {

  @Test
  void sdkLogReachesTheAgentLogAtTheMappedLevel() {
    InternalLogRecorder.install();
    // Lines left by earlier tests are cleared, so the count of three covers only the calls below.
    InternalLogRecorder.LINES.clear();
    IllegalStateException failure = new IllegalStateException("boom");

    InternalLogApi log = InternalLogFactory.getLog(JulLogFactoryTest.class);
    assertTrue(log.isWarnEnabled());
    log.warn("retrying", failure);
    log.debug("detail");
    InternalLogFactory.getLog("aws.named").fatal("gave up");

    assertEquals(3, InternalLogRecorder.LINES.size());
    Line warn = InternalLogRecorder.LINES.get(0);
    assertEquals(JulLogFactoryTest.class.getName(), warn.logger);
    assertEquals(InternalLogger.Level.WARN, warn.level);
    assertEquals("retrying", warn.message);
    assertSame(failure, warn.error);
    Line debug = InternalLogRecorder.LINES.get(1);
    assertEquals(InternalLogger.Level.DEBUG, debug.level);
    assertNull(debug.error);
    Line fatal = InternalLogRecorder.LINES.get(2);
    assertEquals("aws.named", fatal.logger);
    // Fatal has no level of its own, so it arrives as ERROR, under the name given as a string.
    assertEquals(InternalLogger.Level.ERROR, fatal.level);
  }
}
