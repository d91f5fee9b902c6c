/*
 * Builds and runs a dialog that edits one SSH tunnel configuration for a local data source. The
 * constructor builds the Swing form, fills it from an existing configuration, and then attaches
 * listeners. Toggling the checkbox, changing the auth type or editing the key path re-runs
 * updateAllPanel, updateOnAuthTypeChange or updateNeedsPassphrase, which show or hide rows and
 * enable or disable fields. When the data source cannot tunnel, OK is disabled and an error
 * message is shown. On OK, doValidate checks the required fields, and getSshConfiguration reads
 * every field back into a new configuration, encoding the password and passphrase with
 * PasswordUtil.
 */
package com.intellij.javaee.module.view.dataSource;

import com.intellij.javaee.dataSource.DatabaseDriver;
import com.intellij.openapi.fileChooser.FileChooserDescriptor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.ComboBox;
import com.intellij.openapi.ui.ComponentWithBrowseButton;
import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.openapi.ui.TextComponentAccessor;
import com.intellij.openapi.ui.TextFieldWithBrowseButton;
import com.intellij.openapi.ui.ValidationInfo;
import com.intellij.openapi.util.PasswordUtil;
import com.intellij.openapi.util.SystemInfo;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.wm.IdeFocusManager;
import com.intellij.ui.CollectionComboBoxModel;
import com.intellij.ui.DocumentAdapter;
import com.intellij.ui.components.JBLabel;
import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;
import com.intellij.util.SystemProperties;
import com.intellij.util.ui.UIUtil;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.KeyPair;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.Arrays;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DataSourceSshPropertiesDialog extends DialogWrapper {
    /**
     * The two auth-type combo items. They are compared by reference with == further down, which
     * only works because the combo model holds these same constant instances.
     */
    private static final String AUTH_PASSWORD = "Password";
    private static final String AUTH_KEYPAIR = "Key pair (OpenSSH)";
    /**
     * The UI fields are assigned only by $$$setupUI$$$, so nothing may touch them before that call
     * in the constructor.
     */
    private JPanel myPanel;
    private JTextField myProxyHostField;
    private JTextField myProxyPortField;
    private JTextField myUserField;
    private JPasswordField myPasswordField;
    private JCheckBox myUseSshCheckBox;
    private JPanel mySettingContainerPanel;
    private ComboBox myAuthTypeCombo;
    private JPasswordField myPassphraseField;
    private JLabel myPrivateKeyFileLabel;
    private TextFieldWithBrowseButton myPrivateKeyFileField;
    private JBLabel myPasswordLabel;
    private JBLabel myPassphraseLabel;
    private JBLabel myInfoLabel;

    protected DataSourceSshPropertiesDialog(@Nullable Project project, @NotNull final LocalDataSource dataSource, @Nullable DataSourceSshTunnelConfiguration configuration) {
        super(project);
        // Must run before init(), because DialogWrapper.init() asks createCenterPanel for myPanel,
        // which would still be null otherwise.
        $$$setupUI$$$();
        setResizable(true);
        setTitle("Configure SSH Tunnel");

        init();

        // Runs before any listener is attached, so filling the fields triggers no update logic.
        // The auth-type selection made here is replaced by the combo model installed below, which
        // derives its selection from the same configuration flag.
        setupFromSshConfiguration(configuration);

        // $$$setupUI$$$ does not link this label to a field, so it is tied here to the inner text
        // field of the browse component.
        myPrivateKeyFileLabel.setLabelFor(myPrivateKeyFileField.getTextField());

        myUseSshCheckBox.addChangeListener(new ChangeListener() {
            @Override
            public void stateChanged(final ChangeEvent e) {
                // Each toggle of the checkbox re-applies the whole panel state, including enabling
                // or disabling every settings control.
                updateAllPanel();
            }
        });

        // With no tunnelling support, both the checkbox and OK are disabled, so the user can read
        // the message but cannot save. The message names the driver when one exists and otherwise
        // refers to standalone data sources.
        if (!dataSource.supportsTunnelling()) {
            myUseSshCheckBox.setEnabled(false);
            myOKAction.setEnabled(false);
            myInfoLabel.setIcon(UIUtil.getBalloonErrorIcon());
            DatabaseDriver driver = dataSource.getDatabaseDriver();
            if (driver != null) {
                myInfoLabel.setText("SSH tunnelling not supported by driver " + driver.getFullName());
            }
            else {
                myInfoLabel.setText("SSH tunnelling not supported for standalone data sources");
            }
        }

        // Key pair is preselected only when a configuration exists and its usePassword flag is
        // false. A null configuration, or one with usePassword true, starts on Password.
        myAuthTypeCombo.setModel(new CollectionComboBoxModel(Arrays.asList(AUTH_PASSWORD, AUTH_KEYPAIR),
            configuration != null && !configuration.isUsePassword() ? AUTH_KEYPAIR : AUTH_PASSWORD));
        myAuthTypeCombo.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(final ActionEvent e) {
                // Swaps the visible rows first and then moves focus to the first input of the
                // chosen mode: the password field, or the key-file text field.
                updateOnAuthTypeChange();
                JTextField focus = myAuthTypeCombo.getSelectedItem() == AUTH_PASSWORD ? myPasswordField : myPrivateKeyFileField.getTextField();
                IdeFocusManager.findInstanceByComponent(focus).requestFocus(focus, false);
            }
        });

        // Every edit of the key path reloads the file through JSch to decide whether the
        // passphrase field should be enabled.
        myPrivateKeyFileField.getTextField().getDocument().addDocumentListener(new DocumentAdapter() {
            @Override
            protected void textChanged(final DocumentEvent e) {
                updateNeedsPassphrase();
            }
        });

        // The flags select single files only, with jars treated as plain files and no folders.
        // Overriding isFileVisible shows every file, hidden ones included, whatever the
        // showHiddenFiles setting.
        FileChooserDescriptor descriptor = new FileChooserDescriptor(true, false, false, true, false, false) {
            @Override
            public boolean isFileVisible(final VirtualFile file, final boolean showHiddenFiles) {
                return true;
            }
        };
        // On Linux and macOS an empty path is prefilled with the user's .ssh directory as a
        // starting point for browsing. Because the document listener is already attached, this
        // also runs updateNeedsPassphrase, which leaves the passphrase enabled since the path is a
        // directory. getSshConfiguration stores this prefill as an empty path.
        if (SystemInfo.isLinux || SystemInfo.isMac) {
            if (StringUtil.isEmptyOrSpaces(myPrivateKeyFileField.getText())) {
                myPrivateKeyFileField.setText(getSshDirectory());
            }
        }
        // The browse button opens the chooser and writes the whole chosen path into the text
        // field.
        myPrivateKeyFileField.addActionListener(
            new ComponentWithBrowseButton.BrowseFolderActionListener(
                "Choose Private Key File",
                "", myPrivateKeyFileField, null, descriptor,
                TextComponentAccessor.TEXT_FIELD_WHOLE_TEXT
            )
        );
        // Final sync so the initial visibility and enabled state match the checkbox and the
        // selected auth type.
        updateAllPanel();
    }

    @Nullable
    @Override
    protected ValidationInfo doValidate() {
        // Fields are checked only while the tunnel is enabled, in the order host, user, port, and
        // the first failure is returned with its field. StringUtil.parseInt falls back to -1, so
        // non-numeric text such as "ssh" is rejected, and so is the literal text "-1".
        if (myUseSshCheckBox.isSelected()) {
            for (JTextField field : new JTextField[]{myProxyHostField, myUserField}) {
                if (StringUtil.isEmptyOrSpaces(field.getText())) {
                    return new ValidationInfo("Field cannot be empty", field);
                }
            }
            for (JTextField field : new JTextField[]{myProxyPortField}) {
                if (StringUtil.parseInt(field.getText(), -1) == -1) {
                    return new ValidationInfo("Port number is invalid", field);
                }
            }
        }

        return super.doValidate();
    }

    @NotNull
    private static String getSshDirectory() {
        // Yields the home path with "/.ssh/" appended, for example "/home/u" gives
        // "/home/u/.ssh/", or an empty string when no home is known. getSshConfiguration compares
        // against this exact string.
        String userHome = SystemProperties.getUserHome();
        if (userHome != null) {
            String sshDirectory = userHome + "/.ssh/";
            if (sshDirectory != null) {
                return sshDirectory;
            }
        }

        return "";
    }

    private void updateNeedsPassphrase() {
        // The passphrase stays enabled unless the path names a readable regular file that JSch
        // loads as an unencrypted key. An empty path, a directory, an unreadable file, a load
        // failure (JSchException) or a null key pair all leave needsPassphrase true. This method
        // only changes the enabled state; visibility is handled by updateOnAuthTypeChange.
        if (StringUtil.isNotEmpty(myPrivateKeyFileField.getText())) {
            boolean needsPassphrase = true;
            File file = new File(myPrivateKeyFileField.getText());
            if (file.isFile() && file.canRead()) {
                try {
                    KeyPair keyPair = KeyPair.load(new JSch(), file.getAbsolutePath());
                    needsPassphrase = keyPair == null || keyPair.isEncrypted();
                }
                catch (JSchException ignore) {
                }
            }

            if (needsPassphrase) {
                if (!myPassphraseField.isEnabled()) {
                    myPassphraseField.setEnabled(true);
                }
            }
            else {
                myPassphraseField.setEnabled(false);
            }
        }
        else {
            myPassphraseField.setEnabled(true);
        }
    }

    private void updateOnAuthTypeChange() {
        // Password mode shows the password row and hides the key-file and passphrase rows;
        // key-pair mode does the reverse.
        if (myAuthTypeCombo.getSelectedItem() == AUTH_PASSWORD) {
            myPasswordLabel.setVisible(true);
            myPasswordField.setVisible(true);
            myPrivateKeyFileLabel.setVisible(false);
            // The key-file label is hidden but still measured, and its preferred width becomes the
            // password label's minimum width. This keeps the label column from narrowing, so the
            // fields stay aligned when switching modes.
            int width = myPrivateKeyFileLabel.getPreferredSize().width;
            myPasswordLabel.setMinimumSize(new Dimension(width, myPasswordLabel.getMinimumSize().height));
            myPrivateKeyFileField.setVisible(false);
            myPassphraseLabel.setVisible(false);
            myPassphraseField.setVisible(false);
        }
        else {
            myPasswordLabel.setVisible(false);
            myPasswordField.setVisible(false);
            myPrivateKeyFileLabel.setVisible(true);
            myPrivateKeyFileField.setVisible(true);
            myPassphraseLabel.setVisible(true);
            myPassphraseField.setVisible(true);
            // The passphrase is re-enabled before packing so the grown window accounts for it.
            // updateNeedsPassphrase below may disable it again for an unencrypted key.
            myPassphraseField.setEnabled(true);
            // Resizes the dialog to fit the extra rows shown in key-pair mode.
            pack();
        }
        updateNeedsPassphrase();
    }

    private void updateAllPanel() {
        updateOnAuthTypeChange();
        updateNeedsPassphrase();
        // Runs last, so when the checkbox is clear every control in the settings panel ends up
        // disabled, whatever the earlier steps set.
        UIUtil.setEnabled(mySettingContainerPanel, myUseSshCheckBox.isSelected(), true);
    }

    @Nullable
    @Override
    protected JComponent createCenterPanel() {
        // Returns the root panel built by $$$setupUI$$$, which is why that call must precede
        // init().
        return myPanel;
    }

    @NotNull
    public DataSourceSshTunnelConfiguration getSshConfiguration() {
        // Builds a new configuration on each call. Host and user are trimmed but the port text is
        // not. The password and passphrase are encoded with PasswordUtil, matching the decoding in
        // setupFromSshConfiguration. A key path equal to the default prefill is saved as empty:
        // "/home/u/.ssh/" becomes "", while "/home/u/.ssh/id_rsa" is kept. The last two flags are
        // whether the tunnel is enabled and whether Password is the selected auth type.
        return new DataSourceSshTunnelConfiguration(
            myProxyHostField.getText().trim(),
            myProxyPortField.getText(),
            myUserField.getText().trim(),
            PasswordUtil.encodePassword(new String(myPasswordField.getPassword())),
            myPrivateKeyFileField.getText().equals(getSshDirectory()) ? "" : myPrivateKeyFileField.getText(),
            PasswordUtil.encodePassword(new String(myPassphraseField.getPassword())),
            myUseSshCheckBox.isSelected(),
            myAuthTypeCombo.getSelectedItem().equals(AUTH_PASSWORD)
        );
    }

    private void setupFromSshConfiguration(@Nullable DataSourceSshTunnelConfiguration configuration) {
        // With no configuration, the designer defaults remain, such as port "22" and the checkbox
        // cleared.
        if (configuration == null) {
            return;
        }

        myProxyHostField.setText(configuration.getProxyHost());
        myProxyPortField.setText(configuration.getProxyPort());
        myUserField.setText(configuration.getUser());
        // The stored password and passphrase are encoded and are decoded here before being shown.
        myPasswordField.setText(PasswordUtil.decodePassword(configuration.getPassword()));
        myPrivateKeyFileField.setText(configuration.getPrivateKeyPath());
        myPassphraseField.setText(PasswordUtil.decodePassword(configuration.getPassphrase()));
        myUseSshCheckBox.setSelected(configuration.isEnabled());
        myAuthTypeCombo.setSelectedItem(configuration.isUsePassword() ? AUTH_PASSWORD : AUTH_KEYPAIR);
    }

    @Nullable
    @Override
    protected String getHelpId() {
        // Help topic id used by the dialog's Help button.
        return "Configure_SSH_Tunnel_dialog";
    }

    /**
     * Method generated by IntelliJ IDEA GUI Designer
     *
     * @noinspection ALL
     */
    private void $$$setupUI$$$() {
        // Root grid of four rows: info label in row 0, the use-SSH checkbox in row 1, the settings
        // panel in row 2, and a spacer in row 3.
        myPanel = new JPanel();
        myPanel.setLayout(new GridLayoutManager(4, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
        mySettingContainerPanel = new JPanel();
        // Settings grid of six rows by three columns. Row 0 holds host plus a port subpanel, then
        // user, auth type, password, key file and passphrase. The password and key-file rows each
        // have their own row and are shown or hidden rather than swapped.
        mySettingContainerPanel.setLayout(new GridLayoutManager(6, 3, new Insets(0, 0, 0, 0), -1, -1, false, false));
        myPanel.add(mySettingContainerPanel, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH,
            GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
            GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
        final JBLabel label1 = new JBLabel();
        label1.setText("Proxy host:");
        mySettingContainerPanel.add(label1, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE,
            GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        final JTextField _myProxyHostField = new JTextField();
        myProxyHostField = _myProxyHostField;
        mySettingContainerPanel.add(_myProxyHostField, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_WEST,
            GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW | GridConstraints.SIZEPOLICY_CAN_GROW,
            GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(150, -1), null));
        // Nested panel so the port label and field share the third column of the host row.
        final Container _panel1 = new JPanel();
        _panel1.setLayout(new GridLayoutManager(1, 2, new Insets(0, 0, 0, 0), -1, -1, false, false));
        mySettingContainerPanel.add(_panel1, new GridConstraints(0, 2, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH,
            GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
            GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
        final JBLabel label2 = new JBLabel();
        label2.setText("Port:");
        _panel1.add(label2, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE,
            GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        final JTextField _myProxyPortField = new JTextField();
        myProxyPortField = _myProxyPortField;
        // Default SSH port, kept when no configuration is supplied; the field is sized to four
        // columns.
        _myProxyPortField.setText("22");
        _myProxyPortField.setColumns(4);
        _panel1.add(_myProxyPortField, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL,
            GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        final JBLabel label3 = new JBLabel();
        label3.setText("Proxy user:");
        mySettingContainerPanel.add(label3, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE,
            GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        final JTextField _myUserField = new JTextField();
        myUserField = _myUserField;
        mySettingContainerPanel.add(_myUserField, new GridConstraints(1, 1, 1, 2, GridConstraints.ANCHOR_WEST,
            GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW | GridConstraints.SIZEPOLICY_CAN_GROW,
            GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(150, -1), null));
        final JBLabel label4 = new JBLabel();
        myPasswordLabel = label4;
        label4.setText("Proxy password:");
        mySettingContainerPanel.add(label4, new GridConstraints(3, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE,
            GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        final JPasswordField _myPasswordField = new JPasswordField();
        myPasswordField = _myPasswordField;
        mySettingContainerPanel.add(_myPasswordField, new GridConstraints(3, 1, 1, 2, GridConstraints.ANCHOR_WEST,
            GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW | GridConstraints.SIZEPOLICY_CAN_GROW,
            GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(150, -1), null));
        final JPasswordField _myPassphraseField = new JPasswordField();
        myPassphraseField = _myPassphraseField;
        mySettingContainerPanel.add(_myPassphraseField, new GridConstraints(5, 1, 1, 2, GridConstraints.ANCHOR_WEST,
            GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW | GridConstraints.SIZEPOLICY_CAN_GROW,
            GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(150, -1), null));
        final JBLabel label5 = new JBLabel();
        myPassphraseLabel = label5;
        label5.setText("Passphrase:");
        mySettingContainerPanel.add(label5, new GridConstraints(5, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE,
            GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        // The key-file row spans columns 1 and 2 so the browse button fits beside the text field.
        final TextFieldWithBrowseButton _myPrivateKeyFileField = new TextFieldWithBrowseButton();
        myPrivateKeyFileField = _myPrivateKeyFileField;
        mySettingContainerPanel
            .add(_myPrivateKeyFileField, new GridConstraints(4, 1, 1, 2, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL,
                GridConstraints.SIZEPOLICY_WANT_GROW | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null,
                null, null));
        final JLabel label6 = new JLabel();
        myPrivateKeyFileLabel = label6;
        label6.setText("Private key file:");
        mySettingContainerPanel.add(label6, new GridConstraints(4, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE,
            GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        final ComboBox _myAuthTypeCombo = new ComboBox();
        myAuthTypeCombo = _myAuthTypeCombo;
        // Uses a Swing popup for the auth-type combo.
        _myAuthTypeCombo.setSwingPopup(true);
        mySettingContainerPanel.add(_myAuthTypeCombo, new GridConstraints(2, 1, 1, 1, GridConstraints.ANCHOR_CENTER,
            GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW | GridConstraints.SIZEPOLICY_CAN_GROW,
            GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        final JBLabel label7 = new JBLabel();
        label7.setText("Auth type:");
        mySettingContainerPanel.add(label7, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE,
            GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        final JCheckBox _myUseSshCheckBox = new JCheckBox();
        myUseSshCheckBox = _myUseSshCheckBox;
        _myUseSshCheckBox.setText("Use SSH tunnel");
        myPanel.add(_myUseSshCheckBox, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE,
            GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        // The spacer takes up extra vertical space when the dialog is resized, keeping the rows
        // above it at the top.
        myPanel.add(new Spacer(), new GridConstraints(3, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_VERTICAL,
            GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_WANT_GROW | GridConstraints.SIZEPOLICY_CAN_GROW,
            null, null, null));
        final JBLabel _myInfoLabel = new JBLabel();
        myInfoLabel = _myInfoLabel;
        myPanel.add(_myInfoLabel, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_NONE,
            GridConstraints.SIZEPOLICY_WANT_GROW | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        // These links give the labels' mnemonics and accessibility their target components.
        label1.setLabelFor(_myProxyHostField);
        label3.setLabelFor(_myUserField);
        label4.setLabelFor(_myPasswordField);
        label5.setLabelFor(_myPassphraseField);
        label7.setLabelFor(_myAuthTypeCombo);
    }

    /**
     * @noinspection ALL
     */
    public JComponent $$$getRootComponent$$$() {
        // Same root panel that createCenterPanel returns.
        return myPanel;
    }
}
