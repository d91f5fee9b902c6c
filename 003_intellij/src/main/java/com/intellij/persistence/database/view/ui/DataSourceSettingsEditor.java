/*
 * Edits database data sources and drivers in a two-pane settings editor: a tree on the left lists
 * data sources (grouped by folder) and drivers, and the right pane shows the nested Configurable
 * for the selected tree object. Nested editors are created lazily for each tree object and kept in
 * myConfigMap, and their modified flags are cached in myModifiedCache until the next state change,
 * reset or apply. Removals are only queued in myRemovedObjects while editing and are carried out
 * at the end of applyEditorTo. Nested configurables report problems back through
 * showErrorNotification; each problem is stored on its editor and shown in the ValidationComponent
 * under that editor whenever it is selected.
 */
package com.intellij.persistence.database.view.ui;

import com.intellij.CommonBundle;
import com.intellij.icons.AllIcons;
import com.intellij.ide.IdeTooltipManager;
import com.intellij.ide.impl.DataManagerImpl;
import com.intellij.j2ee.openapi.impl.LocalDatabaseDriver;
import com.intellij.javaee.dataSource.AbstractDataSourceConfigurable;
import com.intellij.javaee.dataSource.DataSource;
import com.intellij.javaee.dataSource.DataSourceFolder;
import com.intellij.javaee.dataSource.DatabaseDriver;
import com.intellij.javaee.dataSource.DatabaseDriverManager;
import com.intellij.javaee.module.view.dataSource.DataSourceUiUtil;
import com.intellij.javaee.module.view.dataSource.LocalDataSource;
import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.ActionPlaces;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.actionSystem.DefaultActionGroup;
import com.intellij.openapi.actionSystem.IdeActions;
import com.intellij.openapi.actionSystem.Separator;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ModalityState;
import com.intellij.openapi.options.BaseConfigurableWithChangeSupport;
import com.intellij.openapi.options.Configurable;
import com.intellij.openapi.options.ConfigurationException;
import com.intellij.openapi.options.SettingsEditor;
import com.intellij.openapi.options.SettingsEditorListener;
import com.intellij.openapi.ui.Messages;
import com.intellij.openapi.ui.Splitter;
import com.intellij.openapi.ui.popup.JBPopupFactory;
import com.intellij.openapi.ui.popup.ListPopup;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.UserDataHolderBase;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.persistence.DatabaseMessages;
import com.intellij.persistence.database.DataSourceInfo;
import com.intellij.persistence.database.DataSourceTemplate;
import com.intellij.persistence.database.DbImplUtil;
import com.intellij.persistence.database.DbUtil;
import com.intellij.persistence.database.psi.DbDataSourceElement;
import com.intellij.persistence.database.psi.DbPsiFacadeImpl;
import com.intellij.persistence.database.psi.DbPsiManager;
import com.intellij.persistence.database.psi.DbPsiManagerSpi;
import com.intellij.persistence.database.psi.DefaultDbPsiManager;
import com.intellij.persistence.database.view.DatabaseView;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.ui.AnActionButton;
import com.intellij.ui.AnActionButtonRunnable;
import com.intellij.ui.AnActionButtonUpdater;
import com.intellij.ui.ColoredTreeCellRenderer;
import com.intellij.ui.HintHint;
import com.intellij.ui.JBColor;
import com.intellij.ui.PopupHandler;
import com.intellij.ui.ScrollPaneFactory;
import com.intellij.ui.SimpleTextAttributes;
import com.intellij.ui.ToolbarDecorator;
import com.intellij.ui.TreeSpeedSearch;
import com.intellij.ui.awt.RelativePoint;
import com.intellij.ui.components.labels.ActionLink;
import com.intellij.ui.components.panels.NonOpaquePanel;
import com.intellij.ui.speedSearch.SpeedSearchUtil;
import com.intellij.ui.treeStructure.Tree;
import com.intellij.util.ArrayUtil;
import com.intellij.util.ExceptionUtil;
import com.intellij.util.IconUtil;
import com.intellij.util.ObjectUtils;
import com.intellij.util.PairConsumer;
import com.intellij.util.PairFunction;
import com.intellij.util.PlatformIcons;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.containers.Convertor;
import com.intellij.util.ui.UIUtil;
import com.intellij.util.ui.tree.TreeUtil;

import gnu.trove.THashMap;

import icons.DatabaseIcons;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Also serves as the controller for the nested data source configurables, which call navigateTo
 * and showErrorNotification on it.
 */
class DataSourceSettingsEditor extends SettingsEditor<DataSourceSettings> implements DataSourceEditorController {
  /**
   * Used as the user object of the drivers group node; setSelectedEditor compares against this
   * exact instance to word its creation hint.
   */
  public static final String TREE_NODE_DRIVERS = "Drivers";
  /**
   * User object of the data sources group node and the fallback selection target when no current
   * data source is set.
   */
  public static final String TREE_NODE_DATA_SOURCES = "Data Sources";
  /**
   * Gray style for the origin file name that the renderer appends after a data source name.
   */
  private static final SimpleTextAttributes ORIGIN_ATTRIBUTES = new SimpleTextAttributes(SimpleTextAttributes.STYLE_PLAIN, JBColor.GRAY);
  private DataSourceSettings mySettings;
  private DefaultTreeModel myTreeModel;
  private Tree myTree;
  private JPanel myRightPanel;
  private ValidationComponent myValidationComponent;
  private NestedEditor mySelectedEditor;
  private JPanel myWholePanel;
  /**
   * Keyed by tree user object, so lookups depend on those objects' equals and hashCode; the linked
   * map keeps creation order, which is the order applyEditorTo applies editors in.
   */
  private final Map<Object, NestedEditor> myConfigMap = ContainerUtil.newLinkedHashMap();
  /**
   * Objects the user removed but that are still stored; they are deleted for real only by
   * applyEditorTo, and until then they count as a modification.
   */
  private final List<Object> myRemovedObjects = ContainerUtil.<Object>newArrayList();
  private ToolbarDecorator myToolbarDecorator;
  private DefaultMutableTreeNode myDataSourcesNode;
  private DefaultMutableTreeNode myDriversNode;
  private final UserDataHolderBase myUserDataHolder = new UserDataHolderBase();
  /**
   * Memoizes isObjectModified per object because the tree renderer asks for it on every repaint;
   * any entry can go stale once an editor changes, so it is cleared on every state change, reset
   * and apply.
   */
  private final Map<Object, Boolean> myModifiedCache = ContainerUtil.newHashMap();

