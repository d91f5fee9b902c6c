// Stands in for the host platform: the stand-in's own machinery, no plug-in API.
package host;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.options.Configurable;
import com.intellij.openapi.options.ConfigurationException;
import com.intellij.openapi.options.SearchableConfigurable;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;

import javax.swing.*;
import java.awt.*;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The settings dialog: the application's and the project's settings pages in a list, the chosen one
 * beside it. A page's UI is created when first shown and reset then; OK and Apply apply the modified
 * pages, OK and Cancel dispose their UI.
 */
public class SettingsDialog extends JDialog {
  private static final Logger LOG = Logger.getInstance(SettingsDialog.class);
  public static final ExtensionPointName<ConfigurableEP> APPLICATION_CONFIGURABLE = ExtensionPointName.create("com.intellij.applicationConfigurable");
  public static final ExtensionPointName<ConfigurableEP> PROJECT_CONFIGURABLE = ExtensionPointName.create("com.intellij.projectConfigurable");

  private final List<Configurable> myConfigurables;
  private final Map<Configurable, JComponent> myComponents = new LinkedHashMap<>();
  private final JPanel myPage = new JPanel(new BorderLayout());

  private SettingsDialog(Window owner, List<Configurable> configurables, int selected) {
    super(owner, "Settings", ModalityType.APPLICATION_MODAL);
    myConfigurables = configurables;
    DefaultListModel<String> names = new DefaultListModel<>();
    // The pages form one flat list in collection order, whereas the platform groups settings pages
    // into a tree by their parent and group.
    for (Configurable c : configurables) names.addElement(c.getDisplayName());
    JList<String> list = new JList<>(names);
    list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    list.addListSelectionListener(e -> { if (!e.getValueIsAdjusting()) showPage(list.getSelectedIndex()); });
    JButton ok = new JButton("OK");
    JButton cancel = new JButton("Cancel");
    JButton apply = new JButton("Apply");
    ok.addActionListener(e -> { if (applyAll()) close(); });
    cancel.addActionListener(e -> close());
    apply.addActionListener(e -> applyAll());
    JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
    buttons.add(ok);
    buttons.add(cancel);
    buttons.add(apply);
    JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, new JScrollPane(list), myPage);
    split.setDividerLocation(200);
    getContentPane().add(split, BorderLayout.CENTER);
    getContentPane().add(buttons, BorderLayout.SOUTH);
    getRootPane().setDefaultButton(ok);
    setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
    addWindowListener(new java.awt.event.WindowAdapter() {
      @Override
      public void windowClosing(java.awt.event.WindowEvent e) {
        close();
      }
    });
    setSize(900, 600);
    setLocationRelativeTo(owner);
    if (!configurables.isEmpty()) list.setSelectedIndex(Math.max(selected, 0));
  }

  /**
   * The settings pages of the application and of the project (the default project's when none is
   * given): the applicationConfigurable and projectConfigurable extensions, and the components that
   * are settings pages themselves.
   */
  public static List<Configurable> collectConfigurables(Project project) {
    List<Configurable> result = new ArrayList<>();
    ComponentManagerImpl application = (ComponentManagerImpl)ApplicationManager.getApplication();
    for (Object component : application.getComponents()) if (component instanceof Configurable) result.add((Configurable)component);
    for (ConfigurableEP ep : APPLICATION_CONFIGURABLE.getExtensions()) add(result, ep);
    Project p = project != null ? project : ProjectManager.getInstance().getDefaultProject();
    for (Object component : ((ComponentManagerImpl)p).getComponents()) if (component instanceof Configurable) result.add((Configurable)component);
    for (ConfigurableEP ep : PROJECT_CONFIGURABLE.getExtensions(p)) add(result, ep);
    return result;
  }

  private static void add(List<Configurable> result, ConfigurableEP ep) {
    try {
      Configurable c = ep.createConfigurable();
      if (c != null) result.add(c);
    }
    catch (RuntimeException e) {
      LOG.error("cannot create the settings page " + ep.id, e);
    }
  }

  public static String getId(Configurable c) {
    return c instanceof SearchableConfigurable ? ((SearchableConfigurable)c).getId() : c.getClass().getName();
  }

  public static void show(Project project, String idToSelect) {
    List<Configurable> configurables = collectConfigurables(project);
    int selected = 0;
    for (int i = 0; i < configurables.size(); i++) {
      if (getId(configurables.get(i)).equals(idToSelect)) selected = i;
    }
    Window owner = KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow();
    new SettingsDialog(owner, configurables, selected).setVisible(true);
  }

  private void showPage(int index) {
    myPage.removeAll();
    if (index >= 0) {
      Configurable c = myConfigurables.get(index);
      JComponent component = myComponents.get(c);
      if (component == null) {
        component = c.createComponent();
        c.reset();
        myComponents.put(c, component);
      }
      myPage.add(new JLabel(c.getDisplayName()), BorderLayout.NORTH);
      if (component != null) myPage.add(component, BorderLayout.CENTER);
    }
    myPage.revalidate();
    myPage.repaint();
  }

  private boolean applyAll() {
    for (Configurable c : myComponents.keySet()) {
      try {
        if (c.isModified()) c.apply();
      }
      catch (ConfigurationException e) {
        JOptionPane.showMessageDialog(this, e.getMessage(), c.getDisplayName(), JOptionPane.ERROR_MESSAGE);
        return false;
      }
    }
    return true;
  }

  private void close() {
    for (Configurable c : myComponents.keySet()) c.disposeUIResources();
    myComponents.clear();
    dispose();
  }
}
