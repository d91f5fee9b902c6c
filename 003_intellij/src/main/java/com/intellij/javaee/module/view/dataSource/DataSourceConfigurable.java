/*
 * Edits one local data source through a settings form: the widgets are written into a working copy
 * made in the constructor, and only apply writes them into the real data source and tells the
 * manager. createComponent builds the tabs, and reset then fills the widgets from the data source;
 * reset and saveData read those widgets, so the component must exist first. The host, port and
 * database fields and the URL field feed each other through myUrlParameters, with myEditUrl
 * recording which side is being edited. The suggested name follows the parameters until the user
 * types a different one. A driver listener and a classpath callback re-check or clear the
 * missing-driver notification, and disposeUIResources unregisters the listener.
 */
package com.intellij.javaee.module.view.dataSource;

import com.intellij.j2ee.openapi.impl.LocalDatabaseDriver;
import com.intellij.javaee.dataSource.AbstractDataSourceConfigurable;
import com.intellij.javaee.dataSource.DatabaseDriver;
import com.intellij.javaee.dataSource.DatabaseDriverListener;
import com.intellij.javaee.dataSource.DatabaseDriverManager;
import com.intellij.javaee.dataSource.LoaderContext;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.fileChooser.FileChooser;
import com.intellij.openapi.fileChooser.FileChooserDescriptor;
import com.intellij.openapi.options.ConfigurationException;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.Messages;
import com.intellij.openapi.util.Comparing;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileManager;
import com.intellij.persistence.DatabaseMessages;
import com.intellij.persistence.database.DbImplUtil;
import com.intellij.persistence.database.console.JdbcDriverManager;
import com.intellij.persistence.database.psi.DefaultDbPsiManager;
import com.intellij.persistence.database.view.ui.DatabaseDriverPropertiesPanel;
import com.intellij.persistence.database.view.ui.DriverClasspathPanel;
import com.intellij.ui.ComboBoxFieldPanel;
import com.intellij.ui.FieldPanel;
import com.intellij.ui.components.JBCheckBox;
import com.intellij.ui.components.JBTabbedPane;
import com.intellij.ui.components.JBTextField;
import com.intellij.util.ArrayUtil;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.ui.DialogUtil;
import com.intellij.util.ui.UIUtil;
import com.intellij.util.ui.update.Activatable;
import com.intellij.util.ui.update.UiNotifyConnector;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.io.File;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTabbedPane;
import javax.swing.UIManager;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import static com.intellij.persistence.DatabaseMessages.message;

/**
 * myDataSource, from the superclass, is the stored source that apply overwrites, and
 * myTempDataSource is the scratch copy that the form is compared against.
 */
public class DataSourceConfigurable extends AbstractDataSourceConfigurable<DefaultDbPsiManager, LocalDataSource> {
  private JPanel myPanel;
  private FieldPanel myName;
  private FieldPanel myURL;
  private FieldPanel myUserName;
  private FieldPanel myUserPassword;
  private ComboBoxFieldPanel myLevelComboField;
  private JTabbedPane myTabbedPane;
  private JBCheckBox myKeepInSyncCheckBox;
  private JCheckBox myReadOnlyCheckBox;
  private DriverClasspathPanel myClasspathPanel;
  /**
   * Rewritten from the form by every saveData call on it. It also holds the SSL choice between the
   * SSL dialog and the next save, because saveGeneralSettings copies SSL from here: on the copy
   * itself that is a no-op, and on the real source it carries the choice over.
   */
  private final LocalDataSource myTempDataSource;
  /**
   * Null means no tunnel. It is read from the data source while the Database tab is built and
   * replaced only by setupSsh.
   */
  private DataSourceSshTunnelConfiguration mySshConfiguration;
  private DatabaseDriverPropertiesPanel myAdvancedPanel;
  private DataSourceSchemasAndTablesPanel mySchemasAndTablesPanel;
  private DataSourceConsolePropertiesPanel myConsolePanel;
  private AbstractAction myTestAction;
  private DatabaseDriverListener myDriverListener;

  /**
   * These three fields stay null when the driver doesn't list the parameter, and host and port
   * also stay null for local drivers, so every use checks for null first.
   */
  private FieldPanel myServerHost;
  private FieldPanel myServerPort;
  private FieldPanel myDatabaseName;