  /**
   * The tree model starts with an empty root so that createLeftPanel can build the tree before
   * createTreeModel has run.
   */
  DataSourceSettingsEditor(DataSourceSettings settings) {
    mySettings = settings;
    myTreeModel = new DefaultTreeModel(new DefaultMutableTreeNode());
    // Any change in a nested editor clears every cached modified flag and reloads the selected
    // node so that the renderer recolors it at once.
    addSettingsEditorListener(new SettingsEditorListener<DataSourceSettings>() {
      public void stateChanged(SettingsEditor<DataSourceSettings> editor) {
        myModifiedCache.clear();
        if (mySelectedEditor != null) {
          if (mySelectedEditor.configurable instanceof AbstractDataSourceConfigurable) {
            ((AbstractDataSourceConfigurable)mySelectedEditor.configurable).onUserActivity();
            // Reloading only the node of the selected object repaints its label (for example a
            // changed display name) without collapsing the rest of the tree.
            myTreeModel.reload(TreeUtil.findNodeWithObject((DefaultMutableTreeNode)myTreeModel.getRoot(), mySelectedEditor.object));
          }
        }
      }
    });
  }

  /**
   * User data is held in a separate holder object, since this class does not extend one itself.
   */
  @Nullable
  public <T> T getUserData(@NotNull Key<T> key) {
    return myUserDataHolder.getUserData(key);
  }

  public <T> void putUserData(@NotNull Key<T> key, @Nullable T value) {
    myUserDataHolder.putUserData(key, value);
  }

  /**
   * Pairs a tree user object with its configurable and the component built from it;
   * validationProblem holds the last problem reported for this configurable so it can be shown
   * again whenever the editor is selected.
   */
  private class NestedEditor {
    final Object object;
    final Configurable configurable;
    final JComponent component;
    ValidationProblem validationProblem;

    NestedEditor(final @NotNull Object object, final @NotNull Configurable configurable) {
      // The controller and name generator are set before createComponent, so the configurable
      // already has them while building its UI.
      if (configurable instanceof AbstractDataSourceConfigurable) {
        initDataSourceConfigurable((AbstractDataSourceConfigurable) configurable);
      }
      this.object = object;
      this.configurable = configurable;
      // The component is created once and reused every time the object is selected; reset then
      // loads the stored values into it.
      this.component = configurable.createComponent();
      this.configurable.reset();
    }

    private void initDataSourceConfigurable(AbstractDataSourceConfigurable configurable) {
      configurable.setController(DataSourceSettingsEditor.this);
      // Lets the data source editor ask for a name that clashes neither with stored data sources
      // nor with names typed into other open editors.
      configurable.setUniqueNameGenerator(new PairFunction<AbstractDataSourceConfigurable, String, String>() {
        @Override
        public String fun(AbstractDataSourceConfigurable source, String s) {
          return createNewDataSourceName(source, s);
        }
      });
    }
  }

  public JComponent getPreferredFocusedComponent() {
    return myTree;
  }

  /**
   * Disposes every nested configurable and then clears the facade's caches.
   */
  @Override
  protected void disposeEditor() {
    super.disposeEditor();
    // The keys are copied to an array first because removeObjectConfigurable removes from
    // myConfigMap, and removing while iterating the live key set would throw
    // ConcurrentModificationException.
    for (Object object : ArrayUtil.toObjectArray(myConfigMap.keySet())) {
      removeObjectConfigurable(object);
    }
    mySettings.getPsiFacade().clearCaches(null);
  }

  public String getHelpTopic() {
    // Without a selected editor (for example while a group node is selected) no help topic is
    // offered.
    if (mySelectedEditor == null) {
      return null;
    }
    return mySelectedEditor.configurable.getHelpTopic();
  }

