// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.ide.actions;

import com.intellij.ide.DeleteProvider;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.actionSystem.PlatformDataKeys;

import javax.swing.Icon;

/** Deletes through the DeleteProvider of the data context. */
public class DeleteAction extends AnAction {
  public DeleteAction() {
  }

  public DeleteAction(String text, String description, Icon icon) {
    super(text, description, icon);
  }

  protected DeleteProvider getDeleteProvider(DataContext dataContext) {
    return PlatformDataKeys.DELETE_ELEMENT_PROVIDER.getData(dataContext);
  }

  @Override
  public void update(AnActionEvent e) {
    DeleteProvider provider = getDeleteProvider(e.getDataContext());
    // This stub only sets the enabled flag, unlike the platform's action, which also hides itself
    // in context menus when it is disabled.
    e.getPresentation().setEnabled(provider != null && provider.canDeleteElement(e.getDataContext()));
  }

  @Override
  public void actionPerformed(AnActionEvent e) {
    DeleteProvider provider = getDeleteProvider(e.getDataContext());
    if (provider != null && provider.canDeleteElement(e.getDataContext())) provider.deleteElement(e.getDataContext());
  }
}
