// Stands in for the host platform: the stand-in's own machinery, no plug-in API.
package host;

import com.intellij.ide.DataManager;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.actionSystem.*;
import com.intellij.openapi.actionSystem.ex.AnActionListener;
import com.intellij.openapi.actionSystem.impl.ActionToolbarImpl;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.util.Disposer;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import javax.swing.*;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.text.JTextComponent;
import java.awt.*;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.lang.reflect.Field;
import java.util.List;
import java.util.*;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Supplier;

/**
 * The action manager: the actions and groups of every descriptor's actions element (action, group,
 * reference, separator, add-to-group, keyboard-shortcut), by id; toolbars, popup menus and menus made
 * from groups; running an action (update first, then actionPerformed when enabled); and the
 * descriptors' keyboard shortcuts, dispatched to the enabled action that the promoters put first.
 */
public class ActionManagerImpl extends ActionManager {
  private static final Logger LOG = Logger.getInstance(ActionManagerImpl.class);
  private static final ExtensionPointName<ActionPromoter> PROMOTER_EP = ExtensionPointName.create("com.intellij.actionPromoter");

  private final Map<String, AnAction> myId2Action = new LinkedHashMap<>();
  private final Map<AnAction, String> myAction2Id = new IdentityHashMap<>();
  private final Map<Element, AnAction> myElement2Action = new IdentityHashMap<>();
  /** Ids of the actions and groups that a descriptor's add-to-group put into another group. */
  private final Set<String> myAddedToGroup = new HashSet<>();
  /** Ids in the order the descriptors declared them (the plug-ins' own, not the host's). */
  private final List<String> myPluginIds = new ArrayList<>();
  /** The plug-ins' actions and groups declared directly in an actions element (not inside a group). */
  private final List<String> myPluginTopLevelIds = new ArrayList<>();
  private final List<AnActionListener> myListeners = new CopyOnWriteArrayList<>();

  private boolean myLoaded;
  private boolean myLoading;

  public ActionManagerImpl() {
    if (!GraphicsEnvironment.isHeadless()) {
      // Outside text fields the descriptors' shortcuts come first; in a text field the field's own keys do.
      KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(e -> !(e.getComponent() instanceof JTextComponent) && dispatchShortcut(e));
      KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventPostProcessor(e -> e.getComponent() instanceof JTextComponent && dispatchShortcut(e));
    }
  }

  private static boolean isHostDescriptor(Element actions) {
    Node root = actions.getParentNode();
    return root instanceof Element && "host".equals(((Element)root).getAttribute("id"));
  }

  // ---- reading the descriptors ----

  /**
   * Reads the descriptors' actions at the first use of the registry, once this manager exists: so an
   * action whose constructor asks the manager for another action finds it (if declared before).
   */
  private synchronized void ensureLoaded() {
    if (myLoaded || myLoading) return;
    myLoading = true;
    try {
      // Every declared action class is instantiated in this one pass on the first registry call,
      // whereas the platform registers lightweight stubs and loads an action's class only when the
      // action is first needed.
      List<Element> all = PluginDescriptor.getInstance().actions;
      for (Element actions : all) createAll(actions, isHostDescriptor(actions));
      for (Element actions : all) fillGroups(actions);
      for (Element actions : all) addToGroups(actions, null);
    }
    finally {
      myLoading = false;
      myLoaded = true;
    }
  }

  private void createAll(Element parent, boolean host) {
    for (Element e : PluginDescriptor.children(parent, null)) {
      String tag = e.getTagName();
      if (tag.equals("action") || tag.equals("group")) {
        AnAction action = create(e);
        myElement2Action.put(e, action);
        String id = e.getAttribute("id");
        if (!id.isEmpty()) {
          doRegister(id, action);
          if (!host) myPluginIds.add(id);
          if (!host && parent.getTagName().equals("actions")) myPluginTopLevelIds.add(id);
        }
        if (tag.equals("group")) createAll(e, host);
      }
    }
  }

