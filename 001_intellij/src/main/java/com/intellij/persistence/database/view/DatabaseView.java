/*
 * Builds the database tool-window panel: a tree of data sources and their schemas, tables and
 * columns, driven by an AbstractTreeBuilder over DatabaseStructure and ordered by a weight
 * comparator that reads DatabaseViewOptions. The constructor subscribes to changes from the
 * DbPsiFacade, the JDBC driver manager and the database settings topic, and each change queues a
 * tree update; every subscription is tied to this panel as its Disposable. The panel answers
 * data-context requests (itself, the facade, the selected elements, navigatables, copy and delete
 * providers), and the nested actions read these back through DATABASE_VIEW_KEY and DB_PSI_FACADE.
 * Those actions add, copy, import and disconnect data sources, drop keys, or put generated DDL on
 * the clipboard. Drag-and-drop classes let nodes be dragged out as text or objects and let files
 * be dropped in to create data sources, while the gear-menu toggles change view options and call
 * refreshView.
 */
package com.intellij.persistence.database.view;

import com.intellij.icons.AllIcons;
import com.intellij.ide.CommonActionsManager;
import com.intellij.ide.CopyProvider;
import com.intellij.ide.DefaultTreeExpander;
import com.intellij.ide.TreeExpander;
import com.intellij.ide.dnd.DnDAction;
import com.intellij.ide.dnd.DnDDragStartBean;
import com.intellij.ide.dnd.DnDEvent;
import com.intellij.ide.dnd.DnDEventImpl;
import com.intellij.ide.dnd.DnDManager;
import com.intellij.ide.dnd.DnDNativeTarget;
import com.intellij.ide.dnd.DnDSource;
import com.intellij.ide.dnd.DnDTarget;
import com.intellij.ide.dnd.FileCopyPasteUtil;
import com.intellij.ide.impl.TypeSafeDataProviderAdapter;
import com.intellij.ide.projectView.impl.ProjectViewTree;
import com.intellij.ide.util.treeView.AbstractTreeBuilder;
import com.intellij.ide.util.treeView.AbstractTreeStructure;
import com.intellij.ide.util.treeView.NodeDescriptor;
import com.intellij.ide.util.treeView.PresentableNodeDescriptor;
import com.intellij.javaee.module.view.dataSource.LocalDataSource;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.actionSystem.ActionGroup;
import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.ActionPlaces;
import com.intellij.openapi.actionSystem.ActionToolbar;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.actionSystem.DataKey;
import com.intellij.openapi.actionSystem.DataProvider;
import com.intellij.openapi.actionSystem.DefaultActionGroup;
import com.intellij.openapi.actionSystem.LangDataKeys;
import com.intellij.openapi.actionSystem.PlatformDataKeys;
import com.intellij.openapi.actionSystem.Separator;
import com.intellij.openapi.actionSystem.ToggleAction;
import com.intellij.openapi.actionSystem.TypeSafeDataProvider;
import com.intellij.openapi.actionSystem.impl.SimpleDataContext;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.extensions.Extensions;
import com.intellij.openapi.ide.CopyPasteManager;
import com.intellij.openapi.keymap.KeymapUtil;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.project.DumbAware;
import com.intellij.openapi.project.DumbAwareAction;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.Messages;
import com.intellij.openapi.ui.SimpleToolWindowPanel;
import com.intellij.openapi.ui.popup.JBPopupFactory;
import com.intellij.openapi.ui.popup.ListPopup;
import com.intellij.openapi.util.ActionCallback;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.util.ModificationTrackerListener;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.SystemInfo;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.wm.ToolWindow;
import com.intellij.openapi.wm.ToolWindowAnchor;
import com.intellij.openapi.wm.ToolWindowManager;
import com.intellij.openapi.wm.ex.ToolWindowEx;
import com.intellij.persistence.DataSourceInfoProvider;
import com.intellij.persistence.DatabaseDataKeys;
import com.intellij.persistence.DatabaseMessages;
import com.intellij.persistence.database.DataSourceInfo;
import com.intellij.persistence.database.DataSourceTemplate;
import com.intellij.persistence.database.DatabaseTableLongInfo;
import com.intellij.persistence.database.DatabaseToolWindowFactory;
import com.intellij.persistence.database.DbImplUtil;
import com.intellij.persistence.database.DbUtil;
import com.intellij.persistence.database.DdlBuilder;
import com.intellij.persistence.database.actions.DdlActions;
import com.intellij.persistence.database.console.JdbcDriverManager;
import com.intellij.persistence.database.editor.DatabaseEditorHelper;
import com.intellij.persistence.database.psi.DbColumnElementImpl;
import com.intellij.persistence.database.psi.DbDataSourceElement;
import com.intellij.persistence.database.psi.DbElement;
import com.intellij.persistence.database.psi.DbPsiFacade;
import com.intellij.persistence.database.psi.DbPsiFacadeImpl;
import com.intellij.persistence.database.psi.DbPsiManager;
import com.intellij.persistence.database.psi.DbPsiManagerSpi;
import com.intellij.persistence.database.psi.DbSchemaElement;
import com.intellij.persistence.database.psi.DbTableElement;
import com.intellij.persistence.database.settings.DatabaseSettings;
import com.intellij.persistence.database.view.ui.DataSourcesEditDialog;
import com.intellij.pom.Navigatable;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiNamedElement;
import com.intellij.ui.JBTreeWithHintProvider;
import com.intellij.ui.PopupHandler;
import com.intellij.ui.ScrollPaneFactory;
import com.intellij.ui.SimpleColoredComponent;
import com.intellij.ui.SimpleTextAttributes;
import com.intellij.ui.TreeSpeedSearch;
import com.intellij.ui.awt.RelativeRectangle;
import com.intellij.ui.content.Content;
import com.intellij.ui.treeStructure.Tree;
import com.intellij.ui.treeStructure.WeightBasedComparator;
import com.intellij.util.EditSourceOnDoubleClickHandler;
import com.intellij.util.IconUtil;
import com.intellij.util.ObjectUtils;
import com.intellij.util.PlatformIcons;
import com.intellij.util.ReflectionCache;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.ui.UIUtil;
import com.intellij.util.ui.tree.TreeUtil;
import com.intellij.xml.util.XmlStringUtil;

import gnu.trove.THashSet;

import icons.DatabaseIcons;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.swing.Icon;
import javax.swing.JTree;
import javax.swing.ToolTipManager;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The panel is its own CopyProvider, which getData returns for COPY_PROVIDER, and it is the
 * Disposable parent of the tree builder, the modification listeners and the message bus connection
 * created in the constructor.
 */
public class DatabaseView extends SimpleToolWindowPanel implements Disposable, CopyProvider {
  /**
   * getData returns this panel under this key, so static helpers and nested actions can get from
   * an action's DataContext back to the panel and its tree builder.
   */
  public static final DataKey<DatabaseView> DATABASE_VIEW_KEY = DataKey.create("DATABASE_VIEW_KEY");

  private final Project myProject;
  private final DbPsiFacade myDbFacade;
  private final Tree myTree;
  private final AbstractTreeBuilder myBuilder;
  /**
   * These options are shared by the comparator, initComponents and the toggle actions. Changing a
   * field does not redraw anything by itself; the toggles call refreshView afterwards so that the
   * builder re-sorts and rebuilds with the new values.
   */
  private final DatabaseViewOptions myViewOptions;