  /**
   * True when a removal is pending or any created editor reports a change; objects whose editors
   * were never opened cannot be modified and are not checked.
   */
  public boolean isAnyEditorModified() {
    if (!myRemovedObjects.isEmpty()) {
      return true;
    }

    for (NestedEditor editor : myConfigMap.values()) {
      if (isObjectModified(editor.object)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Rebuilds the tree from the settings and then reverts only the editors that report changes,
   * since the others already match the stored state.
   */
  protected void resetEditorFrom(DataSourceSettings settings) {
    createTreeModel(settings);
    for (NestedEditor editor : myConfigMap.values()) {
      if (isObjectModified(editor.object)) {
        editor.configurable.reset();
      }
    }
    // The loop above filled the cache with pre-reset values, so it has to be cleared after the
    // reset.
    myModifiedCache.clear();
  }

  /**
   * Applies each modified editor, then carries out the queued removals; if an apply throws
   * ConfigurationException the method stops there, leaving later editors unapplied and the removal
   * queue untouched.
   */
  protected void applyEditorTo(DataSourceSettings settings) throws ConfigurationException {
    for (NestedEditor editor : myConfigMap.values()) {
      if (isObjectModified(editor.object)) {
        editor.configurable.apply();

        if (editor.object instanceof DbDataSourceElement) {
          ((DbDataSourceElement)editor.object).clearCaches();
          // Once applied, a new data source leaves the settings' new list, so isObjectCreated no
          // longer reports it as created and it is drawn as an ordinary entry.
          mySettings.removeNewDataSource((DbDataSourceElement)editor.object);
        }
        else if (editor.object instanceof DatabaseDriver) {
          mySettings.removeNewDriver((DatabaseDriver)editor.object);
        }
        // Reloads the node so that its label and color reflect the applied state.
        TreeNode changedNode = TreeUtil.findNodeWithObject((DefaultMutableTreeNode)myTreeModel.getRoot(), editor.object);
        if (changedNode != null) {
          myTreeModel.reload(changedNode);
        }
      }
    }
    // Each removed object is deleted and then dropped from the queue through the iterator, which
    // is the only way to remove entries while iterating the list.
    for (Iterator<Object> iter = myRemovedObjects.iterator(); iter.hasNext(); ) {
      Object object = iter.next();
      removeObject(object);
      iter.remove();
    }
    myModifiedCache.clear();
  }

  /**
   * Builds a fresh model: the root holds the data sources and drivers group nodes; stored data
   * sources are sorted and split into folder nodes and plain leaves, new data sources are appended
   * after them, and drivers are added as a sorted tree.
   */
  private void createTreeModel(DataSourceSettings settings) {
    DefaultMutableTreeNode rootNode = new DefaultMutableTreeNode("root");
    myDataSourcesNode = new DefaultMutableTreeNode(TREE_NODE_DATA_SOURCES);
    myDriversNode = new DefaultMutableTreeNode(TREE_NODE_DRIVERS);
    rootNode.add(myDataSourcesNode);
    rootNode.add(myDriversNode);

    List<DbDataSourceElement> sortedDS = settings.getDataSources();
    // Case-insensitive name order; since grouping keeps this order, data sources inside each
    // folder are sorted too.
    Collections.sort(sortedDS, new Comparator<DbDataSourceElement>() {
      @Override
      public int compare(DbDataSourceElement o1, DbDataSourceElement o2) {
        return StringUtil.compare(o1.getName(), o2.getName(), true);
      }
    });

    Map<String, List<DbDataSourceElement>> groupedDataSources = new THashMap<String, List<DbDataSourceElement>>();
    List<DbDataSourceElement> plainDataSources = new ArrayList<DbDataSourceElement>();
    for (DbDataSourceElement element : sortedDS) {
      // Only DataSource delegates carry a folder, and a blank folder counts as none. Example: data
      // sources a, b in folder "F" and c with no folder give a node F with leaves a and b,
      // followed by the plain leaf c.
      if (element.getDelegate() instanceof DataSource) {
        String folder = ((DataSource) element.getDelegate()).getFolder();
        if (!StringUtil.isEmptyOrSpaces(folder)) {
          List<DbDataSourceElement> elements = groupedDataSources.get(folder);
          if (elements == null) {
            groupedDataSources.put(folder, elements = new ArrayList<DbDataSourceElement>());
          }
          elements.add(element);
          continue;
        }
      }
      plainDataSources.add(element);
    }
    // Folder nodes come before plain data sources; their own order follows the hash map's key
    // iteration and is not sorted.
    for (String folder : groupedDataSources.keySet()) {
      DefaultMutableTreeNode folderNode = new DefaultMutableTreeNode(new DataSourceFolder(folder), true);
      myDataSourcesNode.add(folderNode);
      for (DbDataSourceElement dsElement : groupedDataSources.get(folder)) {
        // Passing false for allowsChildren makes data source nodes leaves, so they show no expand
        // handle.
        folderNode.add(new DefaultMutableTreeNode(dsElement, false));
      }
    }

    for (DbDataSourceElement ds : plainDataSources) {
      myDataSourcesNode.add(new DefaultMutableTreeNode(ds, false));
    }

    // Data sources created in this session are appended unsorted and outside any folder.
    if (!settings.getNewDataSources().isEmpty()) {
      for (DbDataSourceElement element : settings.getNewDataSources()) {
        DefaultMutableTreeNode dsNode = new DefaultMutableTreeNode(element, false);
        myDataSourcesNode.add(dsNode);
      }
    }

    List<DatabaseDriver> drivers = getAllDrivers(settings);
    for (DatabaseDriver driver : drivers) {
      addDriverNode(myDriversNode, driver);
    }

    // Editors for new objects are created eagerly so they are in myConfigMap, where
    // isAnyEditorModified reports them and applyEditorTo applies them even if the user never
    // selects them.
    for (DbDataSourceElement element : settings.getNewDataSources()) {
      getEditorFromObject(element);
    }
    for (DatabaseDriver element : settings.getNewDrivers()) {
      getEditorFromObject(element);
    }

    // Replacing the model drops the old nodes; when the tree already exists it is switched over,
    // the data sources group is expanded and the current data source is selected, or the group
    // node itself when there is none.
    myTreeModel = new DefaultTreeModel(rootNode);
    if (myTree != null) {
      myTree.setModel(myTreeModel);
      myTree.expandPath(new TreePath(new Object[]{myTreeModel.getRoot(), myDataSourcesNode}));
      navigateTo(ObjectUtils.chooseNotNull(mySettings.getCurrentDataSource(), TREE_NODE_DATA_SOURCES));
    }
  }

  /**
   * Adds the driver and, recursively, all of its children, so derived drivers appear nested under
   * their parents.
   */
  private static void addDriverNode(DefaultMutableTreeNode node, DatabaseDriver driver) {
    DefaultMutableTreeNode driverNode = new DefaultMutableTreeNode(driver);
    node.add(driverNode);
    for (DatabaseDriver child : driver.getChildren()) {
      addDriverNode(driverNode, child);
    }
  }

  /**
   * The left tree gets 30% of the width, and the preferred size is raised to at least 800 by 600
   * while keeping any larger size the layout asks for.
   */
  @NotNull
  protected JComponent createEditor() {
    myWholePanel = new NonOpaquePanel(new BorderLayout());

    myRightPanel = new NonOpaquePanel(new BorderLayout(0, 5));
    myValidationComponent = new ValidationComponent();
    Splitter mySplitter = new Splitter(false);
    mySplitter.setFirstComponent(createLeftPanel());
    mySplitter.setSecondComponent(myRightPanel);
    myWholePanel.add(mySplitter, BorderLayout.CENTER);
    Dimension d = myWholePanel.getPreferredSize();
    d.width = Math.max(d.width, 800);
    d.height = Math.max(d.height, 600);
    myWholePanel.setPreferredSize(d);
    mySplitter.setProportion(0.3f);
    return myWholePanel;
  }

  /**
   * Builds the tree with its renderer, selection handling, speed search, toolbar, shortcuts and
   * context menu, and returns the toolbar-decorated panel.
   */
  private JPanel createLeftPanel() {
    myTree = new Tree(myTreeModel);
    myTree.setRootVisible(false);

    // Colors: created objects are green (darker on light themes), modified ones blue, others
    // default; a red waved underline marks data sources that fail the connection check, and
    // drivers that cannot be instantiated are gray.
    myTree.setCellRenderer(new ColoredTreeCellRenderer() {
      public void customizeCellRenderer(@NotNull JTree tree, Object value, boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus) {
        if (!(value instanceof DefaultMutableTreeNode)) {
          return;
        }
        DefaultMutableTreeNode node = (DefaultMutableTreeNode)value;
        DefaultMutableTreeNode parent = (DefaultMutableTreeNode)node.getParent();
        Object userObject = node.getUserObject();
        boolean created = isObjectCreated(userObject);
        // A created object always counts as modified, so the blue branch below is reached only by
        // stored objects.
        boolean modified = created || isObjectModified(userObject);
        boolean valid = isObjectValid(userObject);

        SimpleTextAttributes textAttributes;
        if (created) {
          textAttributes = new SimpleTextAttributes(valid ? SimpleTextAttributes.STYLE_PLAIN : SimpleTextAttributes.STYLE_WAVED,
            UIUtil.isUnderDarcula() ? JBColor.GREEN : JBColor.GREEN.darker().darker(),
            JBColor.RED);
        }
        else {
          textAttributes = new SimpleTextAttributes(valid ? SimpleTextAttributes.STYLE_PLAIN : SimpleTextAttributes.STYLE_WAVED,
            modified ? JBColor.BLUE : null, JBColor.RED);
        }

        if (userObject instanceof DbDataSourceElement) {
          DbDataSourceElement dataSourceElement = (DbDataSourceElement)userObject;
          append(getObjectName(dataSourceElement), textAttributes);
          setIcon(dataSourceElement.getIcon());
          // When the data source comes from a file, the file name is appended in gray. Example: a
          // data source "db1" defined in "a.xml" is shown as "db1 [a.xml]".
          PsiElement origin = mySettings.getObjectOrigin(dataSourceElement);
          if (origin != null) {
            // The origin may be the file itself or an element inside it, in which case the topmost
            // enclosing file is used.
            PsiFile psiFile = origin instanceof PsiFile ? (PsiFile)origin : PsiTreeUtil.getTopmostParentOfType(origin, PsiFile.class);
            if (psiFile != null) {
              append(" [" + psiFile.getVirtualFile().getName() + "]", ORIGIN_ATTRIBUTES);
            }
          }
        }
        else if (userObject instanceof DatabaseDriver) {
          DatabaseDriver driver = (DatabaseDriver)userObject;
          if (driver.isInstantiable()) {
            append(getObjectName(driver), textAttributes);
          }
          else {
            append(getObjectName(driver), SimpleTextAttributes.GRAY_ATTRIBUTES);
          }
          setIcon(driver.getIcon(0));
        }
        else if (userObject instanceof DataSourceFolder) {
          append(getObjectName(userObject), textAttributes);
          setIcon(AllIcons.Nodes.Folder);
        }
        else {
          // Plain string nodes are the group labels; those directly under the hidden root ("Data
          // Sources" and "Drivers") are shown in bold.
          append(node.toString(), parent == null || parent.isRoot() ? SimpleTextAttributes.REGULAR_BOLD_ATTRIBUTES : SimpleTextAttributes.REGULAR_ATTRIBUTES);
        }
        SpeedSearchUtil.applySpeedSearchHighlighting(tree, this, true, selected);
      }
    });

    // On each selection the editor is created right away, but it is shown immediately only the
    // first time; later switches are queued through invokeLater and dropped if the object is no
    // longer selected when they run.
    myTree.addTreeSelectionListener(new TreeSelectionListener() {
      public void valueChanged(TreeSelectionEvent e) {
        // With several nodes selected only the first selected object gets an editor.
        final Object object = ContainerUtil.getFirstItem(TreeUtil.collectSelectedObjectsOfType(myTree, Object.class));
        if (object != null) {
          final NestedEditor editor = getEditorFromObject(object);

          final Runnable runnable = new Runnable() {
            public void run() {
              if (TreeUtil.collectSelectedObjectsOfType(myTree, Object.class).contains(object)) {
                setSelectedEditor(object, editor);
              }
            }
          };
          if (mySelectedEditor == null) {
            runnable.run();
          }
          else {
            // Using the tree's modality state lets the queued switch run while the modal settings
            // dialog is open.
            ApplicationManager.getApplication().invokeLater(runnable, ModalityState.stateForComponent(myTree));
          }
        }
      }
    });
    //noinspection unchecked
    new TreeSpeedSearch(myTree, new Convertor<TreePath, String>() {
      @Override
      public String convert(TreePath o) {
        DefaultMutableTreeNode node = (DefaultMutableTreeNode)o.getLastPathComponent();
        return getObjectName(node.getUserObject());
      }
    });

    final AddAction addAction = new AddAction();
    final RemoveAction removeAction = new RemoveAction();
    final CopyAction copyAction = new CopyAction();
    ActionManager actionManager = ActionManager.getInstance();
    // Duplicate, Go to Driver and Show Driver Usages borrow the IDE's Duplicate, Go to Declaration
    // and Find Usages shortcuts, registered on the tree so they are active only while it has
    // focus.
    AnAction duplicateAction = actionManager.getAction(IdeActions.ACTION_EDITOR_DUPLICATE);
    copyAction.registerCustomShortcutSet(duplicateAction.getShortcutSet(), myTree);
    final EditDefaultsAction editDefaultsAction = new EditDefaultsAction();
    editDefaultsAction.registerCustomShortcutSet(actionManager.getAction(IdeActions.ACTION_GOTO_DECLARATION).getShortcutSet(), myTree);
    AnActionButton copyActionButton = AnActionButton.fromAction(copyAction);
    copyActionButton.setShortcut(duplicateAction.getShortcutSet());

    // The remove button's enabled state comes from RemoveAction's updater, so it is disabled for
    // selections that contain anything that cannot be removed.
    myToolbarDecorator = ToolbarDecorator.createDecorator(myTree)
      .setAsUsualTopToolbar()
      .setAddAction(addAction)
      .setRemoveAction(removeAction)
      .setRemoveActionUpdater(removeAction)
      .addExtraAction(copyActionButton)
      .addExtraAction(AnActionButton.fromAction(editDefaultsAction))
      .setForcedDnD();
    // Show Driver Usages is available only through its shortcut and the context menu, not the
    // toolbar.
    ShowUsagesAction showUsagesAction = new ShowUsagesAction();
    showUsagesAction.registerCustomShortcutSet(actionManager.getAction(IdeActions.ACTION_FIND_USAGES).getShortcutSet(), myTree);

    List<AnAction> actions = new ArrayList<AnAction>();
    actions.add(addAction);
    actions.add(removeAction);
    actions.add(copyAction);
    actions.add(new Separator());
    actions.add(editDefaultsAction);
    actions.add(showUsagesAction);
    DefaultActionGroup group = new DefaultActionGroup();
    group.addAll(actions);
    // The context menu offers the same actions as the toolbar plus Show Driver Usages.
    PopupHandler.installPopupHandler(myTree, group, ActionPlaces.UNKNOWN, actionManager);

    return myToolbarDecorator.createPanel();
  }

  /**
   * Lists the local data sources, including unsaved ones and excluding queued removals, whose
   * driver is this driver or one of its children, each as an action that selects that data source
   * in the tree.
   */
  private void showUsagesPopup(final DatabaseDriver driver) {
    JBPopupFactory popupFactory = JBPopupFactory.getInstance();
    final List<AnAction> actions = new ArrayList<AnAction>();
    for (final DbDataSourceElement ds : getAllDataSources()) {
      if (!(ds.getDelegate() instanceof LocalDataSource)) {
        continue;
      }
      DatabaseDriver dsDriver = ((LocalDataSource) ds.getDelegate()).getDatabaseDriver();
      if (dsDriver != driver && !driver.isChild(dsDriver)) {
        continue;
      }
      actions.add(new AnAction(ds.getName(), null, ds.getIcon()) {
        public void actionPerformed(AnActionEvent e) {
          DefaultMutableTreeNode dsNode = TreeUtil.findNodeWithObject((DefaultMutableTreeNode) myTreeModel.getRoot(), ds);
          if (dsNode != null) {
            TreeUtil.selectInTree(dsNode, true, myTree);
          }
        }
      });
    }
    if (actions.isEmpty()) {
      Messages.showInfoMessage(myTree, "No usages found", "Driver Usages");
    }
    else {
      // The popup is anchored at the right edge of the first selected row: the row's top-left
      // point is moved right by the row's width.
      int selectedRow = myTree.getSelectionRows()[0];
      Rectangle rowBounds = myTree.getRowBounds(selectedRow);
      Point location = rowBounds.getLocation();
      location.x += rowBounds.width;
      ListPopup popup = popupFactory.createActionGroupPopup("Used By", new DefaultActionGroup(actions),
        new DataManagerImpl.MyDataContext(myTree), null, true);
      popup.show(new RelativePoint(myTree, location));
    }
  }

  /**
   * An existing editor's display name takes precedence, so a rename typed into an editor shows up
   * in the tree and speed search before it is applied.
   */
  private String getObjectName(Object object) {
    NestedEditor editor = myConfigMap.get(object);
    if (editor != null) {
      return editor.configurable.getDisplayName();
    }
    else {
      if (object instanceof DbDataSourceElement) {
        return ((DbDataSourceElement)object).getName();
      }
      else if (object instanceof DatabaseDriver) {
        return ((DataSourceTemplate)object).getName();
      }
      else if (object instanceof DataSourceTemplate) {
        return ((DataSourceTemplate)object).getName();
      }
      else if (object instanceof DataSourceFolder) {
        return ((DataSourceFolder) object).getName();
      }
      return String.valueOf(object);
    }
  }

  /**
   * A data source counts as created while it is in the settings' new list; a driver counts as
   * created while the driver manager does not know it. Any other object is never created.
   */
  private boolean isObjectCreated(Object object){
    if (object instanceof DbDataSourceElement && mySettings.getNewDataSources().contains(object)) {
      return true;
    }
    if (object instanceof DatabaseDriver && !DatabaseDriverManager.getInstance().getAllDrivers().contains(object)) {
      return true;
    }
    return false;
  }

  /**
   * Created objects return true without a cache entry; for the others the answer is cached, and an
   * object with no editor is cached as unmodified.
   */
  private boolean isObjectModified(Object object){
    Boolean cached = myModifiedCache.get(object);
    if (cached != null) {
      return cached;
    }
    if (isObjectCreated(object)) {
      return true;
    }
    NestedEditor editor = myConfigMap.get(object);
    boolean result = editor != null && editor.configurable.isModified();
    myModifiedCache.put(object, result);
    return result;
  }

  /**
   * Only local data sources can be invalid, namely when the connection check rejects them; every
   * other object is treated as valid.
   */
  private static boolean isObjectValid(Object object){
    if (object instanceof DbDataSourceElement) {
      Object delegate = ((DbDataSourceElement)object).getDelegate();
      if (delegate instanceof LocalDataSource) {
        return DbImplUtil.canConnectTo((LocalDataSource)delegate);
      }
    }
    return true;
  }

  /**
   * Creates and registers an editor the first time an object is asked for. Data sources get their
   * manager's editor, local drivers a driver configurable and folders a folder configurable; any
   * other object gets null, which setSelectedEditor shows as a creation hint.
   */
  private NestedEditor getEditorFromObject(final Object object) {
    NestedEditor nestedEditor = myConfigMap.get(object);
    if (nestedEditor == null) {
      if (object instanceof DbDataSourceElement) {
        DbDataSourceElement dataSourceElement = (DbDataSourceElement)object;
        DbPsiManager dbManager = dataSourceElement.getDbManager();
        nestedEditor = new NestedEditor(object, dbManager.createDataSourceEditor(dataSourceElement));
      }
      else if (object instanceof LocalDatabaseDriver) {
        DatabaseDriverConfigurable configurable = new DatabaseDriverConfigurable(mySettings.getProject(), (LocalDatabaseDriver)object, this);
        nestedEditor = new NestedEditor(object, configurable);
      } else if (object instanceof DataSourceFolder) {
        nestedEditor = new NestedEditor(object, new DatabaseFolderConfigurable((DataSourceFolder) object));
      }
      if (nestedEditor != null) {
        myConfigMap.put(object, nestedEditor);
        // Forwarding the configurable's change events as editor state changes triggers the
        // listener set up in the constructor, which clears the modified cache and repaints the
        // selected node.
        if (nestedEditor.configurable instanceof BaseConfigurableWithChangeSupport) {
          ((BaseConfigurableWithChangeSupport)nestedEditor.configurable).addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
              fireEditorStateChanged();
            }
          });
        }
      }
    }
    return nestedEditor;
  }

