package com.intellij.persistence.database.view.ui;

import com.intellij.javaee.dataSource.DataSourceManager;
import com.intellij.javaee.dataSource.DatabaseDriver;
import com.intellij.javaee.dataSource.DatabaseDriverManager;
import com.intellij.javaee.module.view.dataSource.LocalDataSource;
import com.intellij.lang.Language;
import com.intellij.openapi.fileChooser.FileChooser;
import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.openapi.ui.Messages;
import com.intellij.openapi.ui.TextFieldWithBrowseButton;
import com.intellij.openapi.ui.popup.ListPopupStep;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.persistence.database.actions.ManageDataSourcesAction;
import com.intellij.persistence.database.psi.DbDataSourceElement;
import com.intellij.ui.ComboBoxFieldPanel;
import com.intellij.ui.FieldPanel;
import com.intellij.ui.popup.AbstractPopup;
import com.intellij.ui.popup.list.ListPopupImpl;
import host.HostFixture;
import host.ProjectImpl;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import javax.swing.*;
import javax.swing.text.JTextComponent;
import javax.swing.tree.DefaultMutableTreeNode;
import java.awt.*;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.concurrent.locks.LockSupport;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The Data Sources and Drivers dialog, with its driver editor, opened by its action and
 * worked as a user works it. The steps run off the event thread (the dialog hook hands the dialog to
 * them), each click on it, so that they can wait for background work.
 */
class DataSourcesEditDialogTest {
  private ProjectImpl project;
  private final List<String> messages = new ArrayList<>();

  @BeforeEach
  void open() {
    project = HostFixture.openProject();
    Messages.setTestDialog(message -> {
      messages.add(message);
      return Messages.OK;
    });
    FileChooser.setTestHook(descriptor -> new File[]{HostFixture.h2Jar()});
    AbstractPopup.setTestHook(null);
  }

  @AfterEach
  void close() {
    DialogWrapper.setTestHook(null);
    AbstractPopup.setTestHook(null);
    FileChooser.setTestHook(null);
    Messages.setTestDialog(null);
    HostFixture.close(project);
  }

  @Test
  void newDataSourceTestedAppliedAndDuplicated() {
    inDialog(DataSourcesEditDialog.class, dialog -> {
      JComponent root = dialog.getContentPanel();
      add(root, "H2 / Embedded");
      edt(() -> field(root, "The following URL will be used to connect, edit to override:").setText("jdbc:h2:" + project.getBasePath() + "/shop"));
      edt(() -> field(root, "Name:").setText("shop"));
      edt(() -> field(root, "User:").setText("sa"));
      edt(() -> field(root, "Password:").setText("pw"));
      edt(() -> buttons(root, "Add").get(1).doClick());
      edt(() -> button(root, "Test Connection").doClick());
      assertTrue(messages.get(0).startsWith("Connection successful"), messages.get(0));
      edt(() -> button(root, "Apply").doClick());
      assertNotNull(DataSourceManager.getInstance(project).getDataSourceByName("shop"));

      edt(() -> select(root, "shop"));
      edt(() -> find(root, AbstractButton.class, b -> String.valueOf(b.getToolTipText()).startsWith("Duplicate")).get(0).doClick());
      assertEquals("shop (2)", text(root, "Name:"));
      edt(() -> field(root, "Name:").setText("shop copy"));
      // the original is removed: OK takes it out of the manager
      edt(() -> select(root, "shop"));
      edt(() -> button(root, "Remove").doClick());
      edt(dialog::clickDefaultButton);
    });
    DataSourceManager manager = DataSourceManager.getInstance(project);
    assertEquals(List.of("shop copy"), manager.getDataSources().stream().map(ds -> ds.getName()).toList());
    LocalDataSource copy = (LocalDataSource)manager.getDataSourceByName("shop copy");
    assertEquals("jdbc:h2:" + project.getBasePath() + "/shop", copy.getUrl());
    assertEquals(List.of("sa", "pw"), List.of(copy.getUsername(), copy.getPassword()));
    assertTrue(copy.getClasspathElements().stream().anyMatch(e -> e.getClassesRootUrls().contains(VfsUtilCore.pathToUrl(HostFixture.h2Jar().getPath()))));
  }

