// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.execution.ui.layout;

import com.intellij.openapi.actionSystem.DataKey;
import com.intellij.ui.content.Content;

/** The data keys of a content view. */
public interface ViewContext {
  /** The contents an action in a content view is about (the selected one). */
  DataKey<Content[]> CONTENT_KEY = DataKey.create("runnerContents");
}