  private AnAction create(Element e) {
    String className = e.getAttribute("class");
    AnAction action;
    if (className.isEmpty()) {
      // An action element without a class becomes an EmptyAction placeholder here, whereas the
      // platform reports such an element as an error and registers nothing for it.
      action = e.getTagName().equals("group") ? new DefaultActionGroup() : new EmptyAction();
    }
    else {
      action = (AnAction)((ComponentManagerImpl)ApplicationManager.getApplication()).instantiate(ComponentManagerImpl.loadClass(className));
    }
    Presentation p = action.getTemplatePresentation();
    String id = e.getAttribute("id");
    String text = e.hasAttribute("text") ? e.getAttribute("text") : bundleText(e, (e.getTagName().equals("group") ? "group." : "action.") + id + ".text");
    if (text != null) p.setText(text);
    String description = e.hasAttribute("description") ? e.getAttribute("description") : bundleText(e, (e.getTagName().equals("group") ? "group." : "action.") + id + ".description");
    if (description != null) p.setDescription(description);
    if (e.hasAttribute("icon")) p.setIcon(loadIcon(e.getAttribute("icon")));
    if (action instanceof ActionGroup && e.hasAttribute("popup")) ((ActionGroup)action).setPopup(Boolean.parseBoolean(e.getAttribute("popup")));
    List<Shortcut> shortcuts = new ArrayList<>();
    for (Element s : PluginDescriptor.children(e, "keyboard-shortcut")) {
      String keymap = s.getAttribute("keymap");
      // Only shortcuts with no keymap or the $default keymap are kept, and those for any other
      // keymap are dropped; mouse-shortcut, override-text and similar descriptor elements are
      // never read, though the platform honours them.
      if (!keymap.isEmpty() && !keymap.equals("$default")) continue;
      KeyboardShortcut shortcut = KeyboardShortcut.fromString(s.getAttribute("first-keystroke"), s.getAttribute("second-keystroke"));
      if (shortcut != null) shortcuts.add(shortcut);
      else LOG.warn("cannot read the shortcut " + s.getAttribute("first-keystroke") + " of " + id);
    }
    if (!shortcuts.isEmpty()) action.setShortcutSet(new CustomShortcutSet(shortcuts.toArray(new Shortcut[0])));
    return action;
  }

  /** Text from the descriptor's resource bundle, when it names one and holds the key. */
  private static String bundleText(Element e, String key) {
    for (Node n = e; n != null; n = n.getParentNode()) {
      if (!(n instanceof Element)) continue;
      String bundle = ((Element)n).getAttribute("resource-bundle");
      if (bundle.isEmpty() && n.getParentNode() instanceof org.w3c.dom.Document) {
        for (Element b : PluginDescriptor.children((Element)n, "resource-bundle")) bundle = b.getTextContent().trim();
      }
      if (bundle.isEmpty()) continue;
      try {
        return ResourceBundle.getBundle(bundle, Locale.getDefault(), ActionManagerImpl.class.getClassLoader()).getString(key);
      }
      catch (MissingResourceException ignored) {
        return null;
      }
    }
    return null;
  }

  /** An icon from a resource path, or from a static Icon field named like "AllIcons.Nodes.DataSource"; a blank one if missing. */
  public static Icon loadIcon(String path) {
    if (path.startsWith("/")) {
      java.net.URL url = ActionManagerImpl.class.getResource(path);
      return url != null ? new ImageIcon(url) : blankIcon();
    }
    String[] parts = path.split("\\.");
    for (int split = parts.length - 1; split > 0; split--) {
      String outer = String.join(".", Arrays.copyOfRange(parts, 0, split));
      for (String prefix : new String[]{"", "icons.", "com.intellij.icons."}) {
        Class<?> c = findClass(prefix + outer);
        for (int i = split; c != null && i < parts.length - 1; i++) c = findClass(c.getName() + "$" + parts[i]);
        if (c == null) continue;
        try {
          Field field = c.getField(parts[parts.length - 1]);
          Object icon = field.get(null);
          if (icon instanceof Icon) return (Icon)icon;
        }
        catch (ReflectiveOperationException ignored) {
        }
      }
    }
    return blankIcon();
  }

  private static Class<?> findClass(String name) {
    try {
      return Class.forName(name, true, ActionManagerImpl.class.getClassLoader());
    }
    catch (ClassNotFoundException | LinkageError e) {
      return null;
    }
  }

  private static Icon blankIcon() {
    return new ImageIcon(new java.awt.image.BufferedImage(16, 16, java.awt.image.BufferedImage.TYPE_INT_ARGB));
  }

  private void fillGroups(Element parent) {
    for (Element e : PluginDescriptor.children(parent, "group")) {
      AnAction group = myElement2Action.get(e);
      for (Element child : PluginDescriptor.children(e, null)) {
        AnAction action = childAction(child);
        if (action != null && group instanceof DefaultActionGroup) ((DefaultActionGroup)group).add(action, this);
      }
      fillGroups(e);
    }
  }