  @Test
  void driverClassesAreFoundInTheJarOfANewDriver() {
    inDialog(DataSourcesEditDialog.class, dialog -> {
      JComponent root = dialog.getContentPanel();
      add(root, "Database Driver");
      assertEquals("java.sql.Driver", text(root, "Class name:"));
      edt(() -> buttons(root, "Add").get(1).doClick());
      JComboBox<?> classes = find(root, ComboBoxFieldPanel.class, f -> !find(f, JLabel.class, l -> "Class name:".equals(l.getText())).isEmpty()).get(0).getComboBox();
      // the class found in the jar replaces the new driver's placeholder class
      waitFor(() -> classes.getItemCount() == 1 && "org.h2.Driver".equals(classes.getItemAt(0)));
      assertEquals("org.h2.Driver", text(root, "Class name:"));
      edt(() -> field(root, "Name:").setText("My H2"));
      edt(dialog::clickDefaultButton);
    });
    DatabaseDriver driver = DatabaseDriverManager.getInstance().getAllDrivers().stream().filter(d -> d.getName().equals("My H2")).findFirst().orElseThrow();
    DatabaseDriverManager.getInstance().removeDriver(driver);
    assertEquals("org.h2.Driver", driver.getDriverClass());
  }

  @Test
  void emptyUrlAndTakenNameAreRefused() {
    inDialog(DataSourcesEditDialog.class, dialog -> {
      JComponent root = dialog.getContentPanel();
      add(root, "H2 / In-memory");
      edt(() -> field(root, "Name:").setText("taken"));
      edt(() -> button(root, "Apply").doClick());
      add(root, "H2 / In-memory");
      edt(() -> field(root, "The following URL will be used to connect, edit to override:").setText(""));
      edt(() -> button(root, "Test Connection").doClick());
      assertEquals(List.of("Specify the database URL"), messages);

      edt(() -> field(root, "Name:").setText("taken"));
      DataSourceSettingsEditor.ValidationComponent warning = find(root, DataSourceSettingsEditor.ValidationComponent.class, p -> true).get(0);
      String text = find(warning, JEditorPane.class, p -> true).get(0).getText();
      assertTrue(warning.isVisible() && text.contains("already exists") && text.contains("taken"), text);
      edt(() -> field(root, "Name:").setText("free"));
      // what stays is the warning that the driver's files are missing
      String left = find(warning, JEditorPane.class, p -> true).get(0).getText();
      assertTrue(warning.isVisible() && left.contains("Download") && !left.contains("already exists"), left);
    });
  }