  /**
   * Replaces the right pane with the editor's component and its validation row, re-showing any
   * problem stored on the editor; without an editor a hint with an Add link is shown. The
   * enclosing dialog is then resized to fit.
   */
  private void setSelectedEditor(Object userObject, NestedEditor editor) {
    myRightPanel.removeAll();
    mySelectedEditor = editor;

    if (editor != null) {
      if (editor.configurable instanceof AbstractDataSourceConfigurable) {
        ((AbstractDataSourceConfigurable)editor.configurable).beforeShowNotify();
      }
      myRightPanel.add(editor.component, BorderLayout.CENTER);
      myRightPanel.add(myValidationComponent, BorderLayout.SOUTH);
      myValidationComponent.updateWarning(editor.validationProblem);
    }
    else {
      JPanel panel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
      panel.setBorder(new EmptyBorder(30, 0, 0, 0));
      panel.add(new JLabel("Press the"));
      final ActionLink addIcon = new ActionLink("", IconUtil.getAddIcon(), new AddAction());
      addIcon.setBorder(new EmptyBorder(0, 0, 0, 5));
      panel.add(addIcon);
      // Identity comparison: only the drivers group node itself yields the word "driver"; every
      // other object without an editor yields "data source".
      String objectType = userObject == TREE_NODE_DRIVERS ? "driver" : "data source";
      panel.add(new JLabel("button to create a new " + objectType));
      JScrollPane scrollPane = ScrollPaneFactory.createScrollPane(panel, true);
      myRightPanel.add(scrollPane, BorderLayout.CENTER);
    }
    UIUtil.setupEnclosingDialogBounds(myWholePanel);
  }

