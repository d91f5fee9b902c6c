/*
 * Lets the user rename the selected run-view tab when that tab shows a table result panel. Both
 * update and actionPerformed call getContent, so the action is hidden and does nothing unless
 * exactly one content is selected and its component is a TableResultPanel.
 */
package com.intellij.persistence.run.actions;

import com.intellij.execution.ui.layout.ViewContext;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.ui.Messages;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.persistence.run.ui.TableResultPanel;
import com.intellij.ui.content.Content;

import javax.swing.JComponent;

import org.jetbrains.annotations.Nullable;

public class RenameTabAction extends AnAction {

  @Nullable
  private static Content getContent(DataContext dataContext) {
    Content[] contents = ViewContext.CONTENT_KEY.getData(dataContext);
    // If there is no data, no content or more than one content, the result is null, and that hides
    // the action.
    if (contents == null || contents.length != 1) return null;
    JComponent contentComponent = contents[0].getComponent();
    if (contentComponent instanceof TableResultPanel) return contents[0];
    return null;
  }

  public void update(AnActionEvent e) {
    e.getPresentation().setEnabledAndVisible(getContent(e.getDataContext()) != null);
  }


  public void actionPerformed(AnActionEvent e) {
    Content content = getContent(e.getDataContext());
    if (content == null) return;
    String newName = Messages
      .showInputDialog(getEventProject(e), "Enter new name:", "Rename '" + content.getDisplayName() + "' Tab", Messages.getQuestionIcon());
    // If the input is empty, or the dialog was cancelled and returned null, the tab stays as it
    // is. A tab that gets a new name is also pinned.
    if (StringUtil.isNotEmpty(newName)) {
      content.setDisplayName(newName);
      content.setPinned(true);
    }
  }
}
