// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.openapi.editor.event;

import com.intellij.openapi.editor.Document;

import java.util.EventObject;

/** One change of a document: at an offset, an old fragment replaced by a new one. */
public abstract class DocumentEvent extends EventObject {
  protected DocumentEvent(Document document) {
    super(document);
  }

  public abstract Document getDocument();

  public abstract int getOffset();

  public abstract int getOldLength();

  public abstract int getNewLength();

  public abstract CharSequence getOldFragment();

  public abstract CharSequence getNewFragment();

  public abstract long getOldTimeStamp();
}
