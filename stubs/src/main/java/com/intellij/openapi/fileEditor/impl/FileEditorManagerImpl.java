// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.openapi.fileEditor.impl;

import com.intellij.openapi.fileEditor.ex.FileEditorManagerEx;
import com.intellij.openapi.util.Key;

/** The editor area's implementation (host.FileEditorManagerImpl) and what it marks on files. */
public abstract class FileEditorManagerImpl extends FileEditorManagerEx {
  /** Set on a file (to TRUE) while it is closed only to be opened again. */
  public static final Key<Boolean> CLOSING_TO_REOPEN = Key.create("CLOSING_TO_REOPEN");
}
