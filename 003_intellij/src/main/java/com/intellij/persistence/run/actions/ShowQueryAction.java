/*
 * Shows a result table's query text in a resizable popup anchored below a toolbar button. update
 * enables the button only when the result panel has query text, and sets empty icons so that only
 * its text shows. createCustomComponent pads the button like a check box. actionPerformed builds a
 * title from the open file's name, or else from the console title plus the first tab's name. It
 * escapes the query into a documentation component and shows it right-aligned under the button. If
 * there is no button, the popup appears at the best position for the context.
 */
package com.intellij.persistence.run.actions;

import com.intellij.codeInsight.documentation.DocumentationComponent;
import com.intellij.codeInsight.documentation.DocumentationManager;
import com.intellij.execution.ui.layout.ViewContext;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.actionSystem.Presentation;
import com.intellij.openapi.project.DumbAware;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.ui.configuration.actions.IconWithTextAction;
import com.intellij.openapi.ui.popup.JBPopup;
import com.intellij.openapi.ui.popup.JBPopupFactory;
import com.intellij.openapi.util.DimensionService;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.persistence.run.AbstractQueryLanguageConsole;
import com.intellij.persistence.run.ui.TableResultPanel;
import com.intellij.ui.awt.RelativePoint;
import com.intellij.ui.content.Content;
import com.intellij.util.ui.EmptyIcon;
import com.intellij.util.ui.UIUtil;

import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Point;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.border.EmptyBorder;

public class ShowQueryAction extends IconWithTextAction implements DumbAware {

  @Override
  public JComponent createCustomComponent(Presentation presentation) {
    JComponent res = super.createCustomComponent(presentation);
    // Uses a new check box's insets as empty padding, so the button gets the same spacing as a
    // check box.
    Insets insets = new JCheckBox().getInsets();
    res.setBorder(new EmptyBorder(insets));
    return res;
  }

  public void update(AnActionEvent e) {
    TableResultPanel resultPanel = TableResultPanel.TABLE_PANEL_KEY.getData(e.getDataContext());
    e.getPresentation().setEnabled(resultPanel != null && resultPanel.getQueryText() != null);
    // Zero-size empty icons in both states leave only the text, and the button does not change
    // icon when it becomes disabled.
    e.getPresentation().setDisabledIcon(EmptyIcon.ICON_0);
    e.getPresentation().setIcon(EmptyIcon.ICON_0);
  }

  public void actionPerformed(final AnActionEvent e) {
    TableResultPanel resultPanel = TableResultPanel.TABLE_PANEL_KEY.getData(e.getDataContext());
    // The button is stored as a client property of the presentation. If it is null, the popup
    // falls back to showInBestPositionFor below.
    JComponent button = (JComponent)e.getPresentation().getClientProperty("customComponent");
    if (resultPanel == null) return;
    String title;
    VirtualFile virtualFile = CommonDataKeys.VIRTUAL_FILE.getData(e.getDataContext());
    // Title rule: a file gives its presentable name. Otherwise a console gives its title, followed
    // by " - " and the first selected tab's name when there is one. Otherwise the title is empty.
    if (virtualFile != null) title = virtualFile.getPresentableName();
    else {
      AbstractQueryLanguageConsole console = AbstractQueryLanguageConsole.QL_CONSOLE.getData(e.getDataContext());
      if (console != null) {
        title = console.getTitle();
        Content[] contents = ViewContext.CONTENT_KEY.getData(e.getDataContext());
        Content content = contents == null || contents.length <= 0 ? null : contents[0];
        if (content != null) title = title + " - " + content.getTabName();
      } else title = "";
    }
    // Example: a file named q.sql gives "q.sql: Original Query". With no file and no console the
    // title is just "Original Query".
    title += (title.isEmpty()? "" : ": ") + "Original Query";
    final Project project = e.getProject();
    DocumentationManager documentationManager = DocumentationManager.getInstance(project);
    final DocumentationComponent component = new DocumentationComponent(documentationManager);
    // Escaped, so the query shows as literal text and is not read as markup by the documentation
    // component.
    component.setText(StringUtil.escapeXml(resultPanel.getQueryText()), null, false);
    UIUtil.getParentOfType(Content.class, resultPanel);
    String dimensionKey = "javadoc.popup";
    JBPopup hint =
      JBPopupFactory.getInstance().createComponentPopupBuilder(component, component.getComponent()).
        setDimensionServiceKey(project, dimensionKey, false).
        setResizable(true).setMovable(true).setRequestFocus(true).setTitle(title).createPopup();
    // Disposing the popup also disposes the documentation component.
    Disposer.register(hint, component);
    component.setHint(hint);
    // A size stored under the dimension key takes precedence. Without one, the popup's preferred
    // size is used for placement.
    Dimension size = DimensionService.getInstance().getSize(dimensionKey, project);
    if (size == null) {
      size = hint.getContent().getPreferredSize();
    }
    if (button != null) {
      // Example: a 100-pixel-wide button and a 400-pixel popup give x = -300. The popup's right
      // edge then lines up with the button's right edge, directly below the button.
      hint.show(new RelativePoint(button, new Point(button.getWidth() - size.width, button.getHeight())));
    }
    else {
      hint.showInBestPositionFor(e.getDataContext());
    }
  }

}
