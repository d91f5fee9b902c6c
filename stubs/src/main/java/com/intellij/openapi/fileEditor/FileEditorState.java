// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.openapi.fileEditor;

/** What a file editor keeps of its view (caret, scroll position) to restore it. */
public interface FileEditorState {
  FileEditorState INSTANCE = (otherState, level) -> true;

  boolean canBeMergedWith(FileEditorState otherState, FileEditorStateLevel level);
}
