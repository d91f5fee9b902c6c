/*
 * Settings page for one database driver. Edits are kept on a copy, myTempDriver, which isModified
 * compares with the original; apply writes the same field values into the original and then hands
 * it to DatabaseDriverManager. createComponent always builds the name field, but builds the
 * Settings and Advanced tabs only for instantiable drivers. Otherwise those fields stay null,
 * which is why saveDriver and reset test myClassField first. Changes to the classpath start a
 * JDBCDriverDetector run, and the detector reports back through updateDriverClasses to refill the
 * class combo box.
 */
package com.intellij.persistence.database.view.ui;

import com.intellij.j2ee.openapi.impl.LocalDatabaseDriver;
import com.intellij.javaee.dataSource.DatabaseDriver;
import com.intellij.javaee.dataSource.DatabaseDriverManager;
import com.intellij.lang.Language;
import com.intellij.openapi.options.BaseConfigurableWithChangeSupport;
import com.intellij.openapi.options.ConfigurationException;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.util.KeyWithDefaultValue;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.persistence.database.DbUIUtil;
import com.intellij.ui.ComboBoxFieldPanel;
import com.intellij.ui.FieldPanel;
import com.intellij.ui.components.JBTabbedPane;
import com.intellij.util.ArrayUtil;
import com.intellij.util.ui.classpath.SimpleClasspathElementFactory;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Collection;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class DatabaseDriverConfigurable extends BaseConfigurableWithChangeSupport implements JDBCDriverDetector.ClassesUpdater {

  /**
   * URL templates are a list but are edited as one string. For example, "a,b" is split into ["a",
   * "b"] on save and joined back on reset.
   */
  private static final String URL_SEPARATOR = ",";

  private final Project myProject;
  private final LocalDatabaseDriver myDriver;
  private final DataSourceEditController myErrorNotifier;
  private final LocalDatabaseDriver myTempDriver;
  private ComboBoxFieldPanel myClassField;
  private FieldPanel myUrlField;
  private FieldPanel myDefaultPortField;
  private ComboBoxFieldPanel myDialectField;
  private JCheckBox myAuthCheckBox;
  private JCheckBox myLocalCheckBox;
  private JCheckBox myAutosyncCheckBox;
  private DriverClasspathPanel myClasspathPanel;
  private DatabaseDriverPropertiesPanel myPropertiesPanel;
  private FieldPanel myNameField;

  DatabaseDriverConfigurable(@NotNull Project project, @NotNull LocalDatabaseDriver driver, @NotNull DataSourceEditController errorNotifier) {
    myProject = project;
    myDriver = driver;

    // The copy receives the field values on every getTempDriver call, so edits can be compared
    // without touching the original driver.
    myTempDriver = driver.copy();
    myErrorNotifier = errorNotifier;
  }

  @Nls
  public String getDisplayName() {
    return myNameField.getText();
  }

  @Nullable
  public String getHelpTopic() {
    return "reference.tools.driver.properties";
  }

  @Nullable
  public JComponent createComponent() {
    JPanel root = new JPanel(new BorderLayout(0, 5));
    myNameField = new FieldPanel("Name:", null, null, null);
    // Editing the name fires a state change to this configurable's listeners, because the display
    // name comes from this field.
    myNameField.setChangeListener(new Runnable() {
      public void run() {
        fireStateChanged();
      }
    });
    root.add(myNameField, BorderLayout.NORTH);

    if (myDriver.isInstantiable()) {
      JBTabbedPane tabbedPane = new JBTabbedPane();
      createGeneralOptionsTab(tabbedPane);
      createDriverPropertiesTab(tabbedPane);
      root.add(tabbedPane, BorderLayout.CENTER);
    }

    // Fills every control from the original driver, and must come after all controls are created.
    reset();
    return root;
  }

  /**
   * Writes the current field values into the copy first, so the result always reflects unapplied
   * edits.
   */
  public LocalDatabaseDriver getTempDriver() {
    saveDriver(myTempDriver);
    return myTempDriver;
  }

  private void createDriverPropertiesTab(JTabbedPane tabbedPane) {
    myPropertiesPanel = new DatabaseDriverPropertiesPanel(myProject, myDriver.getDriverProperties(), myDriver.getVmOptions(), this,
                                                        myErrorNotifier);
    tabbedPane.add("Advanced", myPropertiesPanel.getComponent());
  }

  private void createGeneralOptionsTab(JTabbedPane tabbedPane) {
    final JPanel mainPanel = new JPanel(new BorderLayout());
    final JPanel optionsPanel = new JPanel(new GridBagLayout());

    // One constraints object is reused and changed between adds. REMAINDER puts a component on its
    // own row. RELATIVE on the port field leaves the rest of that row for the dialect box, which
    // gets weightx 0.5.
    GridBagConstraints gbc = new GridBagConstraints();
    gbc.fill = GridBagConstraints.HORIZONTAL;
    gbc.anchor = GridBagConstraints.BASELINE;
    gbc.weightx = 1.0;
    gbc.gridwidth = GridBagConstraints.REMAINDER;
    gbc.insets = new Insets(5,5,5,5);

    myClassField = new ComboBoxFieldPanel(ArrayUtil.EMPTY_STRING_ARRAY, "Class name:", null, null, null);
    optionsPanel.add(myClassField, gbc);
    myUrlField = new FieldPanel("URL template:", "URL Template", null, null);
    optionsPanel.add(myUrlField, gbc);
    gbc.gridwidth = GridBagConstraints.RELATIVE;
    myDefaultPortField = new FieldPanel("Default port:", null, null, null);
    optionsPanel.add(myDefaultPortField, gbc);
    gbc.gridwidth = GridBagConstraints.REMAINDER;
    gbc.weightx = 0.5;
    myDialectField = new ComboBoxFieldPanel(ArrayUtil.EMPTY_STRING_ARRAY, "Dialect:", null, null, null);
    myDialectField.getComboBox().setEditable(false);
    DbUIUtil.initLanguageComboBox(myDialectField.getComboBox(), true);
    optionsPanel.add(myDialectField, gbc);
    gbc.gridwidth = GridBagConstraints.REMAINDER;
    myAuthCheckBox = new JCheckBox("Requires authentication");
    optionsPanel.add(myAuthCheckBox, gbc);
    myLocalCheckBox = new JCheckBox("Local database");
    optionsPanel.add(myLocalCheckBox, gbc);
    myAutosyncCheckBox = new JCheckBox("Auto sync");
    optionsPanel.add(myAutosyncCheckBox, gbc);

    // Predefined drivers lock the class, URL, port, authentication and local settings; the dialect
    // and auto-sync settings stay editable.
    myClassField.getComponent().setEnabled(!myDriver.isPredefined());
    myUrlField.getComponent().setEnabled(!myDriver.isPredefined());
    myUrlField.setEditable(!myDriver.isPredefined());
    myDefaultPortField.getComponent().setEnabled(!myDriver.isPredefined());
    myAuthCheckBox.setEnabled(!myDriver.isPredefined());
    myLocalCheckBox.setEnabled(!myDriver.isPredefined());

    if (myDriver.isInstantiable()) {
      myClasspathPanel = new DriverClasspathPanel(myProject, myDriver, null, this);

      myClasspathPanel.setOnUpdate(new Runnable() {
        public void run() {
          updateClassesFromLibraries();
        }
      });
      // The classpath list fills both directions and takes double vertical weight.
      gbc.fill = GridBagConstraints.BOTH;
      gbc.weighty = 2;
      optionsPanel.add(myClasspathPanel.createComponent(true), gbc);
      gbc.fill = GridBagConstraints.HORIZONTAL;
      gbc.weighty = 1;
    }

    mainPanel.add(optionsPanel, BorderLayout.NORTH);

    tabbedPane.add("Settings", mainPanel);
  }

  private void updateClassesFromLibraries() {
    // Converts the classpath entries to files and scans them for driver classes; results come back
    // through updateDriverClasses, since this object is passed as the updater.
    new JDBCDriverDetector(myProject, SimpleClasspathElementFactory.convertToFiles(myClasspathPanel.getClasspath())).updatePossibleDriverClasses(false, this);
  }

  /**
   * A driver that is not yet registered with the manager counts as new.
   */
  private boolean isNewDriver() {
    return !DatabaseDriverManager.getInstance().getAllDrivers().contains(myDriver);
  }

  /**
   * The copy and the original both receive the same field values; updateDriver then passes the
   * original to the manager.
   */
  public void apply() throws ConfigurationException {
    saveDriver(myTempDriver);
    saveDriver(myDriver);
    DatabaseDriverManager.getInstance().updateDriver(myDriver);
  }

  /**
   * The name is always saved. The tab fields and properties are saved only when the tabs exist,
   * and the classpath only when its panel exists.
   */
  private void saveDriver(LocalDatabaseDriver driver) {
    driver.setName(myNameField.getText());
    if (myClassField != null) {
      driver.setDriverClass(myClassField.getText());
      driver.setURLTemplates(StringUtil.split(myUrlField.getText(), URL_SEPARATOR));
      driver.setDefaultPort(myDefaultPortField.getText());
      final Object o = myDialectField.getComboBox().getSelectedItem();
      // A selected Language is stored by its ID; any other selection, such as none, stores a null
      // dialect.
      driver.setDialect(o instanceof Language? ((Language)o).getID() : null);
      saveCheckOption(driver, myAuthCheckBox, DatabaseDriver.OPTION_AUTH_SUPPORTED);
      saveCheckOption(driver, myLocalCheckBox, DatabaseDriver.OPTION_LOCAL);
      saveCheckOption(driver, myAutosyncCheckBox, DatabaseDriver.OPTION_AUTO_SYNC);
      myPropertiesPanel.saveProperties(driver.getDriverProperties());
      driver.setVmOptions(myPropertiesPanel.getVmOptions());
    }

    if (myClasspathPanel != null) {
      driver.setClasspathElements(myClasspathPanel.getClasspath());
    }
  }

  /**
   * Reads from the original driver, not the copy, so reset discards unapplied edits.
   */
  public void reset() {
    myNameField.setText(myDriver.getName());
    if (myClassField != null) {
      myClassField.setText(myDriver.getDriverClass());
      myUrlField.setText(StringUtil.join(myDriver.getUrlTemplates(), URL_SEPARATOR));
      myDefaultPortField.setText(myDriver.getDefaultPort());
      final String driverDialect = myDriver.getDialect();
      // The stored dialect ID is turned back into a Language so it matches the combo box items.
      myDialectField.getComboBox().setSelectedItem(Language.findLanguageByID(driverDialect));
      myAuthCheckBox.setSelected(myDriver.getOption(DatabaseDriver.OPTION_AUTH_SUPPORTED).booleanValue());
      myLocalCheckBox.setSelected(myDriver.getOption(DatabaseDriver.OPTION_LOCAL).booleanValue());
      myAutosyncCheckBox.setSelected(myDriver.getOption(DatabaseDriver.OPTION_AUTO_SYNC).booleanValue());
      myPropertiesPanel.setVmOptions(myDriver.getVmOptions());
    }

    if (myDriver.isInstantiable()) {
      myClasspathPanel.updateClasspath();
    }
  }


  private void saveCheckOption(LocalDatabaseDriver driver, JCheckBox checkBox, KeyWithDefaultValue<Boolean> option) {
    driver.setOption(option, checkBox.isSelected());
  }

  /**
   * The classpath panel exists only for instantiable drivers, so only then is it disposed.
   */
  public void disposeUIResources() {
    if (myClasspathPanel != null) {
      Disposer.dispose(myClasspathPanel);
    }
  }

  /**
   * Predefined drivers are skipped because their class field is disabled. Otherwise the list is
   * replaced with the found classes. For example, with old class "a.B" and found ["x.Y", "z.W"],
   * the box selects "x.Y" and "a.B" is dropped. With old "a.B" and nothing found, "a.B" is added
   * back and selected. With an empty old class, the first found entry, if any, is selected.
   */
  public void updateDriverClasses(Collection<String> classes) {
    if (myDriver.isPredefined()) return;
    final String oldClass = myClassField.getText();
    final JComboBox comboBox = myClassField.getComboBox();
    comboBox.removeAllItems();
    for (String cls : classes) {
      comboBox.addItem(cls);
    }
    if (!StringUtil.isEmpty(oldClass)) {
      if (!classes.isEmpty() && !classes.contains(oldClass)) {
        comboBox.setSelectedIndex(0);
      } else {
        comboBox.addItem(oldClass);
        comboBox.setSelectedItem(oldClass);
      }
    }
    else if (!classes.isEmpty()) {
      comboBox.setSelectedIndex(0);
    }
  }

  /**
   * A new driver always counts as modified. For any other driver, the copy, refreshed from the
   * fields, is compared with the original's configuration.
   */
  public boolean isModified() {
    if (isNewDriver()) {
      return true;
    }
    return !getTempDriver().equalConfiguration(myDriver);
  }
}