  /**
   * Holds the parameters last assembled from the fields or parsed from the URL, under the keys
   * "host", "port" and "database". generateNameFromParameters reads them, so the suggested name
   * follows whichever side changed last.
   */
  private final Map<String, String> myUrlParameters = ContainerUtil.newLinkedHashMap();
  /**
   * True while the URL field is in edit mode, meaning its background is the active color and the
   * parameter fields show the panel color.
   */
  private boolean myEditUrl;

  public DataSourceConfigurable(DefaultDbPsiManager manager, LocalDataSource dataSource, Project project) {
    super(manager, dataSource, project);
    // The copy is taken before any widget exists, so until the first save it holds the stored
    // values, SSL settings included.
    myTempDataSource = dataSource.copy(project, false);
  }

  void checkDriverPresence() {
    assert myEditController != null;
    final DatabaseDriver driver = myDataSource.getDatabaseDriver();
    // The notification is shown only when a driver is known but the data source can't connect.
    // With no driver, or when connecting is possible, any earlier notification is cleared. The
    // form's values are saved into the copy here rather than through getTempDataSource, which
    // would also turn the test action off while the URL is empty.
    saveData(myTempDataSource);
    if (!DbImplUtil.canConnectTo(myTempDataSource) && driver != null) {
      // The notification link downloads the driver with the tabbed pane as parent. The callback
      // given to the download fires a state change, so listeners re-read the form, and then clears
      // the notification.
      myEditController.showErrorNotification("Driver files missing", "<font size=\"3\"><a href=\"create\">Download</a> " + driver.getFullName() + " driver files</font>", new Runnable() {
        @Override
        public void run() {
          driver.downloadDriver(myTabbedPane, new Runnable() {
            @Override
            public void run() {
              fireStateChanged();
              myEditController.showErrorNotification(null);
            }
          });
        }
      });
    } else {
      myEditController.showErrorNotification(null);
    }
  }

  @Override
  @NotNull
  public LocalDataSource getTempDataSource() {
    // Each call rewrites the copy from the current widgets, so callers always see live values.
    // Because isModified calls this too, every modification check also refreshes whether Test
    // Connection is enabled.
    saveData(myTempDataSource);
    myTestAction.setEnabled(DbImplUtil.canConnectTo(myTempDataSource));
    return myTempDataSource;
  }

  private boolean testConnection() {
    LocalDataSource tempDataSource = getTempDataSource();
    // A URL made only of spaces counts as empty here. The dialog and the focus move replace any
    // connection attempt.
    if (StringUtil.isEmptyOrSpaces(tempDataSource.getUrl())) {
      Messages.showErrorDialog(message("message.text.specify.database.url"), "Connect to Database...");
      myURL.requestFocus();
      return false;
    }
    // The refresh runs on the copy, so testing never changes the stored source. The returned flag
    // is true only if loading has already finished by the time isDone is asked, and the action at
    // the Test button ignores it.
    return DataSourceUiUtil.refreshDatasource(myProject, myPanel, new LoaderContext(tempDataSource))
      .doWhenDone(new Runnable() {
        @Override
        public void run() {
          checkDriverPresence();
        }
      })
      .isDone();
  }

  private void setupSsh() {
    // The dialog gets the stored source and the current tunnel setting. If it is cancelled,
    // nothing changes.
    DataSourceSshPropertiesDialog dialog = new DataSourceSshPropertiesDialog(myProject, myDataSource, mySshConfiguration);
    if (dialog.showAndGet()) {
      DataSourceSshTunnelConfiguration newCfg = dialog.getSshConfiguration();
      // The tunnel is replaced only when the result really differs, and an empty result is stored
      // as null, so "no tunnel" is always null. Example: an existing tunnel whose fields the user
      // clears is not equal to the old one and is empty, so mySshConfiguration becomes null.
      if ((mySshConfiguration == null && !newCfg.isEmpty()) || (mySshConfiguration != null && !newCfg.equalConfiguration(mySshConfiguration))) {
        mySshConfiguration = newCfg.isEmpty() ? null : newCfg;
        myTempDataSource.setSshConfiguration(mySshConfiguration);
      }
    }
  }