  @Test
  void sshDialogChecksItsFieldsAndTellsWhetherTheKeyNeedsAPassphrase() throws Exception {
    // made with ssh-keygen -t ed25519 (its default OpenSSH format), without and with the passphrase "secret"
    File plain = key("b3BlbnNzaC1rZXktdjEAAAAABG5vbmUAAAAEbm9uZQAAAAAAAAABAAAAMwAAAAtzc2gtZWQyNTUxOQAAACDyWAklGUS3Pw/F4qAe7aaw18IlkmUGu0BYl+imTZacqwAAAIigHMaPoBzG" +
                     "jwAAAAtzc2gtZWQyNTUxOQAAACDyWAklGUS3Pw/F4qAe7aaw18IlkmUGu0BYl+imTZacqwAAAEDG3OBpv3khc1bEkkeL+UNxVYHWZcSTqVPX2DCoQ+cSlvJYCSUZRLc/D8XioB7tprDX" +
                     "wiWSZQa7QFiX6KZNlpyrAAAAAAECAwQF");
    File locked = key("b3BlbnNzaC1rZXktdjEAAAAACmFlczI1Ni1jdHIAAAAGYmNyeXB0AAAAGAAAABDm/78cixJgBw+rNfridxo0AAAAEAAAAAEAAAAzAAAAC3NzaC1lZDI1NTE5AAAAIAWUs5O1Fo00dCgW" +
                      "XYxhOhmnHVkHuUahP4n1sfOdnM3kAAAAkMPoI8r1/W3dN6uKJgd0sFugKhbeNtznlTQRJGt7fF+L0c1weLLFMlk86rsLdgkbQ/nDFb6ZsNSrB3SgcDSxe8zuCGWbLSWRnj/wubm6Uj/A" +
                      "79A5KoNAbVErGifHvsJShCRGxUFB9c7MQ3tn2ALiDEvIed8uW/FgrUWsHmGzipJqisgEO1oXco7NdzUyvT2lCA==");
    List<String> errors = new ArrayList<>();
    List<Boolean> passphraseAsked = new ArrayList<>();
    inDialog(DataSourcesEditDialog.class, dialog -> {
      JComponent root = dialog.getContentPanel();
      add(root, "H2 / Server");
      inDialog(DialogWrapper.class, ssh -> {
        JComponent panel = ssh.getContentPanel();
        List<JTextField> fields = find(panel, JTextField.class, f -> !(f instanceof JPasswordField) && SwingUtilities.getAncestorOfClass(TextFieldWithBrowseButton.class, f) == null);
        edt(() -> find(panel, JCheckBox.class, c -> true).get(0).doClick());
        edt(ssh::clickDefaultButton);
        errors.add(ssh.getErrorText());
        edt(() -> fields.get(0).setText("gate.example"));
        edt(() -> fields.get(1).setText("ssh"));
        edt(() -> fields.get(2).setText("tunnel"));
        edt(ssh::clickDefaultButton);
        errors.add(ssh.getErrorText());
        edt(() -> fields.get(1).setText("22"));
        edt(() -> find(panel, JComboBox.class, c -> true).get(0).setSelectedIndex(1));
        TextFieldWithBrowseButton keyFile = find(panel, TextFieldWithBrowseButton.class, f -> true).get(0);
        JPasswordField passphrase = find(panel, JPasswordField.class, p -> p.getParent() == keyFile.getParent() && p.isVisible()).get(0);
        for (File file : new File[]{plain, locked}) {
          FileChooser.setTestHook(descriptor -> new File[]{file});
          edt(() -> find(keyFile, AbstractButton.class, b -> true).get(0).doClick());
          passphraseAsked.add(passphrase.isEnabled());
        }
        edt(ssh::clickDefaultButton);
        assertTrue(ssh.isOK(), ssh.getErrorText());
      });
      edt(() -> button(root, "Configure SSH").doClick());
      edt(() -> field(root, "Name:").setText("tunnelled"));
      edt(() -> button(root, "Auto sync").setSelected(false));
      edt(dialog::clickDefaultButton);
    });
    assertEquals(List.of("Field cannot be empty", "Port number is invalid"), errors);
    assertEquals(List.of(false, true), passphraseAsked);
    LocalDataSource ds = (LocalDataSource)DataSourceManager.getInstance(project).getDataSourceByName("tunnelled");
    assertEquals("gate.example", ds.getSshConfiguration().getProxyHost());
    assertEquals(locked.getPath(), ds.getSshConfiguration().getPrivateKeyPath());
  }

  @Test
  void sslAndConsoleOptionsAreSaved() {
    inDialog(DataSourcesEditDialog.class, dialog -> {
      JComponent root = dialog.getContentPanel();
      add(root, "MySQL");
      inDialog(DialogWrapper.class, ssl -> {
        edt(() -> button(ssl.getContentPanel(), "Use SSL").doClick());
        edt(() -> find(ssl.getContentPanel(), TextFieldWithBrowseButton.class, f -> true).get(0).setText("/certs/ca.pem"));
        edt(ssl::clickDefaultButton);
      });
      edt(() -> button(root, "Configure SSL").doClick());
      edt(() -> field(root, "Name:").setText("secure"));
      edt(() -> button(root, "Auto sync").setSelected(false));
      edt(() -> button(root, "Apply").doClick());
      // a change of the console's dialect alone is a change of the saved data source
      JComboBox<?> dialects = find(root, ComboBoxFieldPanel.class, f -> !find(f, JLabel.class, l -> "Default SQL Dialect:".equals(l.getText())).isEmpty()).get(0).getComboBox();
      edt(() -> dialects.setSelectedItem(Language.findLanguageByID("H2")));
      edt(dialog::clickDefaultButton);
    });
    LocalDataSource ds = (LocalDataSource)DataSourceManager.getInstance(project).getDataSourceByName("secure");
    assertEquals(List.of(true, "/certs/ca.pem", "H2"), List.of(ds.isUseSsl(), ds.getSslCaCertFilePath(), ds.getDefaultDialect()));
  }

