/*
 * Status bar widget that shows which JDBC console is attached to the file in the selected editor
 * and lets the user change it. update reads the attached console through JdbcConsoleProvider and
 * sets the icon, text and visibility. It runs on install, on editor selection change, on file
 * open, and after a click or a popup choice. A click opens a list holding a detach entry plus all
 * active consoles, and choosing one calls JdbcConsoleProvider.attachConsole for the current editor
 * and file. The panel reserves room for the data source icon on the left and an arrows icon on the
 * right.
 */
package com.intellij.persistence.database.console;

import com.intellij.icons.AllIcons;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.fileEditor.FileEditorManagerEvent;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.popup.JBPopupFactory;
import com.intellij.openapi.ui.popup.ListPopup;
import com.intellij.openapi.ui.popup.PopupStep;
import com.intellij.openapi.ui.popup.util.BaseListPopupStep;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.wm.CustomStatusBarWidget;
import com.intellij.openapi.wm.StatusBar;
import com.intellij.openapi.wm.StatusBarWidget;
import com.intellij.openapi.wm.impl.status.EditorBasedWidget;
import com.intellij.openapi.wm.impl.status.TextPanel;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiFile;
import com.intellij.ui.ClickListener;
import com.intellij.ui.awt.RelativePoint;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DatabaseConsoleWidget extends EditorBasedWidget implements CustomStatusBarWidget {
  public static final String WIDGET_ID = "DatabaseConsoleWidget";

  private final TextPanel myComponent;
  /**
   * Data source icon of the attached console, or null; update sets it, and the painting and sizing
   * code reads it.
   */
  private Icon myIcon;
  /**
   * Pixels kept between each icon and the text or panel edge.
   */
  private int myIconTextGap = 2;

  public DatabaseConsoleWidget(Project project) {
    super(project);
    myComponent = new TextPanel() {
      @Override
      protected String getTextForPreferredSize() {
        return getText();
      }

      @Override
      protected void paintComponent(@NotNull Graphics g) {
        super.paintComponent(g);
        // Icons are painted only while a console title is shown; with empty text, update hides the
        // panel anyway.
        if (StringUtil.isNotEmpty(getText())) {
          Rectangle r = getBounds();
          Insets insets = getInsets();
          Icon arrows = AllIcons.Ide.Statusbar_arrows;
          arrows.paintIcon(this, g, r.width - insets.right - arrows.getIconWidth() - myIconTextGap, r.height/2 - arrows.getIconHeight()/2);
          if (myIcon != null) {
            // The x position comes out as the original left inset plus one gap, because getInsets
            // has already widened insets.left by the icon width and two gaps. With inset 3, a
            // 16-pixel icon and gap 2, left becomes 23, and the icon is drawn at 23 - 2 - 16 = 5.
            myIcon.paintIcon(this, g, insets.left - myIconTextGap - myIcon.getIconWidth(), r.height/2 - myIcon.getIconHeight()/2);
          }
        }
      }

      @Override
      public Insets getInsets() {
        Insets insets = super.getInsets();
        if (myIcon != null) {
          // Widening the left inset moves the text to the right of the icon, leaving one gap on
          // each side of the icon.
          insets.left += myIcon.getIconWidth() + myIconTextGap * 2;
        }
        return insets;
      }

      @Override
      public Dimension getPreferredSize() {
        Dimension preferredSize = super.getPreferredSize();
        // The extra width covers the arrows icon and, when present, the data source icon, each
        // with two gaps; a 16-pixel icon adds 20 pixels.
        int deltaWidth = AllIcons.Ide.Statusbar_arrows.getIconWidth() + myIconTextGap * 2;
        if (myIcon != null) {
          deltaWidth += myIcon.getIconWidth() + myIconTextGap * 2;
        }
        return new Dimension(preferredSize.width + deltaWidth, preferredSize.height);
      }
    };

    new ClickListener() {
      @Override public boolean onClick(MouseEvent e, int clickCount) {
        // update runs right after the popup opens, before any choice is made; a choice triggers
        // its own update in onChosen.
        showPopup(e);
        update();
        return true;
      }
    }.installOn(myComponent);
    myComponent.setBorder(WidgetBorder.INSTANCE);
  }

  @Override public void install(@NotNull StatusBar statusBar) {
    super.install(statusBar);
    update();
  }

  @NotNull public String ID() {
    return WIDGET_ID;
  }

  public WidgetPresentation getPresentation(@NotNull PlatformType type) {
    return null;
  }

  public JComponent getComponent() {
    return myComponent;
  }

  private void showPopup(MouseEvent e) {
    ListPopup popup = getPopupStep();
    if (popup == null) return;
    Dimension dimension = popup.getContent().getPreferredSize();
    // Offsetting by the popup's height places it above the clicked component, so it opens upward
    // from the status bar.
    Point at = new Point(0, -dimension.height);
    popup.show(new RelativePoint(e.getComponent(), at));
    // Makes the popup a child of this widget, so disposing the widget also disposes a popup that
    // is still open.
    Disposer.register(this, popup);
  }

  @Override public void dispose() {
    super.dispose();
  }

  private ListPopup getPopupStep() {
    Editor editor = getEditor();
    Project project = getProject();
    // Returns null when there is no editor, project or PSI file for the editor's document;
    // showPopup then does nothing.
    PsiFile file = editor == null || project == null ? null : PsiDocumentManager.getInstance(project).getPsiFile(editor.getDocument());
    if (file == null) return null;

    List<JdbcConsole> consoles = new ArrayList<JdbcConsole>();
    List<JdbcConsole> openConsoles = JdbcConsole.getActiveConsoles(project);
    // The null entry at index 0 is the "<detach>" item; choosing it calls attachConsole with null.
    consoles.add(null);
    consoles.addAll(openConsoles);

    final BaseListPopupStep<JdbcConsole> popupStep = new BaseListPopupStep<JdbcConsole>("", consoles) {
      @Override public PopupStep onChosen(JdbcConsole selectedValue, boolean finalChoice) {
        JdbcConsoleProvider.attachConsole(selectedValue, editor, file);
        update();
        return FINAL_CHOICE;
      }
      @NotNull @Override public String getTextFor(JdbcConsole value) {
        return value == null ? "<detach>" : value.getTitle();
      }

      @Override public Icon getIconFor(JdbcConsole value) {
        return value == null ? null : value.getDataSource().getIcon(0);
      }
    };
    // The index shifts by one for the null entry. An attached console at position 2 of
    // openConsoles selects item 3, and no attached console (indexOf gives -1) selects item 0, the
    // detach entry.
    popupStep.setDefaultOptionIndex(openConsoles.indexOf(getAttachedConsole()) + 1);

    return JBPopupFactory.getInstance().createListPopup(popupStep);
  }

  @Override
  public void selectionChanged(@NotNull FileEditorManagerEvent event) {
    if (ApplicationManager.getApplication().isUnitTestMode()) return;
    update();
  }

  @Override public void fileOpened(@NotNull FileEditorManager source, @NotNull VirtualFile file) {
    update();
  }

  private void update() {
    JdbcConsole console = getAttachedConsole();
    myIcon = console == null ? null : console.getDataSource().getIcon(0);
    myComponent.setText(console == null ? "" : console.getTitle());
    // With no attached console the text is empty and the widget is hidden.
    myComponent.setVisible(StringUtil.isNotEmpty(myComponent.getText()));
    myComponent.setToolTipText("Attached database console, click to change");
    // Until a status bar is known, only the component's own state changes.
    if (myStatusBar != null) {
      JComponent statusBar = myStatusBar.getComponent();
      int width = myComponent.getWidth();
      // A full layout of the status bar runs only when the new text needs more width than the
      // panel has now; otherwise a repaint is enough.
      if (width < myComponent.getPreferredSize().width) {
        myComponent.invalidate();
        statusBar.invalidate();
        statusBar.doLayout();
        statusBar.repaint();
      }
      else {
        myComponent.repaint();
      }
    }
  }

  @Nullable private JdbcConsole getAttachedConsole() {
    Editor editor = getEditor();
    Project project = getProject();
    // Looks up the attachment for the PSI file of the selected editor; with no editor or project,
    // null is passed on.
    PsiFile file = editor == null || project == null ? null : PsiDocumentManager.getInstance(project).getPsiFile(editor.getDocument());
    return JdbcConsoleProvider.getAttachedConsole(file);
  }
}
