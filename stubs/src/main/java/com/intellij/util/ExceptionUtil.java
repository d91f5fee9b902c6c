// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.util;

import com.intellij.openapi.diagnostic.Logger;

import java.io.PrintWriter;
import java.io.StringWriter;

public class ExceptionUtil {
  public static Throwable getRootCause(Throwable e) {
    while (e.getCause() != null && e.getCause() != e) e = e.getCause();
    return e;
  }

  public static String getThrowableText(Throwable t) {
    StringWriter writer = new StringWriter();
    t.printStackTrace(new PrintWriter(writer));
    return writer.toString();
  }

  /** The stack trace text without the frames of classes whose names start with the given prefix. */
  public static String getThrowableText(Throwable t, String skipFramesPrefix) {
    StringBuilder sb = new StringBuilder();
    String skip = "\tat " + skipFramesPrefix;
    for (String line : getThrowableText(t).split("\r?\n")) {
      if (line.startsWith(skip)) continue;
      sb.append(line).append('\n');
    }
    return sb.toString();
  }

  /**
   * What a user is shown for an error: the message of the error and of each of its causes, one per
   * line. The whole stack trace goes to the log.
   */
  public static String getUserStackTrace(Throwable aThrowable, Logger logger) {
    if (logger != null) logger.info("user error", aThrowable);
    StringBuilder sb = new StringBuilder();
    for (Throwable t = aThrowable; t != null; t = t.getCause() == t ? null : t.getCause()) {
      if (sb.length() > 0) sb.append("\n");
      String message = t.getMessage();
      sb.append(t.getClass().getName());
      if (message != null) sb.append(": ").append(message);
    }
    return sb.toString();
  }

  public static String getMessage(Throwable e) {
    String m = e.getMessage();
    return m == null ? e.getClass().getName() : m;
  }

  public static RuntimeException rethrow(Throwable t) {
    if (t instanceof RuntimeException) throw (RuntimeException)t;
    if (t instanceof Error) throw (Error)t;
    throw new RuntimeException(t);
  }
}
