package com.intellij.javaee.module.view.dataSource;

import com.intellij.lang.Language;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Comparing;
import com.intellij.openapi.util.Condition;
import com.intellij.openapi.util.Disposer;
import com.intellij.persistence.database.DbUIUtil;
import com.intellij.persistence.database.DbImplUtil;
import com.intellij.persistence.run.ConsoleRunConfiguration;
import com.intellij.ui.CollectionComboBoxModel;
import com.intellij.ui.ComboBoxFieldPanel;
import com.intellij.ui.ListCellRendererWrapper;
import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;
import com.intellij.util.containers.ContainerUtil;

import java.awt.Insets;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JPanel;

/**
 * Panel that edits a data source's default SQL dialect and default console run configuration (kept
 * as the data source's VM options);
 * changes reach the real data source only through saveData.
 */
public class DataSourceConsolePropertiesPanel {
  private final Project myProject;
  private final LocalDataSource myTempDataSource;
  private JPanel myPanel;
  private ComboBoxFieldPanel myDialectName;
  private ComboBoxFieldPanel myConfiguration;
  public DataSourceConsolePropertiesPanel(Project project, final LocalDataSource tempDataSource, LocalDataSource dataSource, Disposable parentDisposable) {
    myProject = project;
    myTempDataSource = tempDataSource;
    $$$setupUI$$$();

    myDialectName.setLabelText("Default SQL Dialect:");
    myConfiguration.setLabelText("Default Run Configuration:");

    myDialectName.createComponent();
    myConfiguration.createComponent();

    // A run configuration is kept as the data source's VM options, its VM_PARAMETERS.
    final String curVmOptions = dataSource.getVmOptions();
    // The temp data source gets the current VM options so that other panels working on it see the
    // same value; the disposable below resets them to null when the parent goes away.
    myTempDataSource.setVmOptions(curVmOptions);
    Disposer.register(parentDisposable, new Disposable() {
      public void dispose() {
        myTempDataSource.setVmOptions(null);
      }
    });
    // The combo stays disabled when the project has no console run configurations, leaving only
    // the "<default>" entry.
    myConfiguration.setEnabled(!ConsoleRunConfiguration.getConsoleRunConfigurations(project).isEmpty());
    List<ConsoleRunConfiguration> runConfigurations = ConsoleRunConfiguration.getConsoleRunConfigurations(myProject);
    List<ConsoleRunConfiguration> model = new ArrayList<>();
    // A leading null entry stands for "no specific configuration" and is shown as "<default>";
    // saveData writes it back as null VM options.
    model.add(null);
    model.addAll(runConfigurations);
    // Matching is by VM options, so if no configuration has the stored options the selection is
    // null, which means "<default>".
    ConsoleRunConfiguration selection = ContainerUtil.find(runConfigurations, new Condition<ConsoleRunConfiguration>() {
      public boolean value(ConsoleRunConfiguration configuration) {
        return Comparing.equal(configuration.VM_PARAMETERS, curVmOptions);
      }
    });
    myConfiguration.getComboBox().setModel(new CollectionComboBoxModel(model, selection));

    myConfiguration.getComboBox().setRenderer(new ListCellRendererWrapper<ConsoleRunConfiguration>() {
      public void customize(JList list, ConsoleRunConfiguration value, int index, boolean selected, boolean hasFocus) {
        if (value == null) {
          setText("<default>");
        } else {
          setText(value.getName());
          setIcon(value.getIcon());
        }
      }
    });
    myConfiguration.getComboBox().setEditable(false);

    DbUIUtil.initLanguageComboBox(myDialectName.getComboBox(), true);
    // Without a stored dialect the selection is null rather than whatever getDialect would return.
    myDialectName.getComboBox().setSelectedItem(dataSource.getDefaultDialect() == null ? null : DbImplUtil.getDialect(project, dataSource));
  }

  public JPanel getComponent() {
    return myPanel;
  }

  public void saveData(LocalDataSource dataSource) {
    // A null selection clears the stored VM options.
    ConsoleRunConfiguration configuration = (ConsoleRunConfiguration)myConfiguration.getComboBox().getSelectedItem();
    dataSource.setVmOptions(configuration == null ? null : configuration.VM_PARAMETERS);
    Language language = (Language)myDialectName.getComboBox().getSelectedItem();
    // The dialect is stored by language ID, and a null selection clears it.
    dataSource.setDefaultDialect(language == null ? null : language.getID());
  }

  private void $$$setupUI$$$() {
    myPanel = new JPanel();
    myPanel.setLayout(new GridLayoutManager(3, 2, new Insets(5, 5, 5, 5), -1, -1, false, false));

    myDialectName = new ComboBoxFieldPanel();
    myPanel.add(myDialectName, new GridConstraints(0, 0, 1, 2, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));

    myConfiguration = new ComboBoxFieldPanel();
    myPanel.add(myConfiguration, new GridConstraints(1, 0, 1, 2, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));

    myPanel.add(new Spacer(), new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_VERTICAL, 1, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
  }

  public JComponent $$$getRootComponent$$$() {
    return myPanel;
  }
}
