// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.openapi.editor.impl;

import com.intellij.codeInsight.daemon.impl.DaemonCodeAnalyzerImpl;
import com.intellij.ide.DataManager;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.actionSystem.DataProvider;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.command.CommandProcessor;
import com.intellij.openapi.editor.*;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.actionSystem.EditorActionHandler;
import com.intellij.openapi.editor.actionSystem.EditorActionManager;
import com.intellij.openapi.editor.colors.EditorColorsManager;
import com.intellij.openapi.editor.colors.EditorColorsScheme;
import com.intellij.openapi.editor.colors.EditorFontType;
import com.intellij.openapi.editor.event.*;
import com.intellij.openapi.editor.ex.EditorEx;
import com.intellij.openapi.editor.ex.FocusChangeListener;
import com.intellij.openapi.editor.highlighter.EditorHighlighter;
import com.intellij.openapi.editor.highlighter.HighlighterIterator;
import com.intellij.openapi.editor.markup.*;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.UserDataHolderBase;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiDocumentManager;
import host.CodeInsight;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import javax.swing.*;
import javax.swing.border.Border;
import javax.swing.event.CaretEvent;
import javax.swing.text.*;
import java.awt.*;
import java.awt.datatransfer.StringSelection;
import java.awt.event.*;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * An editor over a JTextPane. The pane's styled text mirrors the document: a change of the document
 * is copied into the pane, and what the user types goes to the document (as a command in a write
 * action), which copies it back. The highlighter colours the tokens; the markup models (the editor's
 * and its document's) are painted under the text (backgrounds) and over it (effects). In an editor of
 * a project, typed characters go through the typed handlers, Ctrl+Space, Alt+Enter and Ctrl+B (or
 * Ctrl+click) run completion, intentions and go to declaration (host.CodeInsight), and the fold
 * regions that the daemon gives are drawn, while collapsed, as their placeholder text.
 */
public class EditorImpl extends UserDataHolderBase implements EditorEx {
  private final Document myDocument;
  private final Project myProject;
  private boolean myViewer;
  private boolean myOneLineMode;
  private boolean myRendererMode;
  private boolean myDisposed;
  private final MarkupModelImpl myMarkupModel;
  private final MarkupModelImpl myDocumentMarkupModel;
  private EditorHighlighter myHighlighter;
  private EditorColorsScheme myScheme;
  private VirtualFile myVirtualFile;
  private CharSequence myPlaceholder;
  private Color myBackgroundColor;
  private boolean myApplying;
  private boolean myHighlightingQueued;
  private boolean myStyled;
  private boolean myFoldsDrawn;

  private final TextPane myTextPane = new TextPane();
  private final DefaultStyledDocument mySwingDocument = new DefaultStyledDocument();
  private final JScrollPane myScrollPane = new JScrollPane(myTextPane);
  private final JPanel myPanel = new EditorPanel();
  private final JPanel myHeaderArea = new JPanel(new BorderLayout());
  private JComponent myPermanentHeader;
  private JComponent myHeader;

  private final CaretModelImpl myCaretModel = new CaretModelImpl();
  private final SelectionModelImpl mySelectionModel = new SelectionModelImpl();
  private final ScrollingModelImpl myScrollingModel = new ScrollingModelImpl();
  private final SettingsImpl mySettings = new SettingsImpl();
  private final List<EditorMouseListener> myMouseListeners = new CopyOnWriteArrayList<>();
  private final List<FocusChangeListener> myFocusListeners = new CopyOnWriteArrayList<>();
  private List<Fold> myFolds = new ArrayList<>();
  /**
   * This folding model offers only the list of all regions, and regions come in only through
   * setFoldRegions; the platform's folding model also adds and removes regions and runs batch
   * folding operations.
   */
  private final FoldingModel myFoldingModel = () -> myFolds.toArray(new FoldRegion[0]);
  private final DocumentListener myDocumentListener = new DocumentListener() {
    @Override
    public void documentChanged(DocumentEvent e) {
      if (SwingUtilities.isEventDispatchThread()) apply(e.getOffset(), e.getOldLength(), e.getNewFragment().toString());
      else SwingUtilities.invokeLater(EditorImpl.this::resync);
    }
  };
  private final Runnable myRepaint = () -> {
    repaintLater();
    if (SwingUtilities.isEventDispatchThread()) queueHighlighting();
    else SwingUtilities.invokeLater(this::queueHighlighting);
  };

  public EditorImpl(@NotNull Document document, @Nullable Project project, boolean viewer) {
    myDocument = document;
    myProject = project;
    myViewer = viewer;
    myScheme = EditorColorsManager.getInstance().getGlobalScheme();
    myMarkupModel = new MarkupModelImpl(document);
    myDocumentMarkupModel = (MarkupModelImpl)DocumentMarkupModel.forDocument(document, project, true);
    if (document instanceof DocumentImpl && project != null) ((DocumentImpl)document).setUndoProject(project);

    myTextPane.setDocument(mySwingDocument);
    myTextPane.setFont(myScheme.getFont(EditorFontType.PLAIN));
    myTextPane.setEditable(!viewer);
    myTextPane.setOpaque(false);
    myTextPane.setBackground(myScheme.getDefaultBackground());
    myTextPane.setForeground(myScheme.getDefaultForeground());
    myTextPane.setCaretColor(myScheme.getDefaultForeground());
    myTextPane.setSelectionColor(new Color(0xA6, 0xD2, 0xFF));
    ((DefaultCaret)myTextPane.getCaret()).setUpdatePolicy(DefaultCaret.UPDATE_WHEN_ON_EDT);
    myApplying = true;
    try {
      mySwingDocument.insertString(0, document.getText(), null);
    }
    catch (BadLocationException e) {
      throw new IllegalStateException(e);
    }
    finally {
      myApplying = false;
    }
    mySwingDocument.setDocumentFilter(new ToDocumentFilter());
    myTextPane.setCaretPosition(0);
    document.addDocumentListener(myDocumentListener);
    myMarkupModel.addChangeListener(myRepaint);
    myDocumentMarkupModel.addChangeListener(myRepaint);

    myTextPane.addMouseListener(new MouseAdapter() {
      @Override
      public void mousePressed(MouseEvent e) {
        for (EditorMouseListener l : myMouseListeners) l.mousePressed(new EditorMouseEvent(EditorImpl.this, e));
      }

      @Override
      public void mouseReleased(MouseEvent e) {
        for (EditorMouseListener l : myMouseListeners) l.mouseReleased(new EditorMouseEvent(EditorImpl.this, e));
      }

      @Override
      public void mouseClicked(MouseEvent e) {
        for (EditorMouseListener l : myMouseListeners) l.mouseClicked(new EditorMouseEvent(EditorImpl.this, e));
      }

      @Override
      public void mouseEntered(MouseEvent e) {
        for (EditorMouseListener l : myMouseListeners) l.mouseEntered(new EditorMouseEvent(EditorImpl.this, e));
      }

      @Override
      public void mouseExited(MouseEvent e) {
        for (EditorMouseListener l : myMouseListeners) l.mouseExited(new EditorMouseEvent(EditorImpl.this, e));
      }
    });
    myTextPane.addFocusListener(new FocusListener() {
      @Override
      public void focusGained(FocusEvent e) {
        for (FocusChangeListener l : myFocusListeners) l.focusGained(EditorImpl.this);
      }

      @Override
      public void focusLost(FocusEvent e) {
        for (FocusChangeListener l : myFocusListeners) l.focusLost(EditorImpl.this);
      }
    });
    myTextPane.addCaretListener(this::caretUpdate);
    myTextPane.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "editorEscape");
    myTextPane.getActionMap().put("editorEscape", new HandlerAction("EditorEscape"));
    if (project != null) {
      bind("ctrl SPACE", () -> {
        if (!myViewer) CodeInsight.showCompletion(this);
      });
      bind("alt ENTER", () -> {
        if (!myViewer) CodeInsight.showIntentions(this);
      });
      bind("ctrl B", () -> CodeInsight.gotoDeclaration(this, myCaretModel.getOffset()));
      myTextPane.addKeyListener(new KeyAdapter() {
        @Override
        public void keyTyped(KeyEvent e) {
          // what the pane would type: a printable character, with neither or both of Ctrl and Alt (AltGr)
          char c = e.getKeyChar();
          if (c < ' ' || c == 0x7F || e.isControlDown() != e.isAltDown() || e.isMetaDown() || myViewer || !myDocument.isWritable()) return;
          if (mySelectionModel.hasSelection()) {
            userEdit(mySelectionModel.getSelectionStart(), mySelectionModel.getSelectionEnd() - mySelectionModel.getSelectionStart(), "");
          }
          if (CodeInsight.typeInEditor(EditorImpl.this, c)) e.consume();
        }
      });
      myTextPane.addMouseListener(new MouseAdapter() {
        @Override
        public void mouseClicked(MouseEvent e) {
          if (!SwingUtilities.isLeftMouseButton(e)) return;
          Fold fold = foldAt(e.getPoint());
          if (fold != null) fold.setExpanded(true);
          else if (e.isControlDown()) CodeInsight.gotoDeclaration(EditorImpl.this, myTextPane.viewToModel2D(e.getPoint()));
        }
      });
    }
    // a text editor's right-click menu: the EditorPopupMenu group, with what the plug-ins add to it
    com.intellij.openapi.actionSystem.AnAction popup = viewer ? null : com.intellij.openapi.actionSystem.ActionManager.getInstance().getAction("EditorPopupMenu");
    if (popup instanceof com.intellij.openapi.actionSystem.ActionGroup) {
      com.intellij.ui.PopupHandler.installPopupHandler(myTextPane, (com.intellij.openapi.actionSystem.ActionGroup)popup,
                                                       com.intellij.openapi.actionSystem.ActionPlaces.EDITOR_POPUP, com.intellij.openapi.actionSystem.ActionManager.getInstance());
    }

    myScrollPane.setBorder(BorderFactory.createEmptyBorder());
    myScrollPane.getViewport().setBackground(myScheme.getDefaultBackground());
    myPanel.add(myHeaderArea, BorderLayout.NORTH);
    myPanel.add(myScrollPane, BorderLayout.CENTER);
    queueHighlighting();
  }

  private void bind(String key, Runnable run) {
    myTextPane.getInputMap().put(KeyStroke.getKeyStroke(key), key);
    myTextPane.getActionMap().put(key, new AbstractAction() {
      @Override
      public void actionPerformed(ActionEvent e) {
        run.run();
      }
    });
  }

  // ---- keeping the pane and the document the same

  /** Copies one change of the document into the pane. */
  private void apply(int offset, int oldLength, String newText) {
    myApplying = true;
    try {
      if (offset + oldLength > mySwingDocument.getLength()) {
        resync();
        return;
      }
      if (oldLength > 0) mySwingDocument.remove(offset, oldLength);
      if (!newText.isEmpty()) mySwingDocument.insertString(offset, newText, null);
    }
    catch (BadLocationException e) {
      resync();
    }
    finally {
      myApplying = false;
    }
    queueHighlighting();
    repaintLater();
    if (myProject != null) DaemonCodeAnalyzerImpl.editorChanged(this);
  }

  /** Makes the pane's text the document's again (after a change made off the event thread). */
  private void resync() {
    if (myDisposed) return;
    String text = myDocument.getText();
    try {
      if (mySwingDocument.getText(0, mySwingDocument.getLength()).equals(text)) return;
      int caret = myTextPane.getCaretPosition();
      myApplying = true;
      try {
        mySwingDocument.remove(0, mySwingDocument.getLength());
        mySwingDocument.insertString(0, text, null);
      }
      finally {
        myApplying = false;
      }
      myTextPane.setCaretPosition(Math.min(caret, text.length()));
    }
    catch (BadLocationException e) {
      throw new IllegalStateException(e);
    }
    queueHighlighting();
    repaintLater();
  }

  /** What the user types goes to the document, as a command in a write action. */
  private class ToDocumentFilter extends DocumentFilter {
    @Override
    public void insertString(FilterBypass fb, int offset, String string, AttributeSet attr) throws BadLocationException {
      if (myApplying) fb.insertString(offset, string, attr);
      else userEdit(offset, 0, string);
    }

    @Override
    public void remove(FilterBypass fb, int offset, int length) throws BadLocationException {
      if (myApplying) fb.remove(offset, length);
      else userEdit(offset, length, "");
    }

    @Override
    public void replace(FilterBypass fb, int offset, int length, String text, AttributeSet attrs) throws BadLocationException {
      if (myApplying) fb.replace(offset, length, text, attrs);
      else userEdit(offset, length, text == null ? "" : text);
    }
  }

  private void userEdit(int offset, int length, String text) {
    if (myViewer || !myDocument.isWritable()) {
      UIManager.getLookAndFeel().provideErrorFeedback(myTextPane);
      return;
    }
    String value = myOneLineMode ? text.replace("\r\n", " ").replace('\n', ' ').replace('\r', ' ') : text;
    Runnable change = () -> ApplicationManager.getApplication().runWriteAction(() -> myDocument.replaceString(offset, offset + length, value));
    if (ApplicationManager.getApplication() == null) {
      myDocument.replaceString(offset, offset + length, value);
      return;
    }
    CommandProcessor processor = CommandProcessor.getInstance();
    if (processor == null) change.run();
    else processor.executeCommand(myProject, change, "Typing", myDocument);
  }

  // ---- highlighting

  private void queueHighlighting() {
    if (myHighlightingQueued) return;
    myHighlightingQueued = true;
    SwingUtilities.invokeLater(() -> {
      myHighlightingQueued = false;
      highlight();
    });
  }

  /** Colours the pane's text: the highlighter's tokens, then the foreground and font of the markup's highlighters. */
  private void highlight() {
    if (myDisposed) return;
    String text;
    try {
      text = mySwingDocument.getText(0, mySwingDocument.getLength());
    }
    catch (BadLocationException e) {
      return;
    }
    List<RangeHighlighter> coloured = new ArrayList<>();
    for (RangeHighlighter h : highlighters()) {
      TextAttributes a = h.getTextAttributes();
      if (a != null && (a.getForegroundColor() != null || a.getFontType() != Font.PLAIN)) coloured.add(h);
    }
    if (myHighlighter == null && coloured.isEmpty() && myFolds.isEmpty() && !myStyled) return;
    myStyled = true;
    SimpleAttributeSet plain = new SimpleAttributeSet();
    StyleConstants.setForeground(plain, myTextPane.getForeground());
    StyleConstants.setBold(plain, false);
    StyleConstants.setItalic(plain, false);
    mySwingDocument.setCharacterAttributes(0, text.length(), plain, true);
    if (myHighlighter != null) {
      myHighlighter.setText(text);
      for (HighlighterIterator it = myHighlighter.createIterator(0); !it.atEnd(); it.advance()) {
        style(it.getStart(), it.getEnd(), it.getTextAttributes(), text.length(), true);
      }
    }
    for (RangeHighlighter h : coloured) style(h.getStartOffset(), h.getEndOffset(), h.getTextAttributes(), text.length(), false);
    boolean foldsDrawn = false;
    for (Fold fold : myFolds) {
      if (fold.isCollapsed()) foldsDrawn |= drawCollapsed(fold, text.length());
    }
    // a view keeps the kind its text had when it was made: the views are made again when a region is drawn collapsed or was
    if ((foldsDrawn || myFoldsDrawn) && myTextPane.getUI() instanceof TextPaneUI) ((TextPaneUI)myTextPane.getUI()).rebuild();
    myFoldsDrawn = foldsDrawn;
  }

  private void style(int from, int to, TextAttributes attributes, int length, boolean withBackground) {
    int start = Math.min(from, length), end = Math.min(to, length);
    if (attributes == null || start >= end) return;
    SimpleAttributeSet set = new SimpleAttributeSet();
    if (attributes.getForegroundColor() != null) StyleConstants.setForeground(set, attributes.getForegroundColor());
    if (withBackground && attributes.getBackgroundColor() != null) StyleConstants.setBackground(set, attributes.getBackgroundColor());
    StyleConstants.setBold(set, (attributes.getFontType() & Font.BOLD) != 0);
    StyleConstants.setItalic(set, (attributes.getFontType() & Font.ITALIC) != 0);
    mySwingDocument.setCharacterAttributes(start, end - start, set, false);
  }

  // ---- folding

  /** A fold region that the folding builders gave, moving with the text; while collapsed its text is drawn as the placeholder. */
  private class Fold extends RangeMarkerImpl implements FoldRegion {
    private final String myPlaceholder;
    private boolean myExpanded;

    Fold(TextRange range, String placeholder, boolean expanded) {
      super((DocumentImpl)myDocument, range.getStartOffset(), range.getEndOffset());
      ((DocumentImpl)myDocument).registerMarker(this);
      myPlaceholder = placeholder;
      myExpanded = expanded;
    }

    boolean isCollapsed() {
      return !myExpanded && isValid();
    }

    @NotNull
    @Override
    public String getPlaceholderText() {
      return myPlaceholder;
    }

    @Override
    public boolean isExpanded() {
      return myExpanded;
    }

    @Override
    public void setExpanded(boolean expanded) {
      myExpanded = expanded;
      queueHighlighting();
    }
  }

  /**
   * Keeps the regions that the folding builders gave: one where a kept one was keeps its state; a new
   * one is collapsed as its builder says, unless the caret is inside it.
   */
  public void setFoldRegions(List<CodeInsight.FoldRegion> regions) {
    if (!(myDocument instanceof DocumentImpl)) return;
    int caret = myCaretModel.getOffset();
    List<Fold> folds = new ArrayList<>();
    for (CodeInsight.FoldRegion region : regions) {
      boolean expanded = !region.collapsedByDefault || region.range.getStartOffset() < caret && caret < region.range.getEndOffset();
      for (Fold old : myFolds) {
        if (old.isValid() && region.range.equals(TextRange.create(old))) expanded = old.myExpanded;
      }
      folds.add(new Fold(region.range, region.placeholder, expanded));
    }
    for (Fold old : myFolds) old.dispose();
    myFolds = folds;
    queueHighlighting();
  }

  /** Draws a collapsed region as its placeholder: the first run of its text shows it, the other runs nothing. */
  private boolean drawCollapsed(Fold fold, int length) {
    int start = Math.min(fold.getStartOffset(), length), end = Math.min(fold.getEndOffset(), length);
    if (start >= end) return false;
    mySwingDocument.setCharacterAttributes(start, end - start, iconStyle(""), false);
    int first = Math.min(end, mySwingDocument.getCharacterElement(start).getEndOffset());
    mySwingDocument.setCharacterAttributes(start, first - start, iconStyle(fold.myPlaceholder), false);
    return true;
  }

  private AttributeSet iconStyle(String placeholder) {
    SimpleAttributeSet set = new SimpleAttributeSet();
    StyleConstants.setIcon(set, new PlaceholderIcon(placeholder));
    return set;
  }

  /** The collapsed region drawn at a point of the pane, or null. */
  private Fold foldAt(Point p) {
    for (Fold fold : myFolds) {
      if (!fold.isCollapsed()) continue;
      try {
        Rectangle2D start = myTextPane.modelToView2D(clamp(fold.getStartOffset())), end = myTextPane.modelToView2D(clamp(fold.getEndOffset()));
        if (start != null && end != null && start.getY() == end.getY()
            && new Rectangle2D.Double(start.getX(), start.getY(), end.getX() - start.getX(), start.getHeight()).contains(p)) {
          return fold;
        }
      }
      catch (BadLocationException ignored) {
        // a region beyond the text is not drawn
      }
    }
    return null;
  }

  /** A placeholder text in a box, standing on the baseline; an empty one takes no room. */
  private class PlaceholderIcon implements Icon {
    private final String myText;

    PlaceholderIcon(String text) {
      myText = text;
    }

    @Override
    public void paintIcon(Component c, Graphics g, int x, int y) {
      if (myText.isEmpty()) return;
      FontMetrics metrics = myTextPane.getFontMetrics(myTextPane.getFont());
      int height = metrics.getAscent() + metrics.getDescent();
      g.setColor(new Color(0xE8, 0xE8, 0xE8));
      g.fillRect(x, y, getIconWidth(), height);
      g.setColor(Color.GRAY);
      g.drawRect(x, y, getIconWidth() - 1, height - 1);
      g.setColor(myTextPane.getForeground());
      g.setFont(myTextPane.getFont());
      g.drawString(myText, x + 2, y + metrics.getAscent());
    }

    @Override
    public int getIconWidth() {
      return myText.isEmpty() ? 0 : myTextPane.getFontMetrics(myTextPane.getFont()).stringWidth(myText) + 4;
    }

    @Override
    public int getIconHeight() {
      return myTextPane.getFontMetrics(myTextPane.getFont()).getAscent();
    }
  }

  private void repaintLater() {
    if (SwingUtilities.isEventDispatchThread()) myTextPane.repaint();
    else SwingUtilities.invokeLater(myTextPane::repaint);
  }

  // ---- the text pane

  /** The pane's look, which can make its views again. */
  private static class TextPaneUI extends javax.swing.plaf.basic.BasicTextPaneUI {
    void rebuild() {
      modelChanged();
    }
  }

  private class TextPane extends JTextPane implements DataProvider {
    @Override
    public void updateUI() {
      setUI(new TextPaneUI());
    }

    @Override
    public Object getData(String dataId) {
      if (myDisposed) return null;
      if (CommonDataKeys.EDITOR.is(dataId)) return EditorImpl.this;
      if (CommonDataKeys.PROJECT.is(dataId)) return myProject;
      if (CommonDataKeys.VIRTUAL_FILE.is(dataId)) return getVirtualFile();
      if (CommonDataKeys.PSI_FILE.is(dataId)) return myProject == null || myProject.isDisposed() ? null : PsiDocumentManager.getInstance(myProject).getPsiFile(myDocument);
      return null;
    }

    @Override
    public boolean getScrollableTracksViewportWidth() {
      // no wrapping: the text is as wide as its longest line, or the view when narrower
      Container parent = getParent();
      return parent instanceof JViewport && getUI().getPreferredSize(this).width <= parent.getWidth();
    }

    @Override
    public Dimension getPreferredSize() {
      Dimension size = super.getPreferredSize();
      if (mySettings.getAdditionalColumnsCount() > 0) {
        size.width += getFontMetrics(getFont()).charWidth('m') * Math.min(mySettings.getAdditionalColumnsCount(), 5);
      }
      return size;
    }

    @Override
    protected void paintComponent(Graphics g) {
      Rectangle clip = g.getClipBounds();
      Color background = myBackgroundColor != null ? myBackgroundColor : getBackground();
      g.setColor(background);
      if (clip != null) g.fillRect(clip.x, clip.y, clip.width, clip.height);
      else g.fillRect(0, 0, getWidth(), getHeight());
      List<RangeHighlighter> highlighters = highlighters();
      for (RangeHighlighter h : highlighters) {
        TextAttributes a = h.getTextAttributes();
        if (a == null || a.getBackgroundColor() == null) continue;
        g.setColor(a.getBackgroundColor());
        for (Rectangle r : rectangles(h)) g.fillRect(r.x, r.y, r.width, r.height);
      }
      super.paintComponent(g);
      for (RangeHighlighter h : highlighters) {
        TextAttributes a = h.getTextAttributes();
        if (a == null || a.getEffectType() == null || a.getEffectColor() == null) continue;
        g.setColor(a.getEffectColor());
        for (Rectangle r : rectangles(h)) paintEffect(g, a.getEffectType(), r);
      }
      if (myPlaceholder != null && mySwingDocument.getLength() == 0) {
        g.setColor(Color.GRAY);
        Insets insets = getInsets();
        g.drawString(myPlaceholder.toString(), insets.left + 2, insets.top + getFontMetrics(getFont()).getAscent());
      }
    }
  }

  private List<RangeHighlighter> highlighters() {
    List<RangeHighlighter> result = new ArrayList<>();
    for (RangeHighlighter h : myDocumentMarkupModel.getAllHighlighters()) result.add(h);
    for (RangeHighlighter h : myMarkupModel.getAllHighlighters()) result.add(h);
    result.sort((a, b) -> Integer.compare(a.getLayer(), b.getLayer()));
    return result;
  }

  /** The rectangles a highlighter covers, line by line. */
  private List<Rectangle> rectangles(RangeHighlighter h) {
    List<Rectangle> result = new ArrayList<>();
    int length = mySwingDocument.getLength();
    int start = Math.min(h.getStartOffset(), length), end = Math.min(h.getEndOffset(), length);
    if (start > end) return result;
    try {
      int width = Math.max(myTextPane.getWidth(), myScrollPane.getViewport().getWidth());
      Rectangle2D first = myTextPane.modelToView2D(start);
      Rectangle2D last = myTextPane.modelToView2D(end);
      if (first == null || last == null) return result;
      if (h.getTargetArea() == HighlighterTargetArea.LINES_IN_RANGE) {
        int top = (int)first.getY();
        result.add(new Rectangle(0, top, width, (int)(last.getY() + last.getHeight()) - top));
        return result;
      }
      if (start == end) return result;
      if ((int)first.getY() == (int)last.getY()) {
        result.add(new Rectangle((int)first.getX(), (int)first.getY(), (int)(last.getX() - first.getX()), (int)first.getHeight()));
        return result;
      }
      result.add(new Rectangle((int)first.getX(), (int)first.getY(), width - (int)first.getX(), (int)first.getHeight()));
      int middleTop = (int)(first.getY() + first.getHeight());
      if ((int)last.getY() > middleTop) result.add(new Rectangle(0, middleTop, width, (int)last.getY() - middleTop));
      result.add(new Rectangle(0, (int)last.getY(), (int)last.getX(), (int)last.getHeight()));
    }
    catch (BadLocationException e) {
      // a highlighter beyond the text paints nothing
    }
    return result;
  }

  private static void paintEffect(Graphics g, EffectType type, Rectangle r) {
    int bottom = r.y + r.height - 1;
    switch (type) {
      case BOXED:
      // A rounded box is drawn as the same plain rectangle as a boxed effect, while the platform
      // rounds its corners.
      case ROUNDED_BOX:
      case SEARCH_MATCH:
        g.drawRect(r.x, r.y, Math.max(0, r.width - 1), Math.max(0, r.height - 1));
        break;
      case STRIKEOUT:
        g.drawLine(r.x, r.y + r.height / 2, r.x + r.width, r.y + r.height / 2);
        break;
      case WAVE_UNDERSCORE:
        for (int x = r.x; x < r.x + r.width; x += 4) {
          g.drawLine(x, bottom, x + 2, bottom - 2);
          g.drawLine(x + 2, bottom - 2, x + 4, bottom);
        }
        break;
      case BOLD_LINE_UNDERSCORE:
        g.fillRect(r.x, bottom - 1, r.width, 2);
        break;
      case BOLD_DOTTED_LINE:
        for (int x = r.x; x < r.x + r.width; x += 4) g.fillRect(x, bottom - 1, 2, 2);
        break;
      default:
        g.drawLine(r.x, bottom, r.x + r.width, bottom);
    }
  }

  private class EditorPanel extends JPanel implements DataProvider {
    EditorPanel() {
      super(new BorderLayout());
    }

    @Override
    public Object getData(String dataId) {
      return myTextPane.getData(dataId);
    }
  }

  /** Runs the editor action handler registered for an action id (the Escape key's, for one). */
  private class HandlerAction extends AbstractAction {
    private final String myActionId;

    HandlerAction(String actionId) {
      myActionId = actionId;
    }

    private DataContext context() {
      return DataManager.getInstance().getDataContext(myTextPane);
    }

    @Override
    public boolean isEnabled() {
      EditorActionHandler handler = EditorActionManager.getInstance().getActionHandler(myActionId);
      return handler != null && handler.isEnabled(EditorImpl.this, context());
    }

    @Override
    public void actionPerformed(ActionEvent e) {
      EditorActionHandler handler = EditorActionManager.getInstance().getActionHandler(myActionId);
      if (handler != null) handler.execute(EditorImpl.this, context());
    }
  }

  // ---- Editor

  @NotNull
  @Override
  public Document getDocument() {
    return myDocument;
  }

  @Nullable
  @Override
  public Project getProject() {
    return myProject;
  }

  @Override
  public boolean isViewer() {
    return myViewer;
  }

  @Override
  public void setViewer(boolean isViewer) {
    myViewer = isViewer;
    myTextPane.setEditable(!isViewer);
  }

  @Override
  public boolean isOneLineMode() {
    return myOneLineMode;
  }

  @Override
  public void setOneLineMode(boolean oneLineMode) {
    myOneLineMode = oneLineMode;
    KeyStroke enter = KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0);
    if (oneLineMode) {
      // Enter goes on to the enclosing window (a dialog's default button)
      myTextPane.getInputMap().put(enter, "none");
      myScrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
      myScrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER);
    }
    else {
      myTextPane.getInputMap().remove(enter);
      myScrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
      myScrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
    }
  }

  @Override
  public void setRendererMode(boolean isRendererMode) {
    myRendererMode = isRendererMode;
    myTextPane.getCaret().setVisible(!isRendererMode);
  }

  public boolean isRendererMode() {
    return myRendererMode;
  }

  @Override
  public boolean isDisposed() {
    return myDisposed;
  }

  /** Stops following the document; the factory calls this when the editor is released. */
  public void release() {
    myDisposed = true;
    myDocument.removeDocumentListener(myDocumentListener);
    myMarkupModel.removeChangeListener(myRepaint);
    myDocumentMarkupModel.removeChangeListener(myRepaint);
  }

  @NotNull
  @Override
  public JComponent getComponent() {
    return myPanel;
  }

  @NotNull
  @Override
  public JComponent getContentComponent() {
    return myTextPane;
  }

  @NotNull
  @Override
  public CaretModel getCaretModel() {
    return myCaretModel;
  }

  @NotNull
  @Override
  public SelectionModel getSelectionModel() {
    return mySelectionModel;
  }

  @NotNull
  @Override
  public ScrollingModel getScrollingModel() {
    return myScrollingModel;
  }

  @NotNull
  @Override
  public MarkupModel getMarkupModel() {
    return myMarkupModel;
  }

  @NotNull
  @Override
  public FoldingModel getFoldingModel() {
    return myFoldingModel;
  }

  @NotNull
  @Override
  public EditorColorsScheme getColorsScheme() {
    return myScheme;
  }

  @Override
  public void setColorsScheme(@NotNull EditorColorsScheme scheme) {
    myScheme = scheme;
    myTextPane.setFont(scheme.getFont(EditorFontType.PLAIN));
    if (myHighlighter != null) myHighlighter.setColorScheme(scheme);
    queueHighlighting();
    repaintLater();
  }

  @NotNull
  @Override
  public EditorColorsScheme createBoundColorSchemeDelegate(@Nullable EditorColorsScheme customGlobalScheme) {
    EditorColorsScheme base = customGlobalScheme != null ? customGlobalScheme : EditorColorsManager.getInstance().getGlobalScheme();
    EditorColorsScheme scheme = base.clone();
    return new SchemeDelegate(scheme);
  }

  /** A scheme whose font size change shows at once in this editor. */
  private class SchemeDelegate extends com.intellij.openapi.editor.colors.impl.DelegateColorScheme {
    SchemeDelegate(EditorColorsScheme delegate) {
      super(delegate);
    }

    @Override
    public void setEditorFontSize(int fontSize) {
      super.setEditorFontSize(fontSize);
      if (myScheme == this) myTextPane.setFont(getFont(EditorFontType.PLAIN));
    }
  }

  @NotNull
  @Override
  public EditorSettings getSettings() {
    return mySettings;
  }

  /** Shows the header above the text; null shows the permanent header, if any. */
  @Override
  public void setHeaderComponent(@Nullable JComponent header) {
    myHeader = header;
    JComponent shown = header != null ? header : myPermanentHeader;
    myHeaderArea.removeAll();
    if (shown != null) myHeaderArea.add(shown, BorderLayout.CENTER);
    myHeaderArea.revalidate();
    myHeaderArea.repaint();
  }

  @Nullable
  @Override
  public JComponent getHeaderComponent() {
    return myHeader;
  }

  @Override
  public boolean hasHeaderComponent() {
    return myHeader != null;
  }

  @Override
  public void setPermanentHeaderComponent(@Nullable JComponent component) {
    myPermanentHeader = component;
  }

  @Nullable
  @Override
  public JComponent getPermanentHeaderComponent() {
    return myPermanentHeader;
  }

  @Override
  public void addEditorMouseListener(@NotNull EditorMouseListener listener) {
    myMouseListeners.add(listener);
  }

  @Override
  public void removeEditorMouseListener(@NotNull EditorMouseListener listener) {
    myMouseListeners.remove(listener);
  }

  @Override
  public void addFocusListener(@NotNull FocusChangeListener listener) {
    myFocusListeners.add(listener);
  }

  @Override
  public void setHighlighter(@NotNull EditorHighlighter highlighter) {
    myHighlighter = highlighter;
    highlighter.setColorScheme(myScheme);
    queueHighlighting();
  }

  @Nullable
  @Override
  public EditorHighlighter getHighlighter() {
    return myHighlighter;
  }

  @Override
  public void setEmbeddedIntoDialogWrapper(boolean b) {
    // Escape and Enter are left to the dialog
    if (b) myTextPane.getInputMap().remove(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0));
  }

  @Override
  public void setPlaceholder(@Nullable CharSequence text) {
    myPlaceholder = text;
    repaintLater();
  }

  @Override
  public void setBackgroundColor(@Nullable Color color) {
    myBackgroundColor = color;
    myScrollPane.getViewport().setBackground(color != null ? color : myScheme.getDefaultBackground());
    repaintLater();
  }

  @Override
  public Color getBackgroundColor() {
    return myBackgroundColor != null ? myBackgroundColor : myScheme.getDefaultBackground();
  }

  @Override
  public void setBorder(@Nullable Border border) {
    myScrollPane.setBorder(border);
  }

  @NotNull
  @Override
  public JScrollPane getScrollPane() {
    return myScrollPane;
  }

  @Override
  public void setHorizontalScrollbarVisible(boolean visible) {
    myScrollPane.setHorizontalScrollBarPolicy(visible ? ScrollPaneConstants.HORIZONTAL_SCROLLBAR_ALWAYS : ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
  }

  @Override
  public void setVerticalScrollbarVisible(boolean visible) {
    myScrollPane.setVerticalScrollBarPolicy(visible ? ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS : ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER);
  }

  @Override
  public void setCaretEnabled(boolean enabled) {
    myTextPane.getCaret().setVisible(enabled);
  }

  @Nullable
  @Override
  public VirtualFile getVirtualFile() {
    return myVirtualFile != null ? myVirtualFile : FileDocumentManager.getInstance().getFile(myDocument);
  }

  @Override
  public void setFile(VirtualFile file) {
    myVirtualFile = file;
  }

  @Override
  public int getLineHeight() {
    return myTextPane.getFontMetrics(myTextPane.getFont()).getHeight();
  }

  @NotNull
  @Override
  public LogicalPosition offsetToLogicalPosition(int offset) {
    // The column is the count of characters from the line start, so a tab counts as one column,
    // whereas the platform's editor counts a tab up to the next tab stop; an offset outside the
    // text is first clamped into it.
    int o = Math.max(0, Math.min(offset, myDocument.getTextLength()));
    int line = myDocument.getLineNumber(o);
    return new LogicalPosition(line, o - myDocument.getLineStartOffset(line));
  }

  @Override
  public int logicalPositionToOffset(@NotNull LogicalPosition position) {
    if (myDocument.getLineCount() == 0) return 0;
    int line = Math.max(0, Math.min(position.line, myDocument.getLineCount() - 1));
    int start = myDocument.getLineStartOffset(line);
    return Math.min(start + Math.max(0, position.column), myDocument.getLineEndOffset(line));
  }

  @NotNull
  @Override
  public VisualPosition offsetToVisualPosition(int offset) {
    // Here a visual position always equals the logical one, and visualPositionToXY relies on the
    // same equality, unlike the platform's editor, where collapsed fold regions and soft wraps
    // make the two differ.
    return offsetToLogicalPosition(offset).toVisualPosition();
  }

  @NotNull
  @Override
  public Point logicalPositionToXY(@NotNull LogicalPosition position) {
    try {
      Rectangle2D r = myTextPane.modelToView2D(Math.min(logicalPositionToOffset(position), mySwingDocument.getLength()));
      return r == null ? new Point() : new Point((int)r.getX(), (int)r.getY());
    }
    catch (BadLocationException e) {
      return new Point();
    }
  }

  @NotNull
  @Override
  public Point visualPositionToXY(@NotNull VisualPosition position) {
    return logicalPositionToXY(new LogicalPosition(position.line, position.column));
  }

  @NotNull
  @Override
  public LogicalPosition xyToLogicalPosition(@NotNull Point p) {
    return offsetToLogicalPosition(myTextPane.viewToModel2D(p));
  }

  @Override
  public String toString() {
    return "EditorImpl[" + (getVirtualFile() != null ? getVirtualFile().getName() : myDocument) + "]";
  }

  // ---- caret, selection, scrolling

  private int myLastCaretOffset;
  private TextRange myLastSelection = new TextRange(0, 0);

  private void caretUpdate(CaretEvent e) {
    int offset = myTextPane.getCaretPosition();
    if (offset != myLastCaretOffset) {
      LogicalPosition old = offsetToLogicalPosition(Math.min(myLastCaretOffset, myDocument.getTextLength()));
      myLastCaretOffset = offset;
      com.intellij.openapi.editor.event.CaretEvent event = new com.intellij.openapi.editor.event.CaretEvent(this, old, offsetToLogicalPosition(offset));
      for (CaretListener l : myCaretModel.myListeners) l.caretPositionChanged(event);
    }
    TextRange selection = new TextRange(myTextPane.getSelectionStart(), myTextPane.getSelectionEnd());
    if (!selection.equals(myLastSelection)) {
      SelectionEvent event = new SelectionEvent(this, myLastSelection, selection);
      myLastSelection = selection;
      for (SelectionListener l : mySelectionModel.myListeners) l.selectionChanged(event);
    }
    // the caret inside a collapsed region shows its text
    for (Fold fold : myFolds) {
      if (fold.isCollapsed() && fold.getStartOffset() < offset && offset < fold.getEndOffset()) fold.setExpanded(true);
    }
    if (myProject != null && !myDisposed) DaemonCodeAnalyzerImpl.editorChanged(this);
  }

  private int clamp(int offset) {
    return Math.max(0, Math.min(offset, mySwingDocument.getLength()));
  }

  private class CaretModelImpl implements CaretModel {
    final List<CaretListener> myListeners = new CopyOnWriteArrayList<>();

    @Override
    public int getOffset() {
      return Math.min(myTextPane.getCaretPosition(), myDocument.getTextLength());
    }

    @Override
    public void moveToOffset(int offset) {
      myTextPane.setCaretPosition(clamp(offset));
    }

    @Override
    public void moveToLogicalPosition(@NotNull LogicalPosition position) {
      moveToOffset(logicalPositionToOffset(position));
    }

    @NotNull
    @Override
    public LogicalPosition getLogicalPosition() {
      return offsetToLogicalPosition(getOffset());
    }

    @NotNull
    @Override
    public VisualPosition getVisualPosition() {
      return getLogicalPosition().toVisualPosition();
    }

    @Override
    public void addCaretListener(@NotNull CaretListener listener) {
      myListeners.add(listener);
    }

    @Override
    public void removeCaretListener(@NotNull CaretListener listener) {
      myListeners.remove(listener);
    }
  }

  private class SelectionModelImpl implements SelectionModel {
    final List<SelectionListener> myListeners = new CopyOnWriteArrayList<>();

    @Override
    public int getSelectionStart() {
      return hasSelection() ? myTextPane.getSelectionStart() : myCaretModel.getOffset();
    }

    @Override
    public int getSelectionEnd() {
      return hasSelection() ? myTextPane.getSelectionEnd() : myCaretModel.getOffset();
    }

    @Override
    public boolean hasSelection() {
      return myTextPane.getSelectionStart() != myTextPane.getSelectionEnd();
    }

    @Nullable
    @Override
    public String getSelectedText() {
      return hasSelection() ? myTextPane.getSelectedText() : null;
    }

    /** Selects the range; the caret goes to its end. */
    @Override
    public void setSelection(int startOffset, int endOffset) {
      int start = clamp(Math.min(startOffset, endOffset)), end = clamp(Math.max(startOffset, endOffset));
      myTextPane.setCaretPosition(start);
      myTextPane.moveCaretPosition(end);
      // a focusless pane hides its selection; keep it shown
      myTextPane.getCaret().setSelectionVisible(true);
    }

    @Override
    public void removeSelection() {
      int caret = myTextPane.getCaretPosition();
      myTextPane.setCaretPosition(caret);
    }

    @Override
    public void selectLineAtCaret() {
      int line = myDocument.getLineNumber(myCaretModel.getOffset());
      int end = line + 1 < myDocument.getLineCount() ? myDocument.getLineStartOffset(line + 1) : myDocument.getTextLength();
      setSelection(myDocument.getLineStartOffset(line), end);
    }

    @Override
    public void selectWordAtCaret(boolean honorCamelWordsSettings) {
      String text = myDocument.getText();
      // The camel-words flag is ignored: the word is the run of Java identifier characters on both
      // sides of the caret, while the platform can select just a camel-hump part when asked to.
      int offset = myCaretModel.getOffset(), start = offset, end = offset;
      while (start > 0 && Character.isJavaIdentifierPart(text.charAt(start - 1))) start--;
      while (end < text.length() && Character.isJavaIdentifierPart(text.charAt(end))) end++;
      setSelection(start, end);
    }

    @Override
    public void copySelectionToClipboard() {
      String text = getSelectedText();
      if (text != null) Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(text), null);
    }

    @Override
    public void addSelectionListener(@NotNull SelectionListener listener) {
      myListeners.add(listener);
    }

    @Override
    public void removeSelectionListener(@NotNull SelectionListener listener) {
      myListeners.remove(listener);
    }
  }

  private class ScrollingModelImpl implements ScrollingModel {
    @Override
    public void scrollToCaret(@NotNull ScrollType scrollType) {
      scrollTo(myCaretModel.getLogicalPosition(), scrollType);
    }

    @Override
    public void scrollTo(@NotNull LogicalPosition pos, @NotNull ScrollType scrollType) {
      try {
        Rectangle2D r = myTextPane.modelToView2D(clamp(logicalPositionToOffset(pos)));
        if (r == null) return;
        Rectangle target = r.getBounds();
        if (scrollType == ScrollType.CENTER || scrollType == ScrollType.CENTER_UP || scrollType == ScrollType.CENTER_DOWN) {
          Rectangle visible = getVisibleArea();
          target = new Rectangle(target.x, Math.max(0, target.y - visible.height / 2), 1, visible.height);
        }
        myTextPane.scrollRectToVisible(target);
      }
      catch (BadLocationException ignored) {
      }
    }

    @NotNull
    @Override
    public Rectangle getVisibleArea() {
      return myTextPane.getVisibleRect();
    }

    @Override
    public int getVerticalScrollOffset() {
      return myScrollPane.getViewport().getViewPosition().y;
    }

    @Override
    public int getHorizontalScrollOffset() {
      return myScrollPane.getViewport().getViewPosition().x;
    }

    @Override
    public void scrollVertically(int scrollOffset) {
      Point p = myScrollPane.getViewport().getViewPosition();
      myScrollPane.getViewport().setViewPosition(new Point(p.x, Math.max(0, scrollOffset)));
    }

    @Override
    public void scrollHorizontally(int scrollOffset) {
      Point p = myScrollPane.getViewport().getViewPosition();
      myScrollPane.getViewport().setViewPosition(new Point(Math.max(0, scrollOffset), p.y));
    }

    /**
     * Both animation switches do nothing here, since scrolling is never animated; in the platform
     * they turn the editor's animated scrolling off and on.
     */
    @Override
    public void disableAnimation() {
    }

    @Override
    public void enableAnimation() {
    }
  }

  /**
   * These settings are only stored, apart from the extra columns, which widen the pane by at most
   * five. No line numbers, folding outline, marker area, caret row, right margin or whitespace
   * marks are drawn, the extra lines add no room, and the text never wraps; the platform's editor
   * honours all of these.
   */
  private static class SettingsImpl implements EditorSettings {
    private boolean myLineNumbersShown;
    private boolean myFoldingOutlineShown;
    private boolean myLineMarkerAreaShown;
    private boolean myUseSoftWraps;
    private int myAdditionalColumns;
    private int myAdditionalLines;
    private boolean myCaretRowShown;
    private boolean myRightMarginShown;
    private boolean myWhitespacesShown;

    public boolean isLineNumbersShown() { return myLineNumbersShown; }

    public void setLineNumbersShown(boolean shown) { myLineNumbersShown = shown; }

    public boolean isFoldingOutlineShown() { return myFoldingOutlineShown; }

    public void setFoldingOutlineShown(boolean shown) { myFoldingOutlineShown = shown; }

    public boolean isLineMarkerAreaShown() { return myLineMarkerAreaShown; }

    public void setLineMarkerAreaShown(boolean shown) { myLineMarkerAreaShown = shown; }

    public boolean isUseSoftWraps() { return myUseSoftWraps; }

    public void setUseSoftWraps(boolean use) { myUseSoftWraps = use; }

    public int getAdditionalColumnsCount() { return myAdditionalColumns; }

    public void setAdditionalColumnsCount(int count) { myAdditionalColumns = count; }

    public int getAdditionalLinesCount() { return myAdditionalLines; }

    public void setAdditionalLinesCount(int count) { myAdditionalLines = count; }

    public boolean isCaretRowShown() { return myCaretRowShown; }

    public void setCaretRowShown(boolean shown) { myCaretRowShown = shown; }

    public boolean isRightMarginShown() { return myRightMarginShown; }

    public void setRightMarginShown(boolean shown) { myRightMarginShown = shown; }

    public boolean isWhitespacesShown() { return myWhitespacesShown; }

    public void setWhitespacesShown(boolean shown) { myWhitespacesShown = shown; }
  }
}
