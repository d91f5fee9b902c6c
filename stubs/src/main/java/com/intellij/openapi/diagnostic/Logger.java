// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.openapi.diagnostic;

import java.util.logging.Level;

/** Logs through java.util.logging; error() also throws in tests, as the host does, when the system property host.errorThrows is set. */
public class Logger {
  private final java.util.logging.Logger myLogger;

  /**
   * Each getInstance call builds a new wrapper straight over the java.util.logging logger of that
   * name, whereas the host's Logger gets its instances from a factory that can be replaced.
   */
  private Logger(String category) {
    myLogger = java.util.logging.Logger.getLogger(category);
  }

  public static Logger getInstance(Class<?> aClass) {
    return new Logger(aClass.getName());
  }

  public static Logger getInstance(String category) {
    return new Logger(category);
  }

  public boolean isDebugEnabled() {
    return myLogger.isLoggable(Level.FINE);
  }

  public void debug(String message) {
    myLogger.fine(message);
  }

  public void debug(Throwable t) {
    myLogger.log(Level.FINE, "", t);
  }

  public void debug(String message, Throwable t) {
    myLogger.log(Level.FINE, message, t);
  }

  public void info(String message) {
    myLogger.info(message);
  }

  public void info(Throwable t) {
    myLogger.log(Level.INFO, "", t);
  }

  public void info(String message, Throwable t) {
    myLogger.log(Level.INFO, message, t);
  }

  public void warn(String message) {
    myLogger.warning(message);
  }

  public void warn(Throwable t) {
    myLogger.log(Level.WARNING, String.valueOf(t), t);
  }

  public void warn(String message, Throwable t) {
    myLogger.log(Level.WARNING, message, t);
  }

  public void error(String message) {
    error(message, new Throwable(message));
  }

  public void error(Throwable t) {
    error(String.valueOf(t), t);
  }

  public void error(String message, Throwable t) {
    myLogger.log(Level.SEVERE, message, t);
    if (Boolean.getBoolean("host.errorThrows")) throw new AssertionError(message, t);
  }

  public void error(String message, String... details) {
    error(message + (details.length > 0 ? " " + String.join("\n", details) : ""));
  }

  public boolean assertTrue(boolean value) {
    if (!value) error("Assertion failed");
    return value;
  }

  public boolean assertTrue(boolean value, Object message) {
    if (!value) error("Assertion failed: " + message);
    return value;
  }
}
