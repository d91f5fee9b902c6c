/*
 * An action that opens whatever navigatable the data context supplies. update() chooses between
 * two cases, a virtual file for a database element that at least one file editor provider accepts,
 * or a PSI element that is not a DbElement, and sets the text, enablement and visibility to match.
 * actionPerformed() reads the same NAVIGATABLE key again and hands it to OpenSourceUtil, so both
 * methods must agree on which key they read.
 */
package com.intellij.persistence.database.actions;

import com.intellij.openapi.actionSystem.ActionPlaces;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.actionSystem.Presentation;
import com.intellij.openapi.fileEditor.FileEditorProvider;
import com.intellij.openapi.fileEditor.OpenFileDescriptor;
import com.intellij.openapi.fileEditor.ex.FileEditorProviderManager;
import com.intellij.openapi.project.DumbAware;
import com.intellij.persistence.DatabaseMessages;
import com.intellij.persistence.database.psi.DbElement;
import com.intellij.persistence.database.vfs.DatabaseElementVirtualFileImpl;
import com.intellij.pom.Navigatable;
import com.intellij.psi.PsiElement;
import com.intellij.util.OpenSourceUtil;

import icons.DatabaseIcons;

public class OpenTableEditorAction extends AnAction implements DumbAware {
  public OpenTableEditorAction() {
    // The text is left empty because update() fills it in from DatabaseMessages each time the
    // action is shown.
    super("", null, DatabaseIcons.Table);
  }

  @Override
  public void update(AnActionEvent e) {
    final Navigatable navigatable = CommonDataKeys.NAVIGATABLE.getData(e.getDataContext());
    final Presentation presentation = e.getPresentation();
    // Both checks are needed: only an OpenFileDescriptor has a file, and only a
    // DatabaseElementVirtualFileImpl gives the project and type name used below.
    if (navigatable instanceof OpenFileDescriptor && ((OpenFileDescriptor)navigatable).getFile() instanceof DatabaseElementVirtualFileImpl) {
      final DatabaseElementVirtualFileImpl vFile = (DatabaseElementVirtualFileImpl)((OpenFileDescriptor)navigatable).getFile();
      final FileEditorProvider[] editorProviders = FileEditorProviderManager.getInstance().getProviders(vFile.getProject(), vFile);
      // The action is enabled only when some editor provider accepts the file, so an element with
      // no editor shows the named text but stays greyed out.
      final boolean available = editorProviders.length > 0;
      presentation.setText(DatabaseMessages.message("action.text.open.database.table", vFile.getPresentableTypeName()));
      presentation.setEnabled(available);
    }
    else if (navigatable instanceof PsiElement && !(navigatable instanceof DbElement)) {
      presentation.setText(DatabaseMessages.message("action.text.open.sql.table"));
      presentation.setEnabled(true);
    }
    else {
      // Any other navigatable, or none at all, keeps the text from the previous update and only
      // disables the action.
      presentation.setEnabled(false);
    }
    // When disabled, the action is hidden in menus but stays visible, greyed out, on toolbars.
    presentation.setVisible(presentation.isEnabled() || ActionPlaces.isToolbarPlace(e.getPlace()));
  }

  public void actionPerformed(AnActionEvent e) {
    final Navigatable navigatable = CommonDataKeys.NAVIGATABLE.getData(e.getDataContext());
    // The true argument asks the editor to take focus after navigating.
    OpenSourceUtil.navigate(true, navigatable);
  }

}