  /**
   * Collects taken names: all data source names in the project minus the current name of the
   * requesting data source, plus the display names typed into every other data source editor, so
   * two unsaved editors cannot end up with the same name. DbUtil then derives a free name from
   * baseName.
   */
  private String createNewDataSourceName(@Nullable AbstractDataSourceConfigurable source, String baseName) {
    final Set<String> existingNames = DbUtil.getExistingDataSourceNames(mySettings.getProject());
    if (source != null) {
      existingNames.remove(source.getDataSource().getName());
    }

    for (NestedEditor editor : myConfigMap.values()) {
      if (editor.configurable == source || !(editor.configurable instanceof AbstractDataSourceConfigurable)) {
        continue;
      }
      existingNames.add(editor.configurable.getDisplayName());
    }
    return DbUtil.createNewDataSourceName(baseName, existingNames);
  }

  /**
   * Creates the data source from its template, registers it as new in the settings, appends it to
   * the data sources group and selects it, and the selection listener then opens its editor.
   */
  private void createDataSource(@NotNull DbPsiManager manager, @NotNull DataSourceTemplate type, @Nullable DataSourceInfo copyFrom) {
    final DataSourceInfo dataSourceInfo = type.createDataSource(mySettings.getProject(), copyFrom,
                                                                copyFrom == null ? null : createNewDataSourceName(null, copyFrom.getName()));
    DbDataSourceElement dataSourceElement =
      ((DbPsiFacadeImpl)mySettings.getPsiFacade()).createDataSourceWrapperElement(dataSourceInfo, (DbPsiManagerSpi)manager);
    mySettings.addNewDataSource(dataSourceElement);

    DefaultMutableTreeNode newTreeNode = new DefaultMutableTreeNode(dataSourceElement, false);
    myDataSourcesNode.add(newTreeNode);

    myTreeModel.reload(myDataSourcesNode);
    TreeUtil.selectInTree(newTreeNode, true, myTree);
  }

