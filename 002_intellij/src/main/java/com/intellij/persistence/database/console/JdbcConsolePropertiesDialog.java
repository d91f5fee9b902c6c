/*
 * Assembles the console properties dialog as three tabs: general, export and text mode. Each tab
 * holds the component of a settings object that callers reach through the getters. The dialog
 * itself only lays these out and offers OK, Cancel and Help.
 */
package com.intellij.persistence.database.console;

import com.intellij.openapi.help.HelpManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.persistence.DatabaseMessages;
import com.intellij.persistence.database.settings.DatabaseExportPropertiesComponent;
import com.intellij.persistence.database.settings.DatabaseGeneralPropertiesComponent;
import com.intellij.ui.components.JBTabbedPane;

import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JTabbedPane;

import org.jetbrains.annotations.NotNull;

public class JdbcConsolePropertiesDialog extends DialogWrapper {
  private final Project myProject;
  private final DatabaseGeneralPropertiesComponent myGeneral = new DatabaseGeneralPropertiesComponent();
  private final DatabaseExportPropertiesComponent myExport = new DatabaseExportPropertiesComponent();
  private final JdbcConsoleTextModePropertiesComponent myTextMode;
  private final JTabbedPane myRootPane = new JBTabbedPane();

  public JdbcConsolePropertiesDialog(final Project project) {
    super(project, false);
    myProject = project;
    // The text-mode component receives this dialog while the constructor is still running, before
    // init().
    myTextMode = new JdbcConsoleTextModePropertiesComponent(this);

    setTitle(DatabaseMessages.message("jdbc.console.properties.title"));
    myRootPane.addTab(DatabaseMessages.message("jdbc.console.props.general.tab"), myGeneral.getComponent());
    myRootPane.addTab(DatabaseMessages.message("jdbc.console.props.export.tab"), myExport.getComponent());
    myRootPane.addTab(DatabaseMessages.message("jdbc.console.props.textmode.tab"), myTextMode.getComponent());
    // init() must come after the addTab calls, because DialogWrapper.init builds the content from
    // createCenterPanel, which returns this tab pane.
    init();
  }

  @NotNull
  @Override
  protected Action[] createActions() {
    return new Action[] {getOKAction(), getCancelAction(), getHelpAction()};
  }

  @Override
  protected void doHelpAction() {
    // Opens the help topic for this dialog by its id.
    HelpManager.getInstance().invokeHelp("reference.database.tool.window.properties");
  }

  public Project getProject() {
    return myProject;
  }

  public void selectExportTab() {
    // The export component is the one added as the export tab, so selecting it switches to that
    // tab.
    myRootPane.setSelectedComponent(myExport.getComponent());
  }

  protected JComponent createCenterPanel() {
    return myRootPane;
  }

  public DatabaseGeneralPropertiesComponent getGeneral() {
    return myGeneral;
  }

  public DatabaseExportPropertiesComponent getExport() {
    return myExport;
  }

  public JdbcConsoleTextModePropertiesComponent getTextMode() {
    return myTextMode;
  }

  @Override
  protected String getDimensionServiceKey() {
    // DialogWrapper remembers the dialog's size and position under this key.
    return "com.intellij.persistence.database.console.JdbcConsolePropertiesDialog";
  }
}