  protected JComponent createCenterPanel() {
    myPanel = new JPanel(new BorderLayout(0, 5));
    JPanel topPanel = new JPanel(new BorderLayout(5, 0));
    myName = new FieldPanel("Name:", null, null, null);
    // Runs on every edit of the name. Both branches end in fireStateChanged, so listeners re-read
    // isModified and the display name.
    myName.setChangeListener(new Runnable() {
      @Override
      public void run() {
        String name = getNameValue();
        String uniqueName = createUniqueName(name);
        // a differing unique name means the entered name is already taken
        if (!Comparing.equal(uniqueName, name) && uniqueName.length() >= name.length()) {
          showErrorNotification(message("message.title.invalid.datasource"), message("error.text.datasource.0.exists", name), null);
        } else {
          checkDriverPresence();
        }
        fireStateChanged();
      }
    });

    // Created empty: reset fills it with Project at index 0 and Global at index 1, and
    // saveGeneralSettings treats index 1 as global.
    myLevelComboField = new ComboBoxFieldPanel(ArrayUtil.EMPTY_STRING_ARRAY, "Scope:", null, null, null);
    myLevelComboField.getComboBox().setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
    myLevelComboField.getComboBox().setEditable(false);
    topPanel.add(myName, BorderLayout.CENTER);
    topPanel.add(myLevelComboField, BorderLayout.EAST);
    myPanel.add(topPanel, BorderLayout.NORTH);
    myTabbedPane = new JBTabbedPane();
    myPanel.add(myTabbedPane, BorderLayout.CENTER);

    mySchemasAndTablesPanel = new DataSourceSchemasAndTablesPanel(this);

    // Seeded from the stored source's driver properties and VM options rather than from the copy.
    myAdvancedPanel = new DatabaseDriverPropertiesPanel(myProject, myDataSource.getDriverProperties(), myDataSource.getVmOptions(), this, this);

    myTabbedPane.add("Database", createGeneralOptionsTab());
    myTabbedPane.addTab("Schemas & Tables", mySchemasAndTablesPanel.getComponent());
    myTabbedPane.addTab("Advanced", myAdvancedPanel.getComponent());
    // Must come after createGeneralOptionsTab, because that call assigns myClasspathPanel, which
    // this panel receives.
    myConsolePanel = new DataSourceConsolePropertiesPanel(myProject, myTempDataSource, myDataSource, myClasspathPanel);
    myTabbedPane.addTab("Console", myConsolePanel.getComponent());

    // Each time the panel becomes visible, the driver check runs again. Nothing happens when it is
    // hidden.
    new UiNotifyConnector(myPanel, new Activatable() {
      @Override
      public void showNotify() {
        checkDriverPresence();
      }

      @Override
      public void hideNotify() {
      }
    });

    return myPanel;
  }

  /**
   * Trimmed, so leading and trailing spaces never reach the data source or the uniqueness check.
   */
  private String getNameValue() {
    return myName.getText().trim();
  }

  private String getUrlValue() {
    return myURL.getText().trim();
  }