  private AnAction childAction(Element child) {
    switch (child.getTagName()) {
      case "action":
      case "group":
        return myElement2Action.get(child);
      case "separator":
        return child.hasAttribute("text") ? new Separator(child.getAttribute("text")) : Separator.getInstance();
      case "reference": {
        String ref = child.hasAttribute("ref") ? child.getAttribute("ref") : child.getAttribute("id");
        AnAction action = getAction(ref);
        if (action == null) LOG.warn("reference to an unknown action " + ref);
        return action;
      }
      default:
        return null;
    }
  }

  private void addToGroups(Element parent, AnAction enclosing) {
    for (Element e : PluginDescriptor.children(parent, null)) {
      String tag = e.getTagName();
      AnAction action = tag.equals("action") || tag.equals("group") ? myElement2Action.get(e) : tag.equals("reference") ? childAction(e) : null;
      if (action == null) continue;
      for (Element add : PluginDescriptor.children(e, "add-to-group")) {
        String groupId = add.getAttribute("group-id");
        AnAction group = getAction(groupId);
        // Where this stub creates an empty group and registers it under the unknown id, so that
        // later getAction calls return it, the platform reports an unknown group id as an error
        // and skips the add-to-group.
        if (group == null) {
          // A host group that the stand-in doesn't declare: it exists from its first use.
          group = new DefaultActionGroup();
          doRegister(groupId, group);
        }
        if (!(group instanceof DefaultActionGroup)) {
          LOG.warn("cannot add to " + groupId + ": not a default group");
          continue;
        }
        String anchor = add.getAttribute("anchor");
        Anchor a = anchor.isEmpty() ? Anchor.LAST : Anchor.valueOf(anchor.toUpperCase(Locale.ROOT));
        String relative = add.getAttribute("relative-to-action");
        ((DefaultActionGroup)group).add(action, new Constraints(a, relative.isEmpty() ? null : relative), this);
        String id = getId(action);
        if (id != null) myAddedToGroup.add(id);
      }
      if (tag.equals("group")) addToGroups(e, action);
    }
  }

  // ---- the registry ----

  @Override
  public synchronized AnAction getAction(String actionId) {
    ensureLoaded();
    return myId2Action.get(actionId);
  }

  @Override
  public AnAction getActionOrStub(String actionId) {
    // Unlike the platform, which can hand back an ActionStub without loading the action's class,
    // this returns the loaded action itself, the same object getAction gives.
    return getAction(actionId);
  }

  @Override
  public synchronized String getId(AnAction action) {
    ensureLoaded();
    return myAction2Id.get(action);
  }

  @Override
  public synchronized void registerAction(String actionId, AnAction action) {
    ensureLoaded();
    doRegister(actionId, action);
  }

  private synchronized void doRegister(String actionId, AnAction action) {
    if (myId2Action.containsKey(actionId)) {
      LOG.warn("action id registered twice: " + actionId);
      return;
    }
    myId2Action.put(actionId, action);
    myAction2Id.put(action, actionId);
  }

  @Override
  public synchronized void unregisterAction(String actionId) {
    ensureLoaded();
    AnAction action = myId2Action.remove(actionId);
    if (action != null) myAction2Id.remove(action);
  }

  @Override
  public synchronized List<String> getActionIds(String idPrefix) {
    ensureLoaded();
    List<String> result = new ArrayList<>();
    for (String id : myId2Action.keySet()) if (id.startsWith(idPrefix)) result.add(id);
    return result;
  }

  @Override
  public boolean isGroup(String actionId) {
    return getAction(actionId) instanceof ActionGroup;
  }

  /** The ids that the plug-ins' descriptors declared, in order. */
  public synchronized List<String> getPluginActionIds() {
    ensureLoaded();
    return new ArrayList<>(myPluginIds);
  }

  /** The plug-ins' actions and groups that no group holds: declared at the top and added to no group. */
  public synchronized List<String> getPluginUngroupedIds() {
    ensureLoaded();
    List<String> result = new ArrayList<>();
    for (String id : myPluginTopLevelIds) if (!myAddedToGroup.contains(id)) result.add(id);
    return result;
  }

  /** Whether a descriptor's add-to-group put the action with this id into some group. */
  public synchronized boolean isAddedToGroup(String actionId) {
    ensureLoaded();
    return myAddedToGroup.contains(actionId);
  }

  @Override
  public ActionToolbar createActionToolbar(String place, ActionGroup group, boolean horizontal) {
    return new ActionToolbarImpl(place, group, horizontal);
  }

  @Override
  public ActionPopupMenu createActionPopupMenu(String place, ActionGroup group) {
    return new ActionPopupMenu() {
      private JComponent myTarget;
      private final JPopupMenu myMenu = createPopupMenu(place, group, null, () -> myTarget);

      @Override
      public JPopupMenu getComponent() {
        return myMenu;
      }

      @Override
      public String getPlace() {
        return place;
      }

      @Override
      public ActionGroup getActionGroup() {
        return group;
      }

      @Override
      public void setTargetComponent(JComponent component) {
        myTarget = component;
      }
    };
  }

