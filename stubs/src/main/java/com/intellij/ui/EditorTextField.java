// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.ui;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.editor.CaretModel;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.EditorFactory;
import com.intellij.openapi.editor.event.DocumentListener;
import com.intellij.openapi.editor.ex.EditorEx;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.project.Project;
import com.intellij.util.ui.UIUtil;

import javax.swing.*;
import java.awt.*;
import java.util.ArrayList;
import java.util.List;

/**
 * A text field that edits a document in an editor (with the file type's highlighting). The editor is
 * made when the field is shown (or first asked for) and released when the field is hidden; the
 * document stays.
 */
public class EditorTextField extends JPanel {
  private Document myDocument;
  private final Project myProject;
  private FileType myFileType;
  private final boolean myIsViewer;
  private boolean myOneLineMode;
  private EditorEx myEditor;
  private final List<DocumentListener> myDocumentListeners = new ArrayList<>();
  private String myPlaceholder;
  private boolean mySupplementary;
  private Color myRendererBackground;
  private Color myRendererForeground;

  public EditorTextField() {
    this("");
  }

  public EditorTextField(String text) {
    this(EditorFactory.getInstance().createDocument(text), null, null, false, true);
  }

  public EditorTextField(String text, Project project, FileType fileType) {
    this(EditorFactory.getInstance().createDocument(text), project, fileType, false, true);
  }

  public EditorTextField(Document document, Project project, FileType fileType) {
    this(document, project, fileType, false, true);
  }

  public EditorTextField(Document document, Project project, FileType fileType, boolean isViewer, boolean oneLineMode) {
    super(new BorderLayout());
    myDocument = document;
    myProject = project;
    myFileType = fileType;
    myIsViewer = isViewer;
    myOneLineMode = oneLineMode;
    setOpaque(false);
  }

  public Project getProject() {
    return myProject;
  }

  public FileType getFileType() {
    return myFileType;
  }

  public void setFileType(FileType fileType) {
    myFileType = fileType;
    recreateEditor();
  }

  public Document getDocument() {
    return myDocument;
  }

  public void setDocument(Document document) {
    for (DocumentListener listener : myDocumentListeners) {
      myDocument.removeDocumentListener(listener);
      document.addDocumentListener(listener);
    }
    myDocument = document;
    recreateEditor();
  }

  public String getText() {
    return myDocument.getText();
  }

  public void setText(String text) {
    String value = text == null ? "" : text;
    // The text is set inside a write action only; the platform field also wraps the change in a
    // command, so it is one undoable step there.
    ApplicationManager.getApplication().runWriteAction(() -> myDocument.setText(value));
  }

  public void addDocumentListener(DocumentListener listener) {
    myDocumentListeners.add(listener);
    myDocument.addDocumentListener(listener);
  }

  public void removeDocumentListener(DocumentListener listener) {
    myDocumentListeners.remove(listener);
    myDocument.removeDocumentListener(listener);
  }

  public boolean isOneLineMode() {
    return myOneLineMode;
  }

  public void setOneLineMode(boolean oneLineMode) {
    myOneLineMode = oneLineMode;
    if (myEditor != null) myEditor.setOneLineMode(oneLineMode);
  }

  public boolean isViewer() {
    return myIsViewer;
  }

  public void setPlaceholder(String text) {
    myPlaceholder = text;
    if (myEditor != null) myEditor.setPlaceholder(text);
  }

  public void setSupplementary(boolean supplementary) {
    mySupplementary = supplementary;
  }

  public boolean isSupplementary() {
    return mySupplementary;
  }

  /** Paints the field as a selected renderer cell would be painted. */
  public void setAsRendererWithSelection(Color background, Color foreground) {
    myRendererBackground = background;
    myRendererForeground = foreground;
    if (myEditor != null) applyRendererColors(myEditor);
  }

