// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.codeInsight.documentation;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.ui.popup.JBPopup;
import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.Nullable;

import javax.swing.*;
import java.awt.BorderLayout;
import java.awt.Dimension;

/** Shows documentation (HTML) of an element; a popup that holds it becomes the manager's documentation popup. */
public class DocumentationComponent extends JPanel implements Disposable {
  private final DocumentationManager myManager;
  private final JEditorPane myEditorPane = new JEditorPane("text/html", "");
  private PsiElement myElement;
  private JBPopup myHint;

  public DocumentationComponent(DocumentationManager manager) {
    super(new BorderLayout());
    myManager = manager;
    myEditorPane.setEditable(false);
    JScrollPane scrollPane = new JScrollPane(myEditorPane);
    scrollPane.setPreferredSize(new Dimension(500, 300));
    add(scrollPane, BorderLayout.CENTER);
  }

  /** The part that takes the focus. */
  public JComponent getComponent() {
    return myEditorPane;
  }

  public void setText(String text, @Nullable PsiElement element, boolean clearHistory) {
    myElement = element;
    myEditorPane.setText(text);
    myEditorPane.setCaretPosition(0);
  }

  /** New text for the element shown (when it is still the one shown). */
  public void replaceText(String text, @Nullable PsiElement element) {
    if (myElement == null || element == null || myElement.equals(element)) setText(text, element, false);
  }

  public void setHint(JBPopup hint) {
    myHint = hint;
    myManager.setDocInfoHint(hint);
  }

  @Override
  public void dispose() {
    if (myHint != null) myManager.setDocInfoHint(null);
    myHint = null;
  }
}