  /**
   * Creates a driver with placeholder name, driver class and URL pattern, appends it to the
   * drivers group and selects it.
   */
  private void createDatabaseDriver(DatabaseDriver parent) {
    final DatabaseDriver newDriver = DatabaseDriverManager.getInstance().createDriver(parent, "Database Driver", "java.sql.Driver",
        "jdbc:driver://{host}:{port}/{database}");
    final DefaultMutableTreeNode newTreeNode = new DefaultMutableTreeNode(newDriver, false);
    myDriversNode.add(newTreeNode);

    // Reloading the drivers group collapses its subtree, so the paths expanded beforehand are
    // collected and expanded again.
    List<TreePath> expandedPaths = new ArrayList<TreePath>();
    TreeUtil.collectExpandedPaths(myTree, expandedPaths);
    myTreeModel.reload(myDriversNode);
    for (TreePath treePath : expandedPaths) {
      myTree.expandPath(treePath);
    }

    TreeUtil.selectInTree(newTreeNode, true, myTree);
  }

  /**
   * Deletes the object from storage only if it is actually stored: a data source whose delegate is
   * held by one of the facade's data sources, or a driver that the driver manager holds. Objects
   * created and removed in the same session are simply dropped.
   */
  private void removeObject(Object object) {
    if (object instanceof DbDataSourceElement) {
      DbDataSourceElement element = (DbDataSourceElement)object;
      for (DbDataSourceElement existingDS : mySettings.getPsiFacade().getDataSources()) {
        if (existingDS.getDelegate() == element.getDelegate()) {
          element.getDbManager().removeDataSource(element);
          return;
        }
      }
    }
    else if (object instanceof DatabaseDriver) {
      DatabaseDriver driver = (DatabaseDriver)object;
      for (DatabaseDriver existingDriver : DatabaseDriverManager.getInstance().getAllDrivers()) {
        if (existingDriver == driver) {
          DatabaseDriverManager.getInstance().removeDriver(driver);
          return;
        }
      }
    }
  }

  /**
   * Serves both as a menu action and as the toolbar's add button runnable; both paths open the
   * same popup.
   */
  private class AddAction extends AnAction implements AnActionButtonRunnable {
    private AddAction() {
      super("Add", null, IconUtil.getAddIcon());
    }

    public void actionPerformed(AnActionEvent e) {
      showAddPopup(e.getDataContext());
    }

    public void run(AnActionButton button) {
      showAddPopup(new DataManagerImpl.MyDataContext(myTree));
    }

    /**
     * The popup lists data source types for new drivers first, then a separator if any were added,
     * then the types offered by all managers, then a separator and an entry for a new driver, and
     * it opens under the toolbar.
     */
    private void showAddPopup(DataContext dataContext) {
      JBPopupFactory popupFactory = JBPopupFactory.getInstance();
      List<AnAction> actions = ContainerUtil.newArrayList();

      PairConsumer<DbPsiManager, DataSourceTemplate> consumer = new PairConsumer<DbPsiManager, DataSourceTemplate>() {
        public void consume(DbPsiManager manager, DataSourceTemplate template) {
          createDataSource(manager, template, null);
        }
      };
      DefaultDbPsiManager defaultManager = ContainerUtil
        .findInstance(mySettings.getPsiFacade().getDbManagers(), DefaultDbPsiManager.class);
      DatabaseView.addNewDataSourceActions(actions, defaultManager, mySettings.getNewDrivers(), consumer);
      if (!actions.isEmpty()) {
        actions.add(Separator.getInstance());
      }
      DatabaseView.addNewDataSourceActions(actions, true, mySettings.getPsiFacade(), consumer);
      actions.add(Separator.getInstance());
      actions.add(new AnAction("Database Driver", null, DatabaseIcons.DB) {
        @Override
        public void actionPerformed(AnActionEvent e) {
          createDatabaseDriver(null);
        }
      });

      ListPopup popup = popupFactory.createActionGroupPopup(null, new DefaultActionGroup(actions), dataContext, null, true);
      popup.showUnderneathOf(myToolbarDecorator.getActionsPanel());
    }
  }

