// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.openapi.editor.actionSystem;

/** An editorActionHandler entry of a descriptor: the action id and the handler class (made with the previous handler). */
public class EditorActionHandlerBean {
  public String action;
  public String implementationClass;
}
