// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.openapi.fileEditor;

public abstract class FileEditorManagerAdapter implements FileEditorManagerListener {
}