  @NotNull
  private JComponent createGeneralOptionsTab() {
    JPanel wrapperPanel = new JPanel(new BorderLayout());

    JPanel generalOptionsPanel = new JPanel(new GridBagLayout());
    createConnectionPropertiesPanel(generalOptionsPanel);

    GridBagConstraints gbc = new GridBagConstraints();
    gbc.fill = GridBagConstraints.HORIZONTAL;
    gbc.anchor = GridBagConstraints.BASELINE;
    gbc.weightx = 1.0;
    gbc.gridwidth = GridBagConstraints.REMAINDER;
    gbc.insets = new Insets(5, 5, 5, 5);

    DatabaseDriver driver = myDataSource.getDatabaseDriver();
    // The user and password fields exist only when the driver declares auth support. Otherwise
    // they stay null, and reset and saveGeneralSettings skip them, which leaves the stored
    // credentials untouched.
    boolean authSupported = driver != null && driver.getOption(DatabaseDriver.OPTION_AUTH_SUPPORTED).booleanValue();
    if (authSupported) {
      myUserName = new FieldPanel(message("label.text.edit.datasources.user.name"), null, null, null);
      myUserPassword = new FieldPanel(new JPasswordField(30), message("label.text.edit.datasources.password"), null, null, null);

      // RELATIVE followed by REMAINDER puts the user name and the password on one row.
      gbc.gridwidth = GridBagConstraints.RELATIVE;
      generalOptionsPanel.add(myUserName, gbc);

      gbc.gridwidth = GridBagConstraints.REMAINDER;
      generalOptionsPanel.add(myUserPassword, gbc);
    }

    JPanel buttonsPanel = new JPanel(new BorderLayout(5, 0));
    mySshConfiguration = myDataSource.getSshConfiguration();
    // The button below shares this action, so setEnabled in getTempDataSource greys out the button
    // too.
    myTestAction = new AbstractAction(message("button.test.connection")) {
      public void actionPerformed(ActionEvent e) {
        testConnection();
      }
    };
    final JButton advancedSettingsButton = new JButton("Configure SSH");
    advancedSettingsButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        setupSsh();
      }
    });
    buttonsPanel.add(advancedSettingsButton, BorderLayout.WEST);
    // SSL, for the drivers that offer it: the dialog's choice waits in the temporary copy until saved.
    if (myDataSource.isSslAvailable()) {
      final JButton sslButton = new JButton("Configure SSL");
      sslButton.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          DataSourceSslPropertiesDialog dialog = new DataSourceSslPropertiesDialog(myProject, myTempDataSource.isUseSsl(), myTempDataSource.getSslCaCertFilePath());
          if (dialog.showAndGet()) {
            myTempDataSource.setUseSsl(dialog.getUseSsl());
            myTempDataSource.setSslCaCertFilePath(dialog.getCaCertFilePath());
            fireStateChanged();
          }
        }
      });
      JPanel sslPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 0));
      sslPanel.add(sslButton);
      buttonsPanel.add(sslPanel, BorderLayout.CENTER);
    }
    JButton testConnectionButton = new JButton(myTestAction);
    buttonsPanel.add(testConnectionButton, BorderLayout.EAST);
    generalOptionsPanel.add(buttonsPanel, gbc);
    myClasspathPanel = new DriverClasspathPanel(myProject, driver, myDataSource, this);
    JPanel classpath = myClasspathPanel.createComponent(!myDataSource.getOwnClasspath().isEmpty());

    gbc.fill = GridBagConstraints.BOTH;
    // Gives the classpath list the extra vertical space of the tab.
    gbc.weighty = 2.0;
    generalOptionsPanel.add(classpath, gbc);


    gbc.fill = GridBagConstraints.HORIZONTAL;

    // Only update and download events matter, and both clear the notification. The null check
    // covers events that arrive before an edit controller is attached. The listener is registered
    // with the application-wide manager, so disposeUIResources must remove it.
    myDriverListener = new DatabaseDriverListener() {
      @Override
      public void driverAdded(DatabaseDriver driver) {
      }

      @Override
      public void driverRemoved(DatabaseDriver driver) {
      }

      @Override
      public void driverUpdated(DatabaseDriver driver) {
        driverFilesDownloaded(driver);
      }

      @Override
      public void driverFilesDownloaded(DatabaseDriver driver) {
        if (myEditController != null) {
          myEditController.showErrorNotification(null);
        }
      }
    };
    DatabaseDriverManager.getInstance().addDriverListener(myDriverListener);
    // Deferred to a later event-queue turn. The driver check runs only while the panel is showing;
    // a hidden panel gets it from showNotify when it appears.
    myClasspathPanel.setOnUpdate(new Runnable() {
      @Override
      public void run() {
        ApplicationManager.getApplication().invokeLater(new Runnable() {
          @Override
          public void run() {
            fireStateChanged();
            if (myPanel.isShowing()) checkDriverPresence();
          }
        });
      }
    });

    wrapperPanel.add(generalOptionsPanel, BorderLayout.NORTH);

    JPanel statusPanel = new JPanel(new GridBagLayout());
    gbc = new GridBagConstraints();
    gbc.insets = new Insets(5, 5, 5, 5);
    gbc.fill = GridBagConstraints.HORIZONTAL;
    gbc.anchor = GridBagConstraints.BASELINE;
    // The tables label spans eight cells with weight 6, so it takes the spare width. The check
    // boxes keep the same span with weight 0 and stay at their preferred size.
    gbc.gridwidth = 8;
    gbc.weightx = 6;

    // The counts come from the stored source once, when the tab is built, and are not updated
    // afterwards.
    JLabel loadedTablesLabel = new JLabel(message("label.text.edit.datasources.tables.count.text", myDataSource.getTables().size(),
                                                  myDataSource.getProcedures().size()));
    statusPanel.add(loadedTablesLabel, gbc);

    gbc.weightx = 0;
    myReadOnlyCheckBox = new JCheckBox("Read-only");
    statusPanel.add(myReadOnlyCheckBox, gbc);

    myKeepInSyncCheckBox = new JBCheckBox("Auto &sync");
    // The character after '&' becomes the check box's mnemonic.
    DialogUtil.registerMnemonic(myKeepInSyncCheckBox, '&');
    statusPanel.add(myKeepInSyncCheckBox, gbc);
    wrapperPanel.add(statusPanel, BorderLayout.SOUTH);

    return wrapperPanel;
  }

  /**
   * Null-safe because the parameter fields may not exist for the current driver.
   */
  private static boolean isFocused(FieldPanel panel) {
    return panel != null && panel.getComponent().isFocusOwner();
  }

  private void createConnectionPropertiesPanel(JPanel generalOptionsPanel) {
    GridBagConstraints gbc = new GridBagConstraints();
    gbc.fill = GridBagConstraints.HORIZONTAL;
    gbc.anchor = GridBagConstraints.BASELINE;
    gbc.weightx = 1.0;
    gbc.gridwidth = GridBagConstraints.REMAINDER;
    gbc.insets = new Insets(5, 0, 0, 0);

    // Rebuilds the URL only when the user is typing in a parameter field. updateParametersFromURL
    // also sets these fields, but it does so while the URL field has focus, so that change does
    // not loop back into the URL.
    final Runnable paramChangeListener = new Runnable() {
      @Override
      public void run() {
        if (isFocused(myServerHost) || isFocused(myServerPort) || isFocused(myDatabaseName)) {
          updateURLFromParameters();
          changeEditMode(false);
        }
        fireStateChanged();
      }
    };

    final DatabaseDriver driver = myDataSource.getDatabaseDriver();
    // Local drivers get no host or port row, and their database field is labelled as a file path.
    boolean isLocal = driver != null && driver.getOption(DatabaseDriver.OPTION_LOCAL).booleanValue();
    Collection<String> supportedParameters = driver == null ? Collections.<String>emptyList() : driver.getSupportedParameters();

    if (!isLocal) {
      JPanel serverPanel = new JPanel(new GridBagLayout());
      GridBagConstraints gbc2 = new GridBagConstraints();
      gbc2.fill = GridBagConstraints.HORIZONTAL;
      gbc2.anchor = GridBagConstraints.BASELINE;
      // With both fields present, the host gets four fifths of the spare width and the port one
      // fifth. The port ends the row.
      gbc2.weightx = 4.0;
      gbc2.gridwidth = GridBagConstraints.RELATIVE;
      gbc2.insets = new Insets(0, 5, 0, 0);

      if (supportedParameters.contains("host")) {
        JBTextField hostTextField = new JBTextField();
        hostTextField.getEmptyText().setText("<database host>");
        myServerHost = new FieldPanel(hostTextField, "Host:", null, null, null);
        myServerHost.setChangeListener(paramChangeListener);
        serverPanel.add(myServerHost, gbc2);
      }

      if (supportedParameters.contains("port")) {
        JBTextField portTextField = new JBTextField();
        portTextField.getEmptyText().setText("<port>");
        myServerPort = new FieldPanel(portTextField, "Port:", null, null, null);
        myServerPort.setChangeListener(paramChangeListener);
        gbc2.gridwidth = GridBagConstraints.REMAINDER;
        gbc2.weightx = 1.0;
        serverPanel.add(myServerPort, gbc2);
      }
      generalOptionsPanel.add(serverPanel, gbc);
    }

    gbc.insets = new Insets(5, 5, 5, 5);

    // Shown for any of the parameters database, file or path, but its value is always stored under
    // "database" in myUrlParameters.
    if (supportedParameters.contains("database") || supportedParameters.contains("file") || supportedParameters.contains("path")) {
      JBTextField databaseTextField = new JBTextField();
      databaseTextField.getEmptyText().setText(isLocal ? "<database file path>" : "<database or schema>");
      ActionListener dbChooser = null;
      if (supportedParameters.contains("file") || supportedParameters.contains("path")) {
        dbChooser = new ActionListener() {
          public void actionPerformed(ActionEvent e) {
            // The chooser opens at the path currently typed; if no such file exists, curFile is
            // null and the chooser starts at its default.
            VirtualFile curFile = VirtualFileManager.getInstance().findFileByUrl(VfsUtilCore.pathToUrl(myDatabaseName.getText()));
            // Allows a single file or folder. Hidden files are always listed because the
            // hidden-files flag is forced to true, and ignored files are not hidden.
            FileChooserDescriptor descriptor = new FileChooserDescriptor(true, true, false, false, false, false) {
              public boolean isFileVisible(VirtualFile file, boolean showHiddenFiles) {
                return super.isFileVisible(file, true);
              }
            };
            descriptor.setHideIgnored(false);
            descriptor.setTitle("Choose Database Path");
            VirtualFile file = FileChooser.chooseFile(descriptor, myPanel, myProject, curFile);
            if (file != null) {
              myDatabaseName.setText(file.getPath());
              // The URL is rebuilt explicitly because the change listener rebuilds it only while a
              // parameter field has focus.
              updateURLFromParameters();
            }
          }
        };
      }
      myDatabaseName = new FieldPanel(databaseTextField, isLocal ? "Path:" : "Database:", null, dbChooser, null);
      generalOptionsPanel.add(myDatabaseName, gbc);
      myDatabaseName.setChangeListener(paramChangeListener);
    }

    myURL = new FieldPanel("The following URL will be used to connect, edit to override:", null, null, null);
    myURL.getFieldLabel().setFont(UIUtil.getLabelFont(UIUtil.FontSize.MINI));
    myURL.getFieldLabel().setIcon(UIUtil.getBalloonInformationIcon());
    // Gaining focus enters URL edit mode. Losing focus leaves it only when there is no driver or
    // the driver accepts the text, so a malformed hand-edited URL stays highlighted.
    myURL.getComponent().addFocusListener(new FocusListener() {
      @Override
      public void focusGained(FocusEvent e) {
        changeEditMode(true);
      }

      @Override
      public void focusLost(FocusEvent e) {
        if (driver == null || driver.isUrlWellFormed(getUrlValue())) {
          changeEditMode(false);
        }
      }
    });
    myURL.setChangeListener(new Runnable() {
      public void run() {
        // The old suggested name is computed before reparsing. If the name field still equals it,
        // the user has not renamed the source, so it follows the new URL; a custom name is kept.
        // Example: with the name "<driver> - db@localhost", changing the host to srv gives
        // "<driver> - db@srv".
        String oldName = generateNameFromParameters();
        if (myURL.getComponent().isFocusOwner()) {
          updateParametersFromURL();
        }
        if (oldName.equals(getNameValue())) {
          myName.setText(generateNameFromParameters());
        }
        fireStateChanged();
      }
    });
    generalOptionsPanel.add(myURL, gbc);
  }

  private void changeEditMode(boolean editURL) {
    // Skips repeated entries into URL mode, such as repeated focus gains. Leaving the mode always
    // repaints.
    if (myEditUrl && editURL) return;

    // The URL field and the parameter fields always get opposite backgrounds. Only the colors
    // change, and all fields stay editable.
    Color enabledColor = UIManager.getColor("TextArea.background");
    Color disabledColor = UIManager.getColor("Panel.background");

    myURL.getComponent().setBackground(editURL ? enabledColor : disabledColor);
    if (myServerHost != null) {
      myServerHost.getComponent().setBackground(editURL ? disabledColor : enabledColor);
    }
    if (myServerPort != null) {
      myServerPort.getComponent().setBackground(editURL ? disabledColor : enabledColor);
    }
    if (myDatabaseName != null) {
      myDatabaseName.getComponent().setBackground(editURL ? disabledColor : enabledColor);
    }
    myEditUrl = editURL;
  }

  private void updateURLFromParameters() {
    // With no driver, the URL is left exactly as typed.
    if (myDataSource.getDatabaseDriver() == null) return;
    String oldName = generateNameFromParameters();
    // Rebuilt only from the fields that exist, so absent parameters never reach generateUrl.
    myUrlParameters.clear();
    if (myServerHost != null) {
      myUrlParameters.put("host", myServerHost.getText());
    }
    if (myServerPort != null) {
      myUrlParameters.put("port", myServerPort.getText());
    }
    if (myDatabaseName != null) {
      myUrlParameters.put("database", myDatabaseName.getText());
    }
    String newURL = myDataSource.getDatabaseDriver().generateUrl(myUrlParameters);
    // An empty generated URL does not overwrite the current one.
    if (!StringUtil.isEmpty(newURL)) {
      myURL.setText(newURL);
    }
    // The name is replaced only if it still equals the old suggestion or is blank.
    if (Comparing.equal(oldName, getNameValue()) || StringUtil.isEmptyOrSpaces(getNameValue())) {
      myName.setText(generateNameFromParameters());
    }
  }

  private void updateParametersFromURL() {
    myUrlParameters.clear();
    DatabaseDriver driver = myDataSource.getDatabaseDriver();
    if (driver != null) {
      String text = getUrlValue();
      // The parsed values stay in the map even for a malformed URL, where they still feed the
      // suggested name, but the fields are cleared in that case.
      myUrlParameters.putAll(driver.parseUrlProperties(text));
      boolean isWellFormed = driver.isUrlWellFormed(text);

      if (null != myServerHost) {
        myServerHost.setText(isWellFormed ? StringUtil.notNullize(myUrlParameters.get("host")) : "");
      }
      if (null != myServerPort) {
        myServerPort.setText(isWellFormed ? StringUtil.notNullize(myUrlParameters.get("port")) : "");
      }
      if (null != myDatabaseName) {
        myDatabaseName.setText(isWellFormed ? StringUtil.notNullize(myUrlParameters.get("database")) : "");
      }

      // Switches the mode only when the URL isn't being edited, such as from reset: a stored
      // malformed URL opens in URL mode, and a well-formed one opens in parameter mode.
      if (!myURL.getComponent().isFocusOwner()) {
        changeEditMode(!isWellFormed);
      }
    }
  }

  /**
   * Builds "<driver name> - <last path element of database>@<host>", leaving out empty parts, and
   * then makes the result unique. Example: database "/data/app.db" and host "h1" give "<driver
   * name> - app.db@h1". With neither part set the result is "<driver name> - ".
   */
  private String generateNameFromParameters() {
    StringBuilder name = new StringBuilder();
    DatabaseDriver driver = myDataSource.getDatabaseDriver();
    if (driver instanceof LocalDatabaseDriver) {
      name.append(((LocalDatabaseDriver)driver).getTopName());
    } else if (driver != null) {
      name.append(driver.getName());
    } else {
      name.append("Unknown");
    }
    name.append(" - ");

    String databaseName = myUrlParameters.get("database");
    String hostName = myUrlParameters.get("host");

    if (!StringUtil.isEmpty(databaseName)) {
      name.append(new File(databaseName).getName());
    }

    if (!(StringUtil.isEmpty(hostName))) {
      name.append("@").append(hostName);
    }
    return createUniqueName(name.toString());
  }

  /**
   * The null checks cover the panels made in createCenterPanel. saveGeneralSettings has no such
   * checks, so saveData still needs the component to exist.
   */
  public void saveData(@NotNull LocalDataSource dataSource) {
    saveGeneralSettings(dataSource);
    if (mySchemasAndTablesPanel != null) {
      mySchemasAndTablesPanel.saveData(dataSource);
    }
    // before the Advanced tab, whose VM options field has the last word on the VM options
    if (myConsolePanel != null) {
      myConsolePanel.saveData(dataSource);
    }
    if (myAdvancedPanel != null) {
      myAdvancedPanel.saveProperties(dataSource.getDriverProperties());
      // Empty VM options are stored as null.
      dataSource.setVmOptions(StringUtil.nullize(myAdvancedPanel.getVmOptions()));
    }
  }

  public void saveGeneralSettings(LocalDataSource dataSource) {
    dataSource.setName(getNameValue());
    // Global only for index 1. An empty combo gives -1 and therefore project level.
    dataSource.setGlobal(myLevelComboField.getComboBox().getSelectedIndex() == 1);
    dataSource.setUrl(getUrlValue());
    if (myUserName != null) {
      dataSource.setUsername(myUserName.getText());
    }
    if (myUserPassword != null) {
      dataSource.setPassword(myUserPassword.getText());
    }

    dataSource.setAutoSynchronize(myKeepInSyncCheckBox.isSelected());
    // The SSH setting comes from the field updated by setupSsh, and the SSL setting comes from the
    // copy updated by the SSL dialog.
    dataSource.setSshConfiguration(mySshConfiguration);
    dataSource.setUseSsl(myTempDataSource.isUseSsl());
    dataSource.setSslCaCertFilePath(myTempDataSource.getSslCaCertFilePath());
    dataSource.setReadOnly(myReadOnlyCheckBox.isSelected());
    dataSource.setClasspathElements(myClasspathPanel.getClasspath());
  }

  public JComponent getPreferredFocusedComponent() {
    // The name field receives focus first.
    return myName.getTextField();
  }

  protected String getDimensionServiceKey() {
    return DataSourceConfigurable.class.getName();
  }



  @Override
  @Nls
  public String getDisplayName() {
    // Follows the live name field, so a tab or tree label can change as the user types.
    return getNameValue();
  }

  @Override
  @Nullable
  public String getHelpTopic() {
    return "reference.tools.datasource.properties";
  }

  @Override
  @Nullable
  public JComponent createComponent() {
    return createCenterPanel();
  }

  @Override
  public void apply() throws ConfigurationException {
    // The only validation is an empty driver class. The user may still save, and only a Yes answer
    // (0) continues; otherwise the stored source stays unchanged, although the copy is already
    // updated.
    saveData(myTempDataSource);
    String error;
    if (StringUtil.isEmpty(myTempDataSource.getDriverClass())) {
      error = message("error.text.database.driver.not.configured");
    } else {
      error = null;
    }

    if (error != null) {
      int ret = Messages
        .showYesNoDialog(message("confirmation.text.error.occured.save.datasource", error), message("message.title.invalid.datasource"),
                         Messages.getErrorIcon());
      if (ret != 0) return;
    }
    // Both flags must be computed before saveData overwrites myDataSource. A change of driver
    // class, classpath or SSH tunnel releases the existing driver for this source.
    boolean resetConnections = !Comparing.equal(myTempDataSource.getDriverClass(), myDataSource.getDriverClass()) ||
                               !myTempDataSource.getClasspathElements().equals(myDataSource.getClasspathElements()) ||
                               !Comparing.equal(myTempDataSource.getSshConfiguration(), myDataSource.getSshConfiguration());

    // Turning auto-sync on, or changing the credentials, URL, schema name or table pattern, counts
    // as a schema change.
    boolean schemaChanged = (myTempDataSource.isAutoSynchronize() && !myDataSource.isAutoSynchronize()) ||
                            !Comparing.strEqual(myTempDataSource.getUsername(), myDataSource.getUsername()) ||
                            !Comparing.strEqual(myTempDataSource.getPassword(), myDataSource.getPassword()) ||
                            !Comparing.strEqual(myTempDataSource.getUrl(), myDataSource.getUrl()) ||
                            !Comparing.strEqual(myTempDataSource.getSchemaName(), myDataSource.getSchemaName()) ||
                            !Comparing.strEqual(myTempDataSource.getTablePattern(), myDataSource.getTablePattern());

    saveData(myDataSource);
    if (resetConnections) {
      JdbcDriverManager.getDriverManager(myProject).releaseDriver(myDataSource, null);
    }

    // The reload happens only when auto-sync is on and a URL exists.
    if (myDataSource.isAutoSynchronize() && schemaChanged && StringUtil.isNotEmpty(myDataSource.getUrl())) {
      DataSourceUiUtil.refreshDatasource(myProject, true, true, LoaderContext.loadAll(myDataSource));
    }
    // A new source is registered with the manager, and an existing one gets an update event.
    if (isNewDataSource()) {
      myManager.processAddOrRemove(myDataSource, true);
    }
    else {
      myManager.fireDataSourceUpdated(myDataSource);
    }
  }

  @Override
  public void reset() {
    myName.setText(myDataSource.getName());

    // The combo is emptied first, so repeated resets never duplicate its items.
    JComboBox levelCombo = myLevelComboField.getComboBox();
    levelCombo.removeAllItems();
    levelCombo.addItem(message("text.datasource.level.project"));
    levelCombo.addItem(message("text.datasource.level.global"));
    levelCombo.setSelectedIndex(myDataSource.isGlobal() ? 1 : 0);

    // The URL is set before updateParametersFromURL, so the parameter fields are derived from the
    // stored URL.
    myURL.setText(myDataSource.getUrl());
    if (myUserName != null) {
      myUserName.setText(myDataSource.getUsername());
    }
    if (myUserPassword != null) {
      myUserPassword.setText(myDataSource.getPassword());
    }

    myClasspathPanel.updateClasspath();
    myKeepInSyncCheckBox.setSelected(myDataSource.isAutoSynchronize());
    myReadOnlyCheckBox.setSelected(myDataSource.isReadOnly());
    updateParametersFromURL();
    String name = generateNameFromParameters();
    // A source with no stored name gets the suggested one.
    if (StringUtil.isEmpty(myDataSource.getName())) {
      myName.setText(name);
    }
  }

  @Override
  public void disposeUIResources() {
    // Also disposes the classpath panel. Every widget-reading method assumes this has not happened
    // yet.
    DatabaseDriverManager.getInstance().removeDriverListener(myDriverListener);
    Disposer.dispose(myClasspathPanel);
  }


  @Override
  public boolean isModified() {
    // A new source always counts as modified. Otherwise the name is compared first and then the
    // rest of the configuration; the call to getTempDataSource also refreshes the test action.
    if (isNewDataSource()) {
      return true;
    }

    LocalDataSource tempDataSource = getTempDataSource();
    if (!StringUtil.equals(tempDataSource.getName(), myDataSource.getName())) {
      return true;
    }
    return !tempDataSource.equalConfiguration(myDataSource);
  }

}
