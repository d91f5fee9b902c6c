// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.openapi.editor.impl;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.markup.MarkupModel;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Key;

/** The markup of a document that every editor of the document paints (highlighting passes put theirs here). */
public class DocumentMarkupModel {
  private static final Key<MarkupModelImpl> MARKUP = Key.create("DocumentMarkupModel");

  public static MarkupModel forDocument(Document document, Project project, boolean create) {
    synchronized (document) {
      MarkupModelImpl model = document.getUserData(MARKUP);
      if (model == null && create) document.putUserData(MARKUP, model = new MarkupModelImpl(document));
      return model;
    }
  }
}