  @Override
  public void addAnActionListener(AnActionListener listener) {
    myListeners.add(listener);
  }

  @Override
  public void addAnActionListener(AnActionListener listener, Disposable parentDisposable) {
    myListeners.add(listener);
    Disposer.register(parentDisposable, () -> myListeners.remove(listener));
  }

  @Override
  public void removeAnActionListener(AnActionListener listener) {
    myListeners.remove(listener);
  }

  // ---- running actions ----

  public static DataContext getDataManagerContext(Component component) {
    return DataManager.getInstance().getDataContext(component);
  }

  /** The context an action sees from a component: its toolbar's (target's) context when it sits in one. */
  public static DataContext getDataContextFor(Component component) {
    ActionToolbarImpl toolbar = (ActionToolbarImpl)SwingUtilities.getAncestorOfClass(ActionToolbarImpl.class, component);
    return toolbar != null ? toolbar.getDataContext() : getDataManagerContext(component);
  }

  /** Runs update(); returns whether the action is visible. A failing update hides the action. */
  public static boolean update(AnAction action, Presentation presentation, DataContext context, String place) {
    AnActionEvent event = new AnActionEvent(null, context, place, presentation, getInstance(), 0);
    try {
      action.update(event);
    }
    catch (RuntimeException e) {
      LOG.warn("update of " + action + " failed", e);
      presentation.setEnabledAndVisible(false);
    }
    return presentation.isVisible();
  }

  public static boolean performFromComponent(AnAction action, Component component, String place, InputEvent inputEvent) {
    return performFromComponent(action, action.getTemplatePresentation().clone(), component, place, inputEvent);
  }

  public static boolean performFromComponent(AnAction action, Presentation presentation, Component component, String place, InputEvent inputEvent) {
    return perform(action, presentation, getDataContextFor(component), place, inputEvent);
  }

  /** Updates the action and, when it is enabled, tells the listeners and runs it; returns whether it ran. */
  public static boolean perform(AnAction action, Presentation presentation, DataContext context, String place, InputEvent inputEvent) {
    ActionManagerImpl manager = (ActionManagerImpl)getInstance();
    AnActionEvent event = new AnActionEvent(inputEvent, context, place, presentation, manager, inputEvent == null ? 0 : inputEvent.getModifiers());
    action.beforeActionPerformedUpdate(event);
    if (!presentation.isEnabled() || !presentation.isVisible()) return false;
    for (AnActionListener l : manager.myListeners) l.beforeActionPerformed(action, context, event);
    action.actionPerformed(event);
    for (AnActionListener l : manager.myListeners) l.afterActionPerformed(action, context, event);
    return true;
  }

  /** A keyboard shortcut that no component took: runs the first enabled action bound to it, promoted ones first. */
  private boolean dispatchShortcut(KeyEvent e) {
    if (e.getID() != KeyEvent.KEY_PRESSED || e.isConsumed()) return false;
    Component source = e.getComponent();
    Window window = source instanceof Window ? (Window)source : SwingUtilities.getWindowAncestor(source);
    // In a dialog only the dialog's own keys apply.
    if (window instanceof Dialog) return false;
    KeyStroke stroke = KeyStroke.getKeyStrokeForEvent(e);
    List<AnAction> actions = new ArrayList<>();
    ensureLoaded();
    synchronized (this) {
      for (AnAction action : myId2Action.values()) {
        for (Shortcut s : action.getShortcutSet().getShortcuts()) {
          // Only the first keystroke is compared, so a two-stroke shortcut runs on its first key
          // alone, whereas the platform waits for the second keystroke before running such an
          // action.
          if (s instanceof KeyboardShortcut && stroke.equals(((KeyboardShortcut)s).getFirstKeyStroke()) && !actions.contains(action)) actions.add(action);
        }
      }
    }
    if (actions.isEmpty()) return false;
    DataContext context = getDataManagerContext(e.getComponent());
    List<AnAction> ordered = new ArrayList<>();
    for (ActionPromoter promoter : PROMOTER_EP.getExtensions()) {
      for (AnAction a : promoter.promote(Collections.unmodifiableList(actions), context)) if (!ordered.contains(a)) ordered.add(a);
    }
    for (AnAction a : actions) if (!ordered.contains(a)) ordered.add(a);
    for (AnAction action : ordered) {
      if (perform(action, action.getTemplatePresentation().clone(), context, ActionPlaces.KEYBOARD_SHORTCUT, e)) {
        e.consume();
        return true;
      }
    }
    return false;
  }

