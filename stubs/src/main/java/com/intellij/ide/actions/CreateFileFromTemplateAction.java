// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.ide.actions;

import com.intellij.ide.IdeView;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.actionSystem.LangDataKeys;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.command.CommandProcessor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import host.FileTemplates;

import javax.swing.Icon;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Creates a file from a file template in the directory of the IDE view: the subclass fills the
 * dialog's kinds, each naming a template (see host.FileTemplates).
 */
public abstract class CreateFileFromTemplateAction extends AnAction {
  protected CreateFileFromTemplateAction() {
  }

  protected CreateFileFromTemplateAction(String text, String description, Icon icon) {
    super(text, description, icon);
  }

  protected abstract void buildDialog(Project project, PsiDirectory directory, CreateFileFromTemplateDialog.Builder builder);

  protected abstract String getActionName(PsiDirectory directory, String newName, String templateName);

  protected boolean isAvailable(DataContext dataContext) {
    Project project = CommonDataKeys.PROJECT.getData(dataContext);
    IdeView view = LangDataKeys.IDE_VIEW.getData(dataContext);
    return project != null && view != null && view.getDirectories().length != 0;
  }

  @Override
  public void update(AnActionEvent e) {
    e.getPresentation().setEnabledAndVisible(isAvailable(e.getDataContext()));
  }

  @Override
  public void actionPerformed(AnActionEvent e) {
    Project project = getEventProject(e);
    IdeView view = LangDataKeys.IDE_VIEW.getData(e.getDataContext());
    if (project == null || view == null) return;
    PsiDirectory directory = view.getOrChooseDirectory();
    if (directory == null) return;
    CreateFileFromTemplateDialog.Builder builder = CreateFileFromTemplateDialog.createDialog(project);
    buildDialog(project, directory, builder);
    PsiFile created = builder.show("Cannot Create File", null, new CreateFileFromTemplateDialog.FileCreator<PsiFile>() {
      @Override
      public PsiFile createFile(String name, String templateName) {
        PsiFile[] result = new PsiFile[1];
        CommandProcessor.getInstance().executeCommand(project, () -> ApplicationManager.getApplication().runWriteAction(
          () -> result[0] = CreateFileFromTemplateAction.this.createFile(project, name, templateName, directory)),
          getActionName(name, templateName), null);
        return result[0];
      }

      @Override
      public String getActionName(String name, String templateName) {
        return CreateFileFromTemplateAction.this.getActionName(directory, name, templateName);
      }
    });
    // In this stub the new file is only selected in the view, while the platform's action also
    // opens the file in an editor.
    if (created != null) view.selectElement(created);
  }

  /** Writes the template's text, its variables filled, to a new file named after the name and the template's extension. */
  protected PsiFile createFile(Project project, String name, String templateName, PsiDirectory directory) {
    String extension = FileTemplates.getExtension(templateName);
    String fileName = extension.isEmpty() || name.endsWith("." + extension) ? name : name + "." + extension;
    String text = FileTemplates.getText(templateName, project, name);
    if (text == null) throw new IllegalStateException("No file template " + templateName);
    try {
      VirtualFile file = directory.getVirtualFile().createChildData(this, fileName);
      try (OutputStream out = file.getOutputStream(this)) {
        out.write(text.getBytes(StandardCharsets.UTF_8));
      }
      return PsiManager.getInstance(project).findFile(file);
    }
    catch (IOException ex) {
      throw new IllegalStateException(ex.getMessage(), ex);
    }
  }
}