  private void applyRendererColors(EditorEx editor) {
    if (myRendererBackground != null) editor.setBackgroundColor(myRendererBackground);
    if (myRendererForeground != null) editor.getContentComponent().setForeground(myRendererForeground);
  }

  /** The editor, made now when the field has none yet. */
  public EditorEx getEditor() {
    if (myEditor == null) initEditor();
    return myEditor;
  }

  public JComponent getComponent() {
    return this;
  }

  public CaretModel getCaretModel() {
    return getEditor().getCaretModel();
  }

  protected EditorEx createEditor() {
    EditorFactory factory = EditorFactory.getInstance();
    EditorEx editor = (EditorEx)(myIsViewer ? factory.createViewer(myDocument, myProject) : factory.createEditor(myDocument, myProject, myFileType, false));
    editor.setOneLineMode(myOneLineMode);
    if (myPlaceholder != null) editor.setPlaceholder(myPlaceholder);
    return editor;
  }

  protected boolean shouldHaveBorder() {
    return true;
  }

  protected void updateBorder(EditorEx editor) {
    editor.setBorder(shouldHaveBorder() ? UIUtil.getTextFieldBorder() : null);
  }

  private void initEditor() {
    myEditor = createEditor();
    updateBorder(myEditor);
    applyRendererColors(myEditor);
    Font font = getFont();
    if (font != null && isFontSet()) myEditor.getContentComponent().setFont(font);
    myEditor.getContentComponent().setEnabled(isEnabled());
    add(myEditor.getComponent(), BorderLayout.CENTER);
    revalidate();
  }

  private void releaseEditor() {
    if (myEditor == null) return;
    remove(myEditor.getComponent());
    EditorFactory.getInstance().releaseEditor(myEditor);
    myEditor = null;
  }

  private void recreateEditor() {
    if (myEditor == null) return;
    releaseEditor();
    if (isDisplayable()) initEditor();
  }

  @Override
  public void addNotify() {
    if (myEditor == null) initEditor();
    super.addNotify();
  }

  @Override
  public void removeNotify() {
    super.removeNotify();
    releaseEditor();
  }

  @Override
  public void setFont(Font font) {
    super.setFont(font);
    if (myEditor != null && font != null) myEditor.getContentComponent().setFont(font);
  }

  @Override
  public void setEnabled(boolean enabled) {
    super.setEnabled(enabled);
    if (myEditor != null) myEditor.getContentComponent().setEnabled(enabled);
  }

  @Override
  public void requestFocus() {
    if (myEditor != null) myEditor.getContentComponent().requestFocus();
    else super.requestFocus();
  }

  @Override
  public boolean requestFocusInWindow() {
    return myEditor != null ? myEditor.getContentComponent().requestFocusInWindow() : super.requestFocusInWindow();
  }

  @Override
  public Dimension getPreferredSize() {
    if (isPreferredSizeSet()) return super.getPreferredSize();
    if (myEditor != null) return oneLineWidth(super.getPreferredSize());
    // not shown yet: as wide as the text, one line (or the text's lines) high
    Font font = getFont() != null ? getFont() : UIUtil.getLabelFont();
    FontMetrics metrics = getFontMetrics(font);
    String[] lines = getText().split("\n", -1);
    int width = 0;
    for (String line : lines) width = Math.max(width, metrics.stringWidth(line));
    int lineCount = myOneLineMode ? 1 : lines.length;
    Insets insets = UIUtil.getTextFieldBorder().getBorderInsets(this);
    return oneLineWidth(new Dimension(Math.max(width, 20) + insets.left + insets.right + 4, lineCount * metrics.getHeight() + insets.top + insets.bottom));
  }

  /** A one-line field is at least ten columns wide, as a text field for a short value is. */
  private Dimension oneLineWidth(Dimension size) {
    if (myOneLineMode) size.width = Math.max(size.width, 10 * getFontMetrics(getFont() != null ? getFont() : UIUtil.getLabelFont()).charWidth('m'));
    return size;
  }
}