  /**
   * Enabled only when the selection is non-empty and every selected object can be removed. Removal
   * hides the object and disposes its editor at once, but the stored object is deleted only on
   * apply.
   */
  private class RemoveAction extends AnAction implements AnActionButtonRunnable, AnActionButtonUpdater {
    private RemoveAction() {
      super("Remove", null, IconUtil.getRemoveIcon());
    }

    public void actionPerformed(AnActionEvent e) {
      // The menu path calls run directly, so run checks each object again and skips any that
      // cannot be removed.
      run(null);
    }

    public void update(AnActionEvent e) {
      boolean enabled = isEnabled(e);
      e.getPresentation().setEnabled(enabled);
    }

    public boolean isEnabled(AnActionEvent e) {
      List<Object> selection = TreeUtil.collectSelectedObjectsOfType(myTree, Object.class);
      for (Object object : selection) {
        if (!canRemove(object)) {
          return false;
        }
      }
      return !selection.isEmpty();
    }

    public void run(AnActionButton button) {
      List<Object> selection = TreeUtil.collectSelectedObjectsOfType(myTree, Object.class);
      for (Object object : selection) {
        if (!canRemove(object)) {
          continue;
        }
        // Queued for applyEditorTo, and also excluded from getAllDataSources, so drivers used only
        // by removed data sources become removable.
        myRemovedObjects.add(object);
        if (object instanceof DbDataSourceElement) {
          mySettings.removeNewDataSource((DbDataSourceElement)object);
        }
        else if (object instanceof DatabaseDriver) {
          mySettings.removeNewDriver((DatabaseDriver)object);
        }
        removeObjectConfigurable(object);
        DefaultMutableTreeNode nodeToRemove = TreeUtil.findNodeWithObject((DefaultMutableTreeNode)myTreeModel.getRoot(), object);
        if (nodeToRemove != null) {
          TreeUtil.removeLastPathComponent(myTree, TreeUtil.getPathFromRoot(nodeToRemove));
        }
      }
    }
  }

  /**
   * Visible and enabled only when exactly one driver is selected, which is the driver whose usages
   * are listed.
   */
  private class ShowUsagesAction extends AnAction {
    public ShowUsagesAction() {
      super("Show Driver Usages", null, AllIcons.Actions.Find);
    }

    public void actionPerformed(AnActionEvent e) {
      List<DatabaseDriver> selectedDrivers = TreeUtil.collectSelectedObjectsOfType(myTree, DatabaseDriver.class);
      showUsagesPopup(selectedDrivers.get(0));
    }

    public void update(AnActionEvent e) {
      List<DatabaseDriver> selectedDrivers = TreeUtil.collectSelectedObjectsOfType(myTree, DatabaseDriver.class);
      e.getPresentation().setEnabledAndVisible(selectedDrivers.size() == 1);
    }
  }

  /**
   * Duplicates the single selected data source that has a template.
   */
  private class CopyAction extends AnAction implements AnActionButtonUpdater {
    private CopyAction() {
      super("Duplicate", null, PlatformIcons.COPY_ICON);
    }

    public void update(AnActionEvent e) {
      boolean enabled = isEnabled(e);
      e.getPresentation().setEnabled(enabled);
    }

    public void actionPerformed(AnActionEvent e) {
      List<DbDataSourceElement> selection = TreeUtil.collectSelectedObjectsOfType(myTree, DbDataSourceElement.class);
      DbDataSourceElement dataSource = ContainerUtil.getFirstItem(selection);
      DataSourceTemplate template = dataSource != null ? dataSource.getTemplate() : null;
      if (template == null) {
        return;
      }
      NestedEditor editor = myConfigMap.get(dataSource);
      // When an editor is open, its temporary data source is copied so that unsaved edits go into
      // the duplicate; otherwise the stored delegate is copied.
      DataSourceInfo delegate = editor != null && editor.configurable instanceof AbstractDataSourceConfigurable
                                ? ((AbstractDataSourceConfigurable)editor.configurable).getTempDataSource()
                                : (DataSourceInfo)dataSource.getDelegate();
      createDataSource(dataSource.getDbManager(), template, delegate);
    }

    public boolean isEnabled(AnActionEvent e) {
      List<DbDataSourceElement> selection = TreeUtil.collectSelectedObjectsOfType(myTree, DbDataSourceElement.class);
      return selection.size() == 1 && selection.get(0).getTemplate() != null;
    }
  }

  /**
   * Jumps from the selected local data source to its driver's node; enabled only for exactly one
   * local data source that has a driver.
   */
  private class EditDefaultsAction extends AnAction implements AnActionButtonUpdater {
    public EditDefaultsAction() {
      super("Go to Driver", null, AllIcons.General.Settings);
    }

    public void update(AnActionEvent e) {
      boolean enabled = isEnabled(e);
      e.getPresentation().setEnabled(enabled);
    }

    public void actionPerformed(AnActionEvent e) {
      List<DbDataSourceElement> selection = TreeUtil.collectSelectedObjectsOfType(myTree, DbDataSourceElement.class);
      DbDataSourceElement dataSource = ContainerUtil.getFirstItem(selection);
      if (dataSource == null) {
        return;
      }
      navigateTo(((LocalDataSource)dataSource.getDelegate()).getDatabaseDriver());
    }

    public boolean isEnabled(AnActionEvent e) {
      List<DbDataSourceElement> selection = TreeUtil.collectSelectedObjectsOfType(myTree, DbDataSourceElement.class);
      return selection.size() == 1 && selection.get(0).getDelegate() instanceof LocalDataSource
             && ((LocalDataSource)selection.get(0).getDelegate()).getDatabaseDriver() != null;
    }
  }

  /**
   * A problem reported by a nested configurable; quickFix runs when the link in the message is
   * clicked and may be null.
   */
  private static class ValidationProblem {
    String title;
    String message;
    Runnable quickFix;

    private ValidationProblem(String title, String message, Runnable quickFix) {
      this.title = title;
      this.message = message;
      this.quickFix = quickFix;
    }
  }

