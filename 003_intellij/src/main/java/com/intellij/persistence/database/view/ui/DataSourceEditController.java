/*
 * Declares the callbacks for showing an editor for an object and reporting errors, optionally with
 * a navigation link.
 */
package com.intellij.persistence.database.view.ui;

public interface DataSourceEditController {
  void showEditorFor(Object o);

  void showErrorNotification(final Exception e);

  void showErrorNotification(String message, String navigateText, Runnable navigate);
}