  private static File key(String body) throws Exception {
    File file = Files.createTempFile("id_ed25519", "").toFile();
    Files.writeString(file.toPath(), "-----BEGIN OPENSSH PRIVATE KEY-----\n" + body.replaceAll("(.{70})", "$1\n") + "\n-----END OPENSSH PRIVATE KEY-----\n");
    return file;
  }

  // ---- the user's hands ----

  /** Steps for the next dialog of the class: the Data Sources and Drivers dialog opens from its action. */
  private <T extends DialogWrapper> void inDialog(Class<T> dialogClass, Consumer<T> steps) {
    Consumer<DialogWrapper> previous = DialogWrapper.getTestHook();
    DialogWrapper.setTestHook(dialog -> {
      DialogWrapper.setTestHook(previous);
      steps.accept(dialogClass.cast(dialog));
    });
    if (dialogClass == DataSourcesEditDialog.class) ManageDataSourcesAction.openDataSourceSettings(project, null);
  }

  /** Presses Add and chooses the entry in the popup. */
  private static void add(JComponent root, String entry) {
    AbstractPopup.setTestHook(popup -> {
      ListPopupStep<Object> step = ((ListPopupImpl)popup).getListStep();
      ((ListPopupImpl)popup).setSelectedValue(step.getValues().stream().filter(v -> entry.equals(step.getTextFor(v))).findFirst().orElseThrow());
      ((ListPopupImpl)popup).handleSelect(true);
    });
    edt(() -> button(root, "Add").doClick());
    edt(() -> {
    });
  }

  private static void select(JComponent root, String dataSource) {
    JTree tree = find(root, JTree.class, t -> true).get(0);
    for (int row = 0; row < tree.getRowCount(); row++) {
      Object node = ((DefaultMutableTreeNode)tree.getPathForRow(row).getLastPathComponent()).getUserObject();
      if (node instanceof DbDataSourceElement && dataSource.equals(((DbDataSourceElement)node).getName())) tree.setSelectionRow(row);
    }
  }

  private static void edt(Runnable runnable) {
    if (SwingUtilities.isEventDispatchThread()) {
      runnable.run();
      return;
    }
    try {
      SwingUtilities.invokeAndWait(runnable);
    }
    catch (Exception e) {
      throw new IllegalStateException(e.getCause());
    }
  }

  private static void waitFor(BooleanSupplier condition) {
    boolean[] met = new boolean[1];
    for (int i = 0; i < 200 && !met[0]; i++) {
      edt(() -> met[0] = condition.getAsBoolean());
      if (!met[0]) LockSupport.parkNanos(50_000_000L);
    }
    assertTrue(met[0], "timed out");
  }

  private static <T extends Component> List<T> find(Component root, Class<T> type, Predicate<T> filter) {
    List<T> found = new ArrayList<>();
    if (type.isInstance(root) && filter.test(type.cast(root))) found.add(type.cast(root));
    if (root instanceof Container) for (Component child : ((Container)root).getComponents()) found.addAll(find(child, type, filter));
    return found;
  }

  private static List<AbstractButton> buttons(JComponent root, String text) {
    return find(root, AbstractButton.class, b -> text.equals(b.getText()));
  }

  private static AbstractButton button(JComponent root, String text) {
    return buttons(root, text).get(0);
  }

  private static JTextComponent field(JComponent root, String label) {
    Component panel = find(root, JComponent.class, p -> (p instanceof FieldPanel || p instanceof ComboBoxFieldPanel) &&
                                                         !find(p, JLabel.class, l -> label.equals(l.getText())).isEmpty()).get(0);
    return panel instanceof ComboBoxFieldPanel ? (JTextComponent)((ComboBoxFieldPanel)panel).getComboBox().getEditor().getEditorComponent()
                                               : ((FieldPanel)panel).getTextField();
  }

  private static String text(JComponent root, String label) {
    String[] text = new String[1];
    edt(() -> text[0] = field(root, label).getText());
    return text[0];
  }
}