  public DatabaseView(final Project project) {
    super(true, true);
    myProject = project;
    myDbFacade = DbPsiFacade.getInstance(project);

    // This tree tints rows. It returns a color only when the project's local color settings turn
    // on colors both in general and for this view, and only for rows that wrap a DbElement.
    myTree = new JBTreeWithHintProvider() {
      @Override
      public Color getFileColorFor(Object element) {
        final DatabaseColorManager.LocalColors colors = DatabaseColorManager.getLocalColorManager(DatabaseView.this.getProject()).getState();
        if (!colors.useColors || !colors.inDatabaseView)
          return null;

        // Rows pass in their NodeDescriptor rather than the element, so the descriptor is
        // unwrapped first because DatabaseColorManager looks colors up by DbElement.
        if (element instanceof NodeDescriptor)
          element = ((NodeDescriptor)element).getElement();

        return element instanceof DbElement ? DatabaseColorManager.getColor((DbElement)element) : null;
      }

      @Override
      public boolean isFileColorsEnabled() {
        return ProjectViewTree.isFileColorsEnabledFor(this);
      }
    };
    myViewOptions = DatabaseViewOptions.getViewOptions(myProject);

    // The model starts from an empty root node, DatabaseStructure supplies the children, and the
    // comparator orders siblings by the weights computed below.
    myBuilder = new AbstractTreeBuilder(myTree, new DefaultTreeModel(new DefaultMutableTreeNode()), new DatabaseStructure(myProject, myViewOptions), new WeightBasedComparator(true) {
      @Override
      protected int getWeight(NodeDescriptor o) {
        final Object element = o.getElement();
        // When column sorting is off, a column's weight is its index in the table, so columns keep
        // their table order: columns at indexes 0, 1 and 2 get weights 0, 1 and 2 and are shown in
        // that order.
        if (!myViewOptions.SORT_CHILDREN && element instanceof DbColumnElementImpl)
          return ((DbColumnElementImpl)element).getIndex();

        // When grouping by type, the ordinal of the table's type is added to the base weight, so
        // tables of one type cluster together. For example, with base weight w, a type of ordinal
        // 2 gets w + 2 and sorts after types with ordinal 0 or 1.
        if (myViewOptions.GROUP_BY_TYPE && element instanceof DatabaseTableLongInfo)
          return super.getWeight(o) + ((DatabaseTableLongInfo)element).getTableType().ordinal();

        return super.getWeight(o);
      }

      @Override
      protected int compareWeights(int w1, int w2) {
        // Weights sort in ascending order; a negative result puts the first node before the
        // second.
        return w1 - w2;
      }
    });

    // Registering the builder under this panel means that disposing the panel disposes the builder
    // too; refreshViewAndSelect checks isDisposed so that no update is queued on a builder that
    // has been disposed.
    Disposer.register(this, myBuilder);
    initComponents();
    // Runs after initComponents has initialised the root node, and collapses the tree so that only
    // the first level shows.
    TreeUtil.collapseAll(myTree, 1);
    // This runs after initComponents, so the discontiguous mode replaces the single-selection mode
    // set there. It lets several nodes be selected at once, which performCopy, DDL generation,
    // disconnect and dragging all work on.
    myTree.getSelectionModel().setSelectionMode(TreeSelectionModel.DISCONTIGUOUS_TREE_SELECTION);

    // Any change counted by the database PSI facade rebuilds the view through refreshView. Because
    // the listener is registered with this panel as parent, it goes away when the panel is
    // disposed.
    myDbFacade.addModificationTrackerListener(new ModificationTrackerListener<DbPsiFacade>() {
      @Override
      public void modificationCountChanged(DbPsiFacade modificationTracker) {
        refreshView();
      }
    }, this);

    // Driver manager changes, such as connections opening or closing, queue a builder update
    // directly, without the disposed check and the selection step that refreshViewAndSelect adds.
    JdbcDriverManager.getDriverManager(project).addModificationTrackerListener(new ModificationTrackerListener<JdbcDriverManager>() {
      @Override
      public void modificationCountChanged(JdbcDriverManager source) {
        getTreeBuilder().queueUpdate(false);
      }
    }, this);

    // Called once the tree is fully configured, so the drag source and drop target attach to the
    // finished tree component.
    enableDnD();

    // The bus connection is owned by this panel, so the settings subscription ends when the panel
    // is disposed.
    ApplicationManager.getApplication().getMessageBus().connect(this).subscribe(DatabaseSettings.TOPIC, new DatabaseSettings.Listener() {
      @Override
      public void settingsChanged() {
        refreshView();
      }
    });
  }

  /**
   * Looks up the panel in the context and returns its selected elements of the given class. When
   * the context has no panel, it returns an empty set, so callers such as AddAction.update can
   * read the first item without checking for null.
   */
  @NotNull
  public static <T> Set<T> getSelectedElements(@NotNull DataContext dataContext, Class<T> aClass) {
    DatabaseView view = DATABASE_VIEW_KEY.getData(dataContext);
    Set<T> result = view == null? Collections.<T>emptySet() : view.getTreeBuilder().getSelectedElements(aClass);
    assert result != null;
    return result;
  }

  private void initComponents() {
    // The root node must exist before the tree is configured and before the constructor collapses
    // it.
    myBuilder.initRootNode();

    // Swing's own dragging is turned off because drag and drop goes through DnDManager, which
    // enableDnD registers.
    myTree.setDragEnabled(false);
    myTree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
    // Rows are as tall as the class icon, so node icons fit without clipping.
    myTree.setRowHeight(PlatformIcons.CLASS_ICON.getIconHeight());
    myTree.setShowsRootHandles(true);
    UIUtil.setLineStyleAngled(myTree);
    myTree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);

    // Chooses the empty-tree hint. With no data sources, the text tells the user how to create one
    // and names the first keyboard shortcut of DatabaseView.AddAction when one is bound, or the
    // context menu otherwise. With data sources present, it shows Loading... while the builder
    // fills the tree.
    final String emptyText;
    if (myDbFacade.getDataSources().isEmpty()) {
      final AnAction action = ActionManager.getInstance().getAction("DatabaseView.AddAction");
      final String shortcut = KeymapUtil.getFirstKeyboardShortcutText(action);
      if (StringUtil.isNotEmpty(shortcut)) {
        emptyText = "Create a data source with " + shortcut;
      }
      else {
        emptyText = "Create a data source with context menu";
      }
    } else {
      emptyText = "Loading...";
    }
    myTree.getEmptyText().setText(emptyText);
    // A double-click on a node navigates to its source, using the Navigatable that getData
    // provides.
    EditSourceOnDoubleClickHandler.install(myTree);
    ToolTipManager.sharedInstance().registerComponent(myTree);
    TreeUtil.installActions(myTree);
    // The speed search attaches itself to the tree when it is constructed, so the instance is not
    // kept in a field.
    new TreeSpeedSearch(myTree);
    // With the root hidden, the data sources appear as the top-level rows.
    myTree.setRootVisible(false);

    // The popup menu is built once here from the registered popup group, together with the UML
    // group when that group is registered.
    PopupHandler.installPopupHandler(myTree, createPopupActionGroup(), "J2EEAttributesViewPopup", ActionManager.getInstance());

