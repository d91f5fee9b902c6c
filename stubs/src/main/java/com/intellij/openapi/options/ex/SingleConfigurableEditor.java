// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.openapi.options.ex;

import com.intellij.openapi.options.Configurable;
import com.intellij.openapi.options.ConfigurationException;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.openapi.ui.Messages;

import javax.swing.*;
import java.awt.Component;
import java.awt.event.ActionEvent;

/**
 * A dialog showing one settings page: the page is reset when the dialog is made; OK applies it (if
 * modified) and closes, Apply applies it and stays, Cancel drops the changes. A page that cannot be
 * applied keeps the dialog open and shows why. The page's UI is disposed when the dialog closes.
 */
public class SingleConfigurableEditor extends DialogWrapper {
  private final Project myProject;
  private final Configurable myConfigurable;
  private JComponent myCenterPanel;
  private final Action myApplyAction;

  public SingleConfigurableEditor(Project project, Configurable configurable) {
    super(project, true);
    myProject = project;
    myConfigurable = configurable;
    myApplyAction = createApplyAction();
    setTitle(configurable.getDisplayName());
    init();
  }

  public SingleConfigurableEditor(Component parent, Configurable configurable) {
    super(parent, true);
    myProject = null;
    myConfigurable = configurable;
    myApplyAction = createApplyAction();
    setTitle(configurable.getDisplayName());
    init();
  }

  private Action createApplyAction() {
    return new DialogWrapperAction("Apply") {
      @Override
      protected void doAction(ActionEvent e) {
        applyConfigurable();
      }
    };
  }

  @Override
  public Project getProject() {
    return myProject;
  }

  public Configurable getConfigurable() {
    return myConfigurable;
  }

  @Override
  protected JComponent createCenterPanel() {
    if (myCenterPanel == null) {
      myCenterPanel = myConfigurable.createComponent();
      myConfigurable.reset();
    }
    return myCenterPanel;
  }

  @Override
  protected Action[] createActions() {
    return myConfigurable.getHelpTopic() == null ? new Action[]{getOKAction(), getCancelAction(), myApplyAction}
                                                 : new Action[]{getOKAction(), getCancelAction(), myApplyAction, getHelpAction()};
  }

  @Override
  protected String getHelpId() {
    return myConfigurable.getHelpTopic();
  }

  /** Applies a modified page; returns false (after telling the user) when it cannot be applied. */
  protected boolean applyConfigurable() {
    try {
      if (myConfigurable.isModified()) myConfigurable.apply();
      return true;
    }
    catch (ConfigurationException e) {
      Messages.showMessageDialog(getContentPanel(), e.getMessage(), e.getTitle(), Messages.getErrorIcon());
      return false;
    }
  }

  @Override
  protected void doOKAction() {
    if (applyConfigurable()) super.doOKAction();
  }

  @Override
  public void dispose() {
    if (isDisposed()) return;
    myConfigurable.disposeUIResources();
    super.dispose();
  }
}