  /**
   * A warning row with an icon and an HTML pane; activating a hyperlink in the pane runs the
   * current quick fix.
   */
  public static class ValidationComponent extends JPanel {
    private JEditorPane myWarningLabel;
    private Runnable myQuickFix;

    public ValidationComponent() {
      setLayout(new BorderLayout(5, 5));
      JLabel iconLabel = new JLabel(AllIcons.RunConfigurations.ConfigurationWarning);

      myWarningLabel = IdeTooltipManager.initPane("", new HintHint(), null);
      myWarningLabel.setEditable(false);
      NonOpaquePanel.setTransparent(myWarningLabel);
      myWarningLabel.setBorder(null);
      myWarningLabel.addHyperlinkListener(new HyperlinkListener() {
        public void hyperlinkUpdate(HyperlinkEvent e) {
          if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
            if (myQuickFix == null) {
              return;
            }
            myQuickFix.run();
          }
        }
      });

      add(iconLabel, BorderLayout.WEST);
      add(myWarningLabel, BorderLayout.CENTER);
    }

    /**
     * A null problem hides the row; otherwise it shows the text and takes over the problem's quick
     * fix.
     */
    private void updateWarning(ValidationProblem validationProblem) {
      if (validationProblem != null) {
        setVisible(true);
        myWarningLabel.setText(generateWarningLabelText(validationProblem));
        myQuickFix = validationProblem.quickFix;
      }
      else {
        setVisible(false);
      }
    }

    /**
     * The message is inserted as HTML, so links in it, such as the view link added for exceptions,
     * become clickable and trigger the quick fix.
     */
    private static String generateWarningLabelText(ValidationProblem problem) {
      return "<html><body><b><font face=\"verdana\">" + problem.title + ": </b>" + problem.message +
             "</font></body></html>";
    }
  }

  /**
   * Selects the node whose user object is the given object; if no node holds it, nothing changes.
   */
  public void navigateTo(Object object) {
    DefaultMutableTreeNode editorNode = TreeUtil.findNodeWithObject((DefaultMutableTreeNode)myTreeModel.getRoot(), object);
    if (editorNode != null) {
      TreeUtil.selectInTree(editorNode, true, myTree);
    }
  }

  /**
   * A null exception clears the problem for the source. Otherwise only the first line of the
   * message is kept when the line break comes after index 5, the text is shortened to 80
   * characters and a view link opens the full stack trace. Example: "Connection refused\n at ..."
   * has its break at index 18 and becomes "Connection refused".
   */
  public void showErrorNotification(Configurable source, final Exception e) {
    if (e == null) {
      showErrorNotification(source, null, null, null);
      return;
    }
    String text = e.getMessage();
    // An exception without a message leaves any problem already shown unchanged.
    if (text == null) {
      return;
    }
    int div = text.indexOf('\n');
    if (div > 5) {
      text = text.substring(0, div);
    }
    text = StringUtil.trimLog(text, 80);
    text += " (<a href=\"view\">view</a>)";
    showErrorNotification(source, "Error", text, new Runnable() {
      @Override
      public void run() {
        Messages.showIdeaMessageDialog(null, ExceptionUtil.getUserStackTrace(e, DataSourceUiUtil.LOG),
          DatabaseMessages.message("message.title.connection.error"), new String[]{CommonBundle.getOkButtonText()}, 0, Messages.getErrorIcon(), null);
      }
    });
  }

  /**
   * Both title and message null means no problem. The problem is stored on the editor whose
   * configurable is the source and shown at once only if that editor is selected; otherwise
   * setSelectedEditor shows it later.
   */
  public void showErrorNotification(Configurable source, String title, String message, Runnable quickFix) {
    ValidationProblem validationProblem;
    if (title == null && message == null) {
      validationProblem = null;
    }
    else {
      validationProblem = new ValidationProblem(title, message, quickFix);
    }
    for (NestedEditor editor : myConfigMap.values()) {
      if (editor.configurable == source) {
        editor.validationProblem = validationProblem;
        break;
      }
    }

    if (mySelectedEditor != null && mySelectedEditor.configurable == source) {
      myValidationComponent.updateWarning(validationProblem);
    }
  }

  /**
   * Drops the editor from the map and disposes its UI; objects without an editor are ignored.
   */
  private void removeObjectConfigurable(Object object) {
    NestedEditor editor = myConfigMap.remove(object);
    if (editor != null) {
      editor.configurable.disposeUIResources();
    }
  }

  /**
   * Data sources can always be removed. A driver can be removed only if it is not predefined, has
   * no child drivers and no remaining local data source uses it directly. Anything else, such as
   * folders and group nodes, cannot be removed.
   */
  private boolean canRemove(Object object) {
    if (object instanceof DbDataSourceElement) {
      return true;
    }
    if (object instanceof DatabaseDriver) {
      DatabaseDriver driver = (DatabaseDriver)object;
      if (driver.isPredefined() || !driver.getChildren().isEmpty()) {
        return false;
      }
      List<DbDataSourceElement> allDataSources = getAllDataSources();
      for (DbDataSourceElement ds : allDataSources) {
        if (ds.getDelegate() instanceof LocalDataSource && !myRemovedObjects.contains(ds)) {
          LocalDataSource dataSource = (LocalDataSource) ds.getDelegate();
          if (dataSource.getDatabaseDriver() == driver) {
            return false;
          }
        }
      }
      return true;
    }
    return false;
  }

  /**
   * Stored plus new data sources, without those queued for removal.
   */
  private List<DbDataSourceElement> getAllDataSources() {
    List<DbDataSourceElement> allDataSources = ContainerUtil.newArrayList(mySettings.getDataSources());
    allDataSources.addAll(mySettings.getNewDataSources());
    allDataSources.removeAll(myRemovedObjects);
    return allDataSources;
  }

  /**
   * Only root drivers come from the manager; their children are added by addDriverNode. New
   * drivers are added to the top level and all of them are sorted by name, ignoring case.
   */
  private static List<DatabaseDriver> getAllDrivers(DataSourceSettings settings) {
    DatabaseDriverManager driverManager = DatabaseDriverManager.getInstance();
    final List<DatabaseDriver> drivers = new ArrayList<DatabaseDriver>(driverManager.getRootDrivers());
    drivers.addAll(settings.getNewDrivers());
    Collections.sort(drivers, new Comparator<DatabaseDriver>() {
      @Override
      public int compare(DatabaseDriver o1, DatabaseDriver o2) {
        return o1.getName().compareToIgnoreCase(o2.getName());
      }
    });
    return drivers;
  }
}
