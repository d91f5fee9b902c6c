package com.intellij.javaee.dataSource;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Collects the errors of a longer operation so they can be reported together at its end.
 */
public class ErrorHandler {
  private final List<String> myErrors = new ArrayList<String>();
  private String myCaption;

  /**
   * @param context what failed, e.g. a table name, or null
   * @param t       the cause, or null when the context says it all
   */
  public synchronized void addError(@Nullable String context, @Nullable Throwable t) {
    String message = t == null ? null : t.getMessage();
    if (t != null && (message == null || message.trim().isEmpty())) {
      message = t.getClass().getName();
    }
    if (context == null) {
      if (message != null) myErrors.add(message);
    }
    else {
      myErrors.add(message == null ? context : context + ": " + message);
    }
  }

  public synchronized void setCaption(@Nullable String caption) {
    myCaption = caption;
  }

  /**
   * @return the caption and the errors, one per line, or "" when there were no errors
   */
  @NotNull
  public synchronized String getSummary() {
    if (myErrors.isEmpty()) return "";
    String errors = String.join("\n", myErrors);
    return myCaption == null ? errors : myCaption + "\n" + errors;
  }
}