    setContent(ScrollPaneFactory.createScrollPane(myTree));
    // The toolbar is added here only when the option is on; after construction,
    // ToggleToolbarAction adds or removes it.
    if (myViewOptions.SHOW_TOOLBAR) {
      setToolbar(createToolbar().getComponent());
    }
  }

  @NotNull
  public AbstractTreeBuilder getTreeBuilder() {
    // Reads the final field into a local so that the assertion can back the @NotNull contract
    // given to callers.
    AbstractTreeBuilder myBuilder = this.myBuilder;
    assert myBuilder != null;
    return myBuilder;
  }

  public Project getProject() {
    return myProject;
  }

  /**
   * Queues an update with no elements to select, so nothing is chained on the callback.
   */
  public final ActionCallback refreshView() {
    return refreshViewAndSelect();
  }

  /**
   * If the builder is disposed, a rejected callback is returned and no work is queued. Otherwise
   * an update is queued, and when it has been processed the given elements are selected. Waiting
   * matters: nodes for newly created elements exist only after the update.
   */
  public final ActionCallback refreshViewAndSelect(final DbElement... elements) {
    if (myBuilder.isDisposed()) {
      return new ActionCallback.Rejected();
    }
    ActionCallback callback = myBuilder.queueUpdate();
    if (elements.length > 0) {
      callback.doWhenProcessed(new Runnable() {
        @Override
        public void run() {
          getTreeBuilder().select(elements, null);
        }
      });
    }
    return callback;
  }

  /**
   * Walks up the structure from each selected element and collects an ancestor-or-self of the
   * requested class. A second, different match returns null. Example: with DbTableElement, two
   * selected columns of the same table both reach that table, which is returned; columns from two
   * tables give null. In strict mode exactly one element must be selected, and only that element
   * itself is checked.
   */
  @Nullable
  public static <T> T getSelectedElementOfType(Class<T> elementClass, boolean strict, AbstractTreeBuilder treeBuilder) {
    Set<Object> selected = treeBuilder.getSelectedElements();
    if (strict && selected.size() != 1) return null;

    T result = null;
    AbstractTreeStructure structure = ObjectUtils.assertNotNull(treeBuilder.getTreeStructure());
    for (Object o : selected) {
      // The loop climbs through getParentElement until it reaches an element with no parent.
      for (Object p = o; p != null; p = structure.getParentElement(p)) {
        if (ReflectionCache.isInstance(p, elementClass)) {
          // Matches are compared by identity, so the same element reached from two selected
          // descendants counts as a single match.
          if (result == null) result = elementClass.cast(p);
          else if (result != p) return null;
        }
        // In strict mode the walk stops after the selected element itself, without looking at its
        // ancestors.
        if (strict) break;
      }
    }
    return result;
  }

  protected void enableDnD() {
    // Drag and drop is not registered in a headless environment, where there is no display to drag
    // on.
    if (!ApplicationManager.getApplication().isHeadlessEnvironment()) {
      DnDManager.getInstance().registerTarget(new MyDnDTarget(), myTree);
      DnDManager.getInstance().registerSource(new MyDnDSource(), myTree);
    }
  }

  @NotNull
  private static ActionGroup createPopupActionGroup() {
    DefaultActionGroup actionGroup = new DefaultActionGroup();
    final DefaultActionGroup group = (DefaultActionGroup)ActionManager.getInstance().getAction("DatabaseViewPopupMenu");
    actionGroup.addAll(group.getChildActionsOrStubs());
    final AnAction umlActionGroup = ActionManager.getInstance().getAction("UML.Group.Simple");
    if (umlActionGroup != null) {
      actionGroup.addSeparator();
      actionGroup.add(umlActionGroup);
    }
    return actionGroup;
  }

  @NotNull
  private ActionToolbar createToolbar() {

    DefaultActionGroup actionGroup = new DefaultActionGroup();
    final DefaultActionGroup group = (DefaultActionGroup)ActionManager.getInstance().getAction("DatabaseViewToolbar");
    actionGroup.addAll(group.getChildActionsOrStubs());

    final AnAction umlActionGroup = ActionManager.getInstance().getAction("UML.Group.Simple");
    if (umlActionGroup != null) {
      actionGroup.addSeparator();
      actionGroup.add(umlActionGroup);
    }
    actionGroup.addSeparator();

    TreeExpander expander = new DefaultTreeExpander(myTree);
    CommonActionsManager actionsManager = CommonActionsManager.getInstance();
    actionGroup.add(actionsManager.createCollapseAllAction(expander, myTree));

    ActionToolbar toolbar = ActionManager.getInstance().createActionToolbar(ActionPlaces.PROJECT_VIEW_TOOLBAR, actionGroup, true);
    toolbar.setTargetComponent(myTree);
    return toolbar;
  }

  /**
   * Nothing is released here directly; the builder, listeners and bus connection were registered
   * with this panel as parent and are disposed through Disposer.
   */
  public void dispose() {
  }

  @Override
  public void performCopy(@NotNull DataContext dataContext) {
    final StringBuilder sb = new StringBuilder();
    boolean newLine = false;
    for (DbElement element : myBuilder.getSelectedElements(DbElement.class)) {
      final String name = DbNodeDescriptor.getElementName(element, myBuilder);
      if (StringUtil.isEmptyOrSpaces(name)) continue;
      if (newLine) {
        sb.append("\n");
      }
      sb.append(name);
      newLine = true;
    }
    CopyPasteManager.getInstance().setContents(new StringSelection(sb.toString()));
  }

  @Override
  public boolean isCopyEnabled(@NotNull DataContext dataContext) {
    // Copy is enabled whenever at least one DbElement is selected, and it is always visible.
    return !getTreeBuilder().getSelectedElements(DbElement.class).isEmpty();
  }

  @Override
  public boolean isCopyVisible(@NotNull DataContext dataContext) {
    return true;
  }

  /**
   * Fills the gear menu with the view-option toggles, with the toolbar toggle placed as a
   * secondary item. It also puts refresh, console and collapse-all buttons on the tool window
   * title, and the refresh and console buttons show only while the panel's own toolbar is hidden.
   */
  public void setupToolWindow(ToolWindowEx toolWindow) {
    final DefaultActionGroup actions = new DefaultActionGroup();
    actions.addAction(new FlattenSchemasAction());
    actions.addAction(new GroupTablesByTypeAction());
    actions.addAction(new SortColumnsAction());
    actions.addAction(new ShowTableConstraints());
    actions.addAction(new ToggleToolbarAction()).setAsSecondary(true);
    toolWindow.setAdditionalGearActions(actions);

    final AnAction consoleTitleAction = new AnAction() {
      @Override
      public void update(AnActionEvent e) {
        // Hidden while the toolbar is shown, so that this console button does not appear in two
        // places.
        e.getPresentation().setVisible(!myViewOptions.SHOW_TOOLBAR);
      }

      @Override
      public void actionPerformed(AnActionEvent e) {
        // The non-strict lookup means a selected table or column still resolves to its data
        // source. The result is null when nothing is selected or the selection spans two data
        // sources.
        DbDataSourceElement element = getSelectedElementOfType(DbDataSourceElement.class, false, getTreeBuilder());
        DatabaseEditorHelper.openConsoleFile(element, null);
      }
    };
    // copyFrom takes over the text, description and shortcuts of the registered console action;
    // the icons are then replaced with the title-bar variants.
    consoleTitleAction.copyFrom(ActionManager.getInstance().getAction("Jdbc.OpenConsole"));
    consoleTitleAction.getTemplatePresentation().setIcon(DatabaseIcons.ConsoleRun);
    consoleTitleAction.getTemplatePresentation().setHoveredIcon(DatabaseIcons.ConsoleRunHover);

    final AnAction baseAction = ActionManager.getInstance().getAction("DatabaseView.SynchronizeAction");
    // Forwards to the registered synchronize action. The event's data context is wrapped so that
    // DATABASE_VIEW_KEY resolves to this panel, which lets the base action find the view even
    // though the event comes from the title bar.
    final AnAction refreshTitleAction = new AnAction() {
      @Override
      public void update(AnActionEvent e) {
        e.getPresentation().setEnabledAndVisible(!myViewOptions.SHOW_TOOLBAR);
      }

      @Override
      public void actionPerformed(AnActionEvent e) {
        baseAction.actionPerformed(new AnActionEvent(e.getInputEvent(), SimpleDataContext.getSimpleContext(DATABASE_VIEW_KEY.getName(), DatabaseView.this, e.getDataContext()),
                                                     e.getPlace(), e.getPresentation(), e.getActionManager(), e.getModifiers()));
      }
    };
    // The button takes its text and shortcuts from the base action before its icons are replaced.
    refreshTitleAction.copyFrom(baseAction);
    refreshTitleAction.getTemplatePresentation().setIcon(DatabaseIcons.SchemaRefresh);
    refreshTitleAction.getTemplatePresentation().setHoveredIcon(DatabaseIcons.SchemaRefreshHover);
    final CommonActionsManager actionsManager = CommonActionsManager.getInstance();

    toolWindow.setTitleActions(new AnAction[]{refreshTitleAction, consoleTitleAction, actionsManager.createCollapseAllHeaderAction(myTree)});
  }

  /**
   * Puts DDL for the selection on the clipboard. Selected tables go out first in one tables() call
   * followed by a new statement, and they are marked as visited. The overridden element() skips
   * anything already visited, and a schema emits all of its tables and marks them. Example: with
   * tables T1 and T2 and a column C selected, T1 and T2 are emitted together, then elements()
   * skips both and emits only C.
   */
  private static void doGenerateDDL(Collection<DbElement> selectedElements) {
    final THashSet<DbElement> visited = new THashSet<DbElement>();
    final DdlBuilder builder = new DdlBuilder() {
      @NotNull
      @Override
      public DdlBuilder element(@NotNull DbElement value) {
        // Set.add returns false for an element already seen, which keeps duplicates and already
        // emitted tables out of the statement.
        if (!visited.add(value)) return this;

        if (value instanceof DbSchemaElement) {
          List<DbTableElement> tables = ((DbSchemaElement)value).getTables();
          visited.addAll(tables);
          tables(tables);
        }

        return super.element(value);
      }
    };
    List<DbTableElement> tables = ContainerUtil.findAll(selectedElements, DbTableElement.class);
    if (!tables.isEmpty()) {
      builder.tables(tables).newStatement();
      // Marking the tables after they are emitted makes the later elements() pass skip them.
      visited.addAll(tables);
    }
    builder.elements(selectedElements);
    CopyPasteManager.getInstance().setContents(new StringSelection(builder.getStatement()));
  }

  @Override
  public Object getData(String dataId) {
    Object data = super.getData(dataId);
    if (data != null) return data;

    if (DATABASE_VIEW_KEY.is(dataId)) {
      return this;
    }
    if (DatabaseDataKeys.DB_PSI_FACADE.is(dataId)) {
      return myDbFacade;
    }
    if (PlatformDataKeys.HELP_ID.is(dataId)) {
      return "reference.tools.datasource";
    }
    if (PlatformDataKeys.DELETE_ELEMENT_PROVIDER.is(dataId)) {
      return new DdlActions.DatabaseDeleteProvider(myProject);
    }
    if (PlatformDataKeys.COPY_PROVIDER.is(dataId)) {
      return this;
    }
    if (LangDataKeys.PSI_ELEMENT_ARRAY.is(dataId)) {
      AbstractTreeBuilder builder = getTreeBuilder();
      // Selected elements are reported only when the builder UI is ready; before that the result
      // is null, so actions see no selection while the tree is still loading.
      if (builder.getUi().isReady()) {
        Set<DbElement> elements = builder.getSelectedElements(DbElement.class);
        return elements.toArray(new DbElement[elements.size()]);
      }
      return null;
    }

    // Collects a Navigatable from the node of each selected path and skips nodes that give none.
    // The LinkedHashSet drops duplicates and keeps the selection order.
    if (CommonDataKeys.NAVIGATABLE_ARRAY.is(dataId)) {
      AbstractTreeBuilder builder = getTreeBuilder();
      TreePath[] paths = builder.getUi().isReady() ? builder.getTree().getSelectionPaths() : null;
      if (paths == null) return null;
      LinkedHashSet<Navigatable> result = new LinkedHashSet<Navigatable>(paths.length);
      for (TreePath path : paths) {
        ContainerUtil.addIfNotNull(result, (Navigatable)getDataFromPath(CommonDataKeys.NAVIGATABLE.getName(), path));
      }
      return result.toArray(new Navigatable[result.size()]);
    }

    // As the last step, the descriptor of the lead selected node is asked for any other key,
    // unless the builder has been disposed.
    return myBuilder.isDisposed()? null : getDataFromPath(dataId, myTree.getSelectionPath());
  }

  @Nullable
  private static Object getDataFromPath(@NotNull String dataId, @Nullable TreePath path) {
    Object lastNode = path == null ? null : path.getLastPathComponent();
    Object userObject = lastNode instanceof DefaultMutableTreeNode ? ((DefaultMutableTreeNode)lastNode).getUserObject() : null;
    if (userObject instanceof DataProvider) {
      return ((DataProvider)userObject).getData(dataId);
    }
    if (userObject instanceof TypeSafeDataProvider) {
      return new TypeSafeDataProviderAdapter((TypeSafeDataProvider)userObject).getData(dataId);
    }
    return null;
  }

  @Nullable
  private DnDTarget findDndTargetAt(Point point) {
    TreePath path = myTree.getClosestPathForLocation(point.x, point.y);
    Object o = path == null ? null : path.getLastPathComponent();
    if (o instanceof DefaultMutableTreeNode) {
      Object userObject = ((DefaultMutableTreeNode)o).getUserObject();
      if (userObject instanceof DbNodeDescriptor) {
        DbElement element = ((DbNodeDescriptor)userObject).getElement();
        DnDTarget target = element.getUserData(DatabaseDataKeys.DND_TARGET_KEY);
        if (target != null) return target;
      }
    }
    return null;
  }

  public static void select(DbElement element, boolean requestFocus) {
    // Selects a single element in its own project's database tool window.
    select(element.getProject(), requestFocus, element);
  }

  /**
   * Gets the tool window, creating and registering it if needed, then refreshes the view and
   * selects the elements once the update has been processed. With requestFocus the tool window is
   * activated first and the refresh runs after activation; otherwise the refresh runs at once.
   */
  public static void select(Project project, boolean requestFocus, final DbElement... elements) {
    final ToolWindow window = getDatabaseToolWindow(project);
    if (window == null) return;
    Runnable runnable = new Runnable() {
      @Override
      public void run() {
        final DatabaseView view = getDatabaseView(window);
        if (view == null) return;
        view.refreshViewAndSelect(elements);
      }
    };
    if (requestFocus) {
      window.activate(runnable);
    }
    else {
      runnable.run();
    }
  }

  @Nullable
  public static ToolWindow getDatabaseToolWindow(Project project) {
    if (project == null) return null;
    ToolWindow window = ToolWindowManager.getInstance(project).getToolWindow(DbPsiFacade.DATABASE_TOOLWINDOW_ID);
    if (window == null) {
      final DatabaseToolWindowFactory factory = new DatabaseToolWindowFactory();
      window = ToolWindowManager.getInstance(project).registerToolWindow(DbPsiFacade.DATABASE_TOOLWINDOW_ID, true, ToolWindowAnchor.RIGHT, project, true);
      factory.createToolWindowContent(project, window);
    }
    return window;
  }

  @Nullable
  private static DatabaseView getDatabaseView(ToolWindow window) {
    Content content = window == null ? null : window.getContentManager().getContent(0);
    final DatabaseView view = content == null ? null : ((DatabaseView)content.getDisposer());
    if (view == null) return null;
    return view;
  }

  /**
   * A group that opens its children as a popup with speed search when clicked. It is enabled only
   * when the data context carries a DbPsiFacade.
   */
  static abstract class PopupActionGroup extends ActionGroup implements DumbAware {
    public PopupActionGroup(String name, String desc, @Nullable Icon icon) {
      super(name, desc, icon);
      setPopup(true);
    }

    @Override
    public void update(AnActionEvent e) {
      super.update(e);
      DbPsiFacade facade = DatabaseDataKeys.DB_PSI_FACADE.getData(e.getDataContext());
      e.getPresentation().setEnabled(facade != null);
    }

    @Override
    public void actionPerformed(AnActionEvent e) {
      final AnAction[] children = getChildren(e);
      // With no children there is nothing to show, so no popup is opened.
      if (children.length == 0) {
        return;
      }
      DefaultActionGroup actions = new DefaultActionGroup(children);
      ListPopup popup = JBPopupFactory.getInstance()
        .createActionGroupPopup(e.getPresentation().getText(), actions, e.getDataContext(), JBPopupFactory.ActionSelectionAid.SPEEDSEARCH,
                                false);
      InputEvent event = e.getInputEvent();
      // A keyboard trigger gets the best position for the context; a mouse or other trigger shows
      // the popup under the component that fired the event.
      if (event instanceof KeyEvent) {
        popup.showInBestPositionFor(e.getDataContext());
      }
      else {
        popup.showUnderneathOf(event.getComponent());
      }
    }
  }

  static class AddAction extends PopupActionGroup {
    public AddAction() {
      super(DatabaseMessages.message("action.name.add.data.source"), DatabaseMessages.message("action.description.add.data.source"),
            IconUtil.getAddIcon());
      setPopup(true);
    }

    @Override
    public void update(AnActionEvent e) {
      final DbPsiFacade dbPsiFacade = DatabaseDataKeys.DB_PSI_FACADE.getData(e.getDataContext());
      Object element = ContainerUtil.getFirstItem(DatabaseView.getSelectedElements(e.getDataContext(), Object.class));
      // Because && binds more tightly than ||, the facade check applies only to an empty
      // selection. A selected data source always enables the action, and any other DbElement
      // enables it when it can be connected to and modified. On a toolbar the action is shown in
      // every case.
      boolean enabled = dbPsiFacade != null && element == null ||
                        element instanceof DbDataSourceElement ||
                        element instanceof DbElement && DbImplUtil.canConnectToAndModify((DbElement)element);
      e.getPresentation().setEnabledAndVisible(enabled || ActionPlaces.isToolbarPlace(e.getPlace()));
    }

    @NotNull
    @Override
    public AnAction[] getChildren(@Nullable AnActionEvent e) {
      if (e == null) {
        return EMPTY_ARRAY;
      }
      final DbPsiFacade facade = DatabaseDataKeys.DB_PSI_FACADE.getData(e.getDataContext());
      if (facade == null) return EMPTY_ARRAY;

      ArrayList<AnAction> actions = new ArrayList<AnAction>();

      for (DbPsiManager manager : facade.getDbManagers()) {
        if (manager instanceof DbPsiManagerSpi) {
          addTemplateActions(facade, (DbPsiManagerSpi)manager, actions, manager.getDataSourceTemplates());
        }
      }

      actions.add(new Separator());
      actions.add(new DdlActions.AddColumnAction());
      actions.add(new DdlActions.AddTableAction());
      actions.add(new DdlActions.AddIndexAction());
      actions.add(new DdlActions.AddPrimaryKeyAction());
      actions.add(new DdlActions.AddForeignKeyAction());
      actions.add(new Separator());
      actions.add(new ImportAction());

      return actions.toArray(new AnAction[actions.size()]);
    }

    /**
     * Recursive: a template with sub-configurations becomes a nested popup group whose children
     * are built only when that group is opened. A leaf template becomes an action that creates a
     * new data source from the template and opens it in the data sources editor.
     */
    private static void addTemplateActions(final DbPsiFacade facade, final DbPsiManagerSpi manager, final List<AnAction> actions, final DataSourceTemplate[] templates) {
      for (final DataSourceTemplate template : templates) {
        final DataSourceTemplate[] subs = template.getSubConfigurations();
        if (subs != null) {
          actions.add(new PopupActionGroup(template.getFullName(), null, template.getIcon(0)) {
            @NotNull
            @Override
            public AnAction[] getChildren(@Nullable AnActionEvent e) {
              List<AnAction> subActions = new ArrayList<AnAction>();
              addTemplateActions(facade, manager, subActions, subs);
              return subActions.toArray(new AnAction[subActions.size()]);
            }

            @Override
            public void update(AnActionEvent e) {
              // Nested groups are always enabled, which replaces the base check for a facade in
              // the context.
              e.getPresentation().setEnabled(true);
            }
          });
        }
        else {
          actions.add(new DumbAwareAction(template.getName(), null, template.getIcon(0)) {
            public void actionPerformed(AnActionEvent e) {
              final DataSourceInfo newDS = template.createDataSource(facade.getProject(), null, null);
              // The cast expects the facade to be DbPsiFacadeImpl, which provides the wrapper
              // element for the new data source.
              DataSourcesEditDialog.showDataSourcesEditor(facade, ((DbPsiFacadeImpl)facade).createDataSourceWrapperElement(newDS, manager), true);
            }
          });
        }
      }
    }
  }

  static class DropAction extends PopupActionGroup {
    public DropAction() {
      super(DatabaseMessages.message("action.name.drop.title"),
            DatabaseMessages.message("action.name.drop.desc"),
            IconUtil.getRemoveIcon());
    }

    public void update(AnActionEvent e) {
      DbElement element = ContainerUtil.getFirstItem(DatabaseView.getSelectedElements(e.getDataContext(), DbElement.class));
      // Enabled only when the first selected element is a table, or the child of a table, and can
      // be connected to and modified; otherwise the action is hidden as well.
      boolean enabled = (element instanceof DbTableElement || element != null && element.getDbParent() instanceof DbTableElement) &&
                        DbImplUtil.canConnectToAndModify(element);
      e.getPresentation().setEnabledAndVisible(enabled);
    }

    @NotNull
    @Override
    public AnAction[] getChildren(@Nullable AnActionEvent e) {
      // Without an event or a facade no drop actions are offered; otherwise the children are the
      // primary-key and foreign-key drop actions.
      if (e == null) return EMPTY_ARRAY;
      final DbPsiFacade facade = DatabaseDataKeys.DB_PSI_FACADE.getData(e.getDataContext());
      if (facade == null) return EMPTY_ARRAY;

      ArrayList<AnAction> actions = new ArrayList<AnAction>();

      actions.add(new DdlActions.DropPrimaryKeyAction());
      actions.add(new DdlActions.DropForeignKeyAction());

      return actions.toArray(new AnAction[actions.size()]);
    }
  }

  static abstract class AddDataSourceAction extends DumbAwareAction {
    public AddDataSourceAction(String text, @Nullable String description, @Nullable Icon icon) {
      super(text, description, icon);
    }

    @Override
    public void update(AnActionEvent e) {
      // On a toolbar the action is always available, whatever is selected.
      if (ActionPlaces.isToolbarPlace(e.getPlace())) {
        e.getPresentation().setEnabledAndVisible(true);
        return;
      }
      Set<DbElement> element = DatabaseView.getSelectedElements(e.getDataContext(), DbElement.class);
      // A selection of two or more elements is mapped to Boolean.TRUE, which is neither null nor a
      // data source, so the action is disabled. Example: with two data sources selected, item is
      // TRUE and the action is hidden; with one data source or nothing selected it is shown.
      Object item = element.size() <= 1 ? ContainerUtil.getFirstItem(element) : Boolean.TRUE;
      boolean enabled = item == null || item instanceof DbDataSourceElement;
      e.getPresentation().setEnabledAndVisible(enabled);
    }
  }

  static class ImportAction extends AddDataSourceAction {
    public ImportAction() {
      super(DatabaseMessages.message("action.title.import.datasources"),
            DatabaseMessages.message("action.title.import.datasources"),
            AllIcons.Javaee.DataSourceImport);
    }

    @Override
    public void actionPerformed(AnActionEvent e) {
      final DbPsiFacade facade = DatabaseDataKeys.DB_PSI_FACADE.getData(e.getDataContext());
      if (facade == null) return;
      doImportAction(facade);
    }

    /**
     * Asks every DataSourceInfoProvider extension for candidates under a modal progress dialog
     * that cannot be cancelled, and collects the pairs of element and info. It then shows a
     * warning if none were found, or otherwise opens the editor with all the candidates.
     */
    private static void doImportAction(final DbPsiFacade facade) {
      final Project project = facade.getProject();
      final ArrayList<Pair<PsiElement, DataSourceInfoProvider.DataSourceInfo>> variants = new ArrayList<Pair<PsiElement, DataSourceInfoProvider.DataSourceInfo>>();

      final DataSourceInfoProvider[] infoProviders = Extensions.getExtensions(DataSourceInfoProvider.EP_NAME);

      ProgressManager.getInstance().runProcessWithProgressSynchronously(new Runnable() {
        @Override
        public void run() {
          ProgressIndicator indicator = ProgressManager.getInstance().getProgressIndicator();
          indicator.setIndeterminate(false);
          indicator.setText(DatabaseMessages.message("message.discovering.datasources.to.import"));

          double totalProgress = infoProviders.length;
          double curProgress = 0;

          for (DataSourceInfoProvider infoProvider : infoProviders) {
            // The fraction advances before each provider runs: with 4 providers it shows 0.25,
            // 0.5, 0.75 and 1.0.
            indicator.setFraction(++curProgress / totalProgress);

            // The label drops the DataSourceInfoProvider suffix from the provider's class name, so
            // FooDataSourceInfoProvider is shown as Foo.
            final String simpleName = StringUtil.trimEnd(infoProvider.getClass().getSimpleName(), DataSourceInfoProvider.class.getSimpleName());
            indicator.setText2("[" + simpleName + "] analyzing " + project.getName() + "...");
            Collection<Pair<PsiElement, DataSourceInfoProvider.DataSourceInfo>> map = infoProvider.getDataSources(project);
            variants.addAll(map);
          }
        }
      }, DatabaseMessages.message("dialog.title.import.datasources"), false, project);

      if (variants.isEmpty()) {
        Messages.showMessageDialog(project, DatabaseMessages.message("message.no.datasources.to.import.found"), DatabaseMessages
          .message("dialog.title.import.datasources"), Messages.getWarningIcon());
      }
      else {
        DataSourcesEditDialog.showDataSourcesEditor(facade, variants);
      }
    }
  }

  static class DisconnectAction extends DumbAwareAction {
    public DisconnectAction() {
      super("Disconnect", null, AllIcons.Actions.Suspend);
    }

    @Override
    public void update(AnActionEvent e) {
      // Enabled when any selected element belongs to a LocalDataSource that has active
      // configurations; each data source is checked once, keyed by its unique id. The strict flag
      // records whether a data source node itself is selected. In popups the action is visible
      // only then, and elsewhere it is always visible.
      final Project project = getEventProject(e);
      PsiElement[] elements = LangDataKeys.PSI_ELEMENT_ARRAY.getData(e.getDataContext());
      boolean enabled = false, strict = false;
      if (project != null && elements != null && elements.length > 0) {
        JdbcDriverManager manager = JdbcDriverManager.getDriverManager(project);
        Set<String> visited = ContainerUtil.newHashSet();
        for (PsiElement element : elements) {
          DbDataSourceElement dataSource = element instanceof DbElement ? ((DbElement)element).getDataSource() : null;
          Object delegate = dataSource != null ? dataSource.getDelegate() : null;
          LocalDataSource localDataSource = delegate instanceof LocalDataSource ? (LocalDataSource)delegate : null;
          if (localDataSource != null && visited.add(localDataSource.getUniqueId())) {
            strict |= element == dataSource;
            // Once the action is enabled, the remaining data sources skip the lookup of active
            // configurations.
            if (!enabled && !manager.getActiveConfigurations(localDataSource).isEmpty()) {
              enabled = true;
            }
          }
        }
      }
      boolean inPopup = ActionPlaces.isPopupPlace(e.getPlace());
      e.getPresentation().setEnabled(enabled);
      e.getPresentation().setVisible(inPopup && strict || !inPopup);
    }

    @Override
    public void actionPerformed(AnActionEvent e) {
      // Collects each distinct local data source that still has active configurations, asks for
      // confirmation, and releases the driver of each one only after OK.
      final Project project = getEventProject(e);
      PsiElement[] elements = LangDataKeys.PSI_ELEMENT_ARRAY.getData(e.getDataContext());
      if (project == null || elements == null || elements.length == 0) return;
      JdbcDriverManager manager = JdbcDriverManager.getDriverManager(project);
      List<LocalDataSource> dataSources = ContainerUtil.newArrayList();
      Set<String> visited = ContainerUtil.newHashSet();
      for (PsiElement element : elements) {
        DbDataSourceElement dataSource = element instanceof DbElement ? ((DbElement)element).getDataSource() : null;
        Object delegate = dataSource != null ? dataSource.getDelegate() : null;
        LocalDataSource localDataSource = delegate instanceof LocalDataSource ? (LocalDataSource)delegate : null;
        if (localDataSource != null && visited.add(localDataSource.getUniqueId())) {
          if (!manager.getActiveConfigurations(localDataSource).isEmpty()) {
            dataSources.add(localDataSource);
          }
        }
      }
      final String message;
      // Exactly one data source uses the named confirmation message; any other count is shown as
      // an HTML ordered list of names.
      if (dataSources.size() == 1) {
        message = DatabaseMessages.message("confirmation.text.close.data.source.connection", dataSources.get(0).getName());
      }
      else {
        StringBuilder sb = new StringBuilder();
        sb.append("<ol>");
        for (LocalDataSource dataSource : dataSources) {
          sb.append("<li>").append(dataSource.getName()).append("</li>\n");
        }
        sb.append("</ol>");
        message = XmlStringUtil.wrapInHtml(sb);
      }
      int ret = Messages.showOkCancelDialog(
        message, "Confirm Disconnect", Messages.getWarningIcon());
      if (ret != Messages.OK) return;
      for (LocalDataSource dataSource : dataSources) {
        manager.releaseDriver(dataSource, null);
      }
    }
  }

  static class CopyAction extends AnAction implements DumbAware {
    public CopyAction() {
      super(DatabaseMessages.message("action.name.copy.data.source"),
            DatabaseMessages.message("action.description.copy.data.source"),
            PlatformIcons.COPY_ICON);
    }

    @Override
    public void update(AnActionEvent e) {
      // Enabled only when exactly one data source element is selected. In popups the action is
      // hidden when disabled; elsewhere it stays visible.
      PsiElement[] elements = LangDataKeys.PSI_ELEMENT_ARRAY.getData(e.getDataContext());
      boolean enabled = elements != null && elements.length == 1 && elements[0] instanceof DbDataSourceElement;
      e.getPresentation().setEnabled(enabled);
      e.getPresentation().setVisible(enabled || !ActionPlaces.isPopupPlace(e.getPlace()));
    }

    @Override
    public void actionPerformed(AnActionEvent e) {
      final DbPsiFacade facade = DatabaseDataKeys.DB_PSI_FACADE.getData(e.getDataContext());
      if (facade == null) return;

      final PsiElement[] elements = LangDataKeys.PSI_ELEMENT_ARRAY.getData(e.getDataContext());
      if (elements == null || elements.length != 1 || !(elements[0] instanceof DbDataSourceElement)) return;
      final DbDataSourceElement element = (DbDataSourceElement)elements[0];
      final DataSourceTemplate template = element.getTemplate();
      if (template == null) return;
      DatabaseView view = DATABASE_VIEW_KEY.getData(e.getDataContext());
      if (view == null) return;

      // The copy starts from the element's template and its current delegate, under a new name
      // from DbUtil.createNewDataSourceName based on the original name. The casts expect the
      // delegate to be a DataSourceInfo and the manager to be a DbPsiManagerSpi.
      DataSourceInfo dsCopy = template.createDataSource(element.getProject(), (DataSourceInfo)element.getDelegate(),
                                                        DbUtil.createNewDataSourceName(facade.getProject(), element.getName()));
      DbDataSourceElement newElement = ((DbPsiFacadeImpl)facade).createDataSourceWrapperElement(dsCopy, (DbPsiManagerSpi)element.getDbManager());
      DataSourcesEditDialog.showDataSourcesEditor(facade, newElement, true);
    }
  }

  static class GenerateDDLAction extends AnAction implements DumbAware {
    public GenerateDDLAction() {
      super(DatabaseMessages.message("action.text.generate.ddl"), null, DatabaseIcons.ExportDDL);
    }

    @Override
    public void update(AnActionEvent e) {
      DatabaseView view = DatabaseView.DATABASE_VIEW_KEY.getData(e.getDataContext());
      AbstractTreeBuilder builder = view == null ? null : view.getTreeBuilder();
      // Enabled only when the builder reports ready and at least one DbElement is selected; on a
      // toolbar the action stays visible while disabled.
      boolean enabled = builder != null && builder.getReady(view).isDone() && !builder.getSelectedElements(DbElement.class).isEmpty();
      e.getPresentation().setEnabled(enabled);
      e.getPresentation().setVisible(enabled || ActionPlaces.isToolbarPlace(e.getPlace()));
    }

    @Override
    public void actionPerformed(AnActionEvent e) {
      final DatabaseView view = DatabaseView.DATABASE_VIEW_KEY.getData(e.getDataContext());
      if (view == null) return;
      // Generates DDL for every selected DbElement and puts the text on the clipboard.
      doGenerateDDL(view.getTreeBuilder().getSelectedElements(DbElement.class));
    }
  }

  private class MyDnDTarget implements DnDNativeTarget {
    @Override
    public boolean update(DnDEvent aEvent) {
      // A drop is first offered to the target of the node under the pointer. If that target is
      // absent or refuses, the drop is allowed when any manager can create data sources from the
      // dragged files, or on a Mac when the dragged object resolves to no files.
      Point point = aEvent.getPointOn(myTree);
      DnDTarget target = findDndTargetAt(point);
      boolean targetOk = target != null && aEvent.delegateUpdateTo(target);
      boolean ok = targetOk;
      if (!ok) {
        final Collection<VirtualFile> files = FileCopyPasteUtil.getVirtualFileListFromAttachedObject(aEvent.getAttachedObject());
        for (DbPsiManager manager : myDbFacade.getDbManagers()) {
          // Each manager is asked and the answers are OR-ed, so one manager that accepts is
          // enough.
          ok |= manager.canCreateDataSourceByFiles(files);
        }
        ok |= SystemInfo.isMac && files.isEmpty();
      }
      aEvent.setDropPossible(ok);
      if (ok) {
        RelativeRectangle rectangle;
        if (targetOk) {
          // When a node target accepted, only that row is highlighted; otherwise the whole panel
          // is. The row bounds come from the same closest path that findDndTargetAt used.
          Rectangle bounds = ObjectUtils.assertNotNull(myTree.getPathBounds(myTree.getClosestPathForLocation(point.x, point.y)));
          rectangle = new RelativeRectangle(myTree, bounds);
        } else {
          Rectangle bounds = getBounds();
          rectangle = new RelativeRectangle(DatabaseView.this, bounds);
        }
        aEvent.setHighlighting(rectangle, DnDEvent.DropTargetHighlightingType.RECTANGLE);
      }
      return ok;
    }

    @Override
    public void cleanUpOnLeave() {
    }

    @Override
    public void updateDraggedImage(Image image, Point dropPoint, Point imageOffset) {
    }

    @Override
    public void drop(DnDEvent aEvent) {
      // The target is resolved again and asked to confirm through delegateUpdateTo before the drop
      // is passed to it. Otherwise every manager creates data sources from the dropped files, and
      // the new ones are selected in the focused tool window.
      DnDTarget target = findDndTargetAt(aEvent.getPointOn(myTree));
      if (target != null && aEvent.delegateUpdateTo(target)) {
        aEvent.delegateDropTo(target);
      } else {
        Collection<DbDataSourceElement> newElements = new ArrayList<DbDataSourceElement>();
        final Collection<VirtualFile> files = FileCopyPasteUtil.getVirtualFileListFromAttachedObject(aEvent.getAttachedObject());
        for (DbPsiManager manager : myDbFacade.getDbManagers()) {
          newElements.addAll(manager.createDataSourceByFiles(files));
        }
        DatabaseView.select(myProject, true, newElements.toArray(new DbElement[newElements.size()]));
      }
    }
  }

  private class MyDnDSource implements DnDSource {
    @Override
    public boolean canStartDragging(DnDAction action, Point dragOrigin) {
      // Dragging may start only when the builder is ready and something is selected; the
      // transferable carries the selected elements.
      final AbstractTreeBuilder builder = getTreeBuilder();
      return builder.getReady(DatabaseView.this).isDone() && !builder.getSelectedElements().isEmpty();
    }

    @Override
    public DnDDragStartBean startDragging(DnDAction action, Point dragOrigin) {
      return new DnDDragStartBean(new MyTransferable(getTreeBuilder().getSelectedElements().toArray()), dragOrigin);
    }

    @Override
    public Pair<Image, Point> createDraggedImage(DnDAction action, Point dragOrigin) {
      // Renders the first selected row's icon and colored text into a transparent ARGB image. For
      // each further selected row the count grows, shown as a suffix in error attributes: with 3
      // rows selected the image reads " +2". The image is anchored at offset 0,0.
      JTree tree = getTreeBuilder().getTree();
      final TreePath[] paths = tree.getSelectionPaths();

      DefaultMutableTreeNode node = (DefaultMutableTreeNode)paths[0].getLastPathComponent();
      PresentableNodeDescriptor nodeDescriptor = (PresentableNodeDescriptor)node.getUserObject();
      SimpleColoredComponent c = new SimpleColoredComponent();
      c.setForeground(tree.getForeground());
      c.setBackground(tree.getBackground());
      c.setIcon(nodeDescriptor.getPresentation().getIcon(false));
      for (PresentableNodeDescriptor.ColoredFragment fragment : nodeDescriptor.getPresentation().getColoredText()) {
        c.append(fragment.getText(), fragment.getAttributes());
      }
      if (paths.length > 1) {
        c.append(" +" + (paths.length - 1), SimpleTextAttributes.ERROR_ATTRIBUTES);
      }
      Dimension size = c.getPreferredSize();
      // The component has to be sized to its preferred size before painting, or it would paint
      // into a zero-sized area.
      c.setSize(size);

      BufferedImage image = UIUtil.createImage(size.width, size.height, BufferedImage.TYPE_INT_ARGB);
      // A non-opaque component leaves its background unpainted, so the image stays transparent
      // around the text.
      c.setOpaque(false);

      Graphics2D g = image.createGraphics();
      c.paint(g);
      // The Graphics2D is disposed right after painting because it was created here for this one
      // image.
      g.dispose();

      return Pair.create(image, new Point(0, 0));
    }

    @Override
    public void dragDropEnd() {
    }

    @Override
    public void dropActionChanged(int gestureModifiers) {
    }
  }

  private static class MyTransferable implements Transferable {
    private final Object[] myObjects;

    public MyTransferable(Object[] objects) {
      // The array is stored as passed in, and the object flavor hands out that same array.
      myObjects = objects;
    }

    @Override
    public DataFlavor[] getTransferDataFlavors() {
      return new DataFlavor[]{
        DataFlavor.stringFlavor,
        DnDEventImpl.ourDataFlavor
      };
    }

    @Override
    public boolean isDataFlavorSupported(DataFlavor flavor) {
      // Only the two flavors listed by getTransferDataFlavors are reported as supported.
      return DataFlavor.stringFlavor.equals(flavor) || DnDEventImpl.ourDataFlavor.equals(flavor);
    }

    @Override
    public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException {
      // The text flavor joins the names of the PsiNamedElement objects with newlines and skips
      // other objects. The object flavor returns the stored array, and any other flavor throws.
      if (DataFlavor.stringFlavor.equals(flavor)) {
        StringBuilder sb = new StringBuilder();
        for (Object object : myObjects) {
          if (object instanceof PsiNamedElement) {
            // A separator is written only once the buffer holds text, so the first name has no
            // leading newline.
            if (sb.length() > 0) sb.append("\n");
            sb.append(((PsiNamedElement)object).getName());
          }
        }
        return sb.toString();
      }
      if (DnDEventImpl.ourDataFlavor.equals(flavor)) {
        return myObjects;
      }
      throw new UnsupportedFlavorException(flavor);
    }
  }

  private class FlattenSchemasAction extends ToggleAction implements DumbAware {
    private FlattenSchemasAction() {
      super("Flatten Schemas");
    }

    @Override
    public boolean isSelected(AnActionEvent e) {
      return myViewOptions.FLATTEN;
    }

    @Override
    public void setSelected(AnActionEvent e, boolean state) {
      // An unchanged state returns early, so clicking the selected item again does not rebuild the
      // tree.
      if (state == myViewOptions.FLATTEN) return;
      myViewOptions.FLATTEN = state;
      // The structure reads FLATTEN when it builds nodes, so the tree has to be refreshed for the
      // new layout to show.
      refreshView();
    }
  }

  private class GroupTablesByTypeAction extends ToggleAction implements DumbAware {
    private GroupTablesByTypeAction() {
      super("Group Tables by Type");
    }

    @Override
    public boolean isSelected(AnActionEvent e) {
      return myViewOptions.GROUP_BY_TYPE;
    }

    @Override
    public void setSelected(AnActionEvent e, boolean state) {
      // An early return on an unchanged state avoids a needless refresh; the comparator reads
      // GROUP_BY_TYPE only when it sorts during an update.
      if (state == myViewOptions.GROUP_BY_TYPE) return;
      myViewOptions.GROUP_BY_TYPE = state;
      refreshView();
    }
  }

  private class ShowTableConstraints extends ToggleAction implements DumbAware {
    private ShowTableConstraints() {
      super("Show Table Constraints");
    }

    @Override
    public boolean isSelected(AnActionEvent e) {
      return myViewOptions.SHOW_TABLE_CONSTRAINTS;
    }

    @Override
    public void setSelected(AnActionEvent e, boolean state) {
      // Returns early when the state is unchanged; otherwise it stores the flag and refreshes, so
      // the new option is used when the tree is rebuilt.
      if (state == myViewOptions.SHOW_TABLE_CONSTRAINTS) return;
      myViewOptions.SHOW_TABLE_CONSTRAINTS = state;
      refreshView();
    }
  }

  private class SortColumnsAction extends ToggleAction implements DumbAware {
    private SortColumnsAction() {
      super("Sort Columns");
    }

    @Override
    public boolean isSelected(AnActionEvent e) {
      return myViewOptions.SORT_CHILDREN;
    }

    @Override
    public void setSelected(AnActionEvent e, boolean state) {
      // Returns early when unchanged. Turning sorting off makes the comparator use column indexes
      // as weights on the next refresh.
      if (state == myViewOptions.SORT_CHILDREN) return;
      myViewOptions.SORT_CHILDREN = state;
      refreshView();
    }
  }

  private class ToggleToolbarAction extends ToggleAction implements DumbAware {
    private ToggleToolbarAction() {
      super("Show Toolbar");
    }

    @Override
    public boolean isSelected(AnActionEvent e) {
      return myViewOptions.SHOW_TOOLBAR;
    }

    @Override
    public void setSelected(AnActionEvent e, boolean state) {
      if (state == myViewOptions.SHOW_TOOLBAR) return;
      myViewOptions.SHOW_TOOLBAR = state;
      // The toolbar is added or removed at once, because initComponents reads SHOW_TOOLBAR only
      // during construction. The title-bar refresh and console buttons read the flag in their
      // update methods and so appear or disappear to match.
      setToolbar(state? createToolbar().getComponent() : null);
      refreshView();
    }
  }
}