  // ---- menus ----

  /** A popup menu filled from the group each time it opens, in the context of the target (else of its invoker). */
  public static JPopupMenu createPopupMenu(String place, ActionGroup group, Component target) {
    return createPopupMenu(place, group, target, () -> null);
  }

  private static JPopupMenu createPopupMenu(String place, ActionGroup group, Component target, Supplier<Component> laterTarget) {
    JPopupMenu menu = new JPopupMenu();
    menu.addPopupMenuListener(new PopupMenuListener() {
      @Override
      public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
        Component c = laterTarget.get() != null ? laterTarget.get() : target != null ? target : menu.getInvoker();
        DataContext context = getDataContextFor(c);
        menu.removeAll();
        fill(menu, place, group, context);
        if (menu.getComponentCount() == 0) menu.add(disabledItem());
      }

      @Override
      public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
        // Emptied once closed, so that the items' accelerators don't outlive their context.
        SwingUtilities.invokeLater(menu::removeAll);
      }

      @Override
      public void popupMenuCanceled(PopupMenuEvent e) {
      }
    });
    return menu;
  }

  /** A menu filled from the group each time it is selected, in the context that the supplier gives then. */
  public static JMenu createMenu(String place, ActionGroup group, Supplier<DataContext> context) {
    JMenu menu = new JMenu(menuText(group.getTemplatePresentation()));
    menu.addMenuListener(new MenuListener() {
      @Override
      public void menuSelected(MenuEvent e) {
        menu.removeAll();
        fill(menu.getPopupMenu(), place, group, context.get());
        if (menu.getPopupMenu().getComponentCount() == 0) menu.add(disabledItem());
      }

      @Override
      public void menuDeselected(MenuEvent e) {
        SwingUtilities.invokeLater(menu::removeAll);
      }

      @Override
      public void menuCanceled(MenuEvent e) {
      }
    });
    return menu;
  }

  private static JMenuItem disabledItem() {
    JMenuItem item = new JMenuItem("(empty)");
    item.setEnabled(false);
    return item;
  }

  private static String menuText(Presentation p) {
    String text = p.getTextWithoutMnemonic();
    return text == null || text.isEmpty() ? "?" : text;
  }

  /** Adds the group's visible children: non-popup subgroups inline, popup subgroups as submenus. */
  private static void fill(JPopupMenu menu, String place, ActionGroup group, DataContext context) {
    AnActionEvent groupEvent = new AnActionEvent(null, context, place, group.getTemplatePresentation().clone(), getInstance(), 0);
    for (AnAction child : group.getChildren(groupEvent)) {
      if (child == null) continue;
      if (child instanceof Separator) {
        int n = menu.getComponentCount();
        if (n > 0 && !(menu.getComponent(n - 1) instanceof JSeparator)) menu.addSeparator();
        continue;
      }
      Presentation presentation = child.getTemplatePresentation().clone();
      if (!update(child, presentation, context, place)) continue;
      if (child instanceof ActionGroup && !((ActionGroup)child).isPopup()) {
        fill(menu, place, (ActionGroup)child, context);
      }
      else if (child instanceof ActionGroup && !((ActionGroup)child).canBePerformed(context)) {
        JMenu sub = createMenu(place, (ActionGroup)child, () -> context);
        sub.setText(menuText(presentation));
        sub.setIcon(presentation.getIcon());
        sub.setEnabled(presentation.isEnabled());
        menu.add(sub);
      }
      else {
        boolean toggle = child instanceof Toggleable;
        JMenuItem item = toggle ? new JCheckBoxMenuItem(menuText(presentation)) : new JMenuItem(menuText(presentation));
        if (toggle) item.setSelected(Boolean.TRUE.equals(presentation.getClientProperty(Toggleable.SELECTED_PROPERTY)));
        item.setIcon(presentation.getIcon());
        item.setEnabled(presentation.isEnabled());
        item.setToolTipText(presentation.getDescription());
        for (Shortcut s : child.getShortcutSet().getShortcuts()) {
          if (s instanceof KeyboardShortcut) {
            item.setAccelerator(((KeyboardShortcut)s).getFirstKeyStroke());
            break;
          }
        }
        item.addActionListener(e -> perform(child, presentation, context, place, null));
        menu.add(item);
      }
    }
    int n = menu.getComponentCount();
    if (n > 0 && menu.getComponent(n - 1) instanceof JSeparator) menu.remove(n - 1);
  }
}
