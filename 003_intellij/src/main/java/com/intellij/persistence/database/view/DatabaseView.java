/*
 * Shows a project's database elements (data sources, schemas, tables, columns) as a tool-window
 * tree and hosts the actions that work on them. The constructor builds the tree and an
 * AbstractTreeBuilder fed by DatabaseStructure. It also subscribes to facade, driver-manager and
 * settings changes, so each change queues a tree rebuild through refreshView. Selection reaches
 * actions through getData, which answers with the view, the facade or the selected PSI elements.
 * Actions find the view via DATABASE_VIEW_KEY. One shared DatabaseViewOptions object is read by
 * the structure and comparator and written by the gear toggles, and each toggle refreshes the view
 * after changing it.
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
import com.intellij.persistence.database.view.ui.DataSourceManagerDialog;
import com.intellij.pom.Navigatable;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiNamedElement;
import com.intellij.psi.util.PsiUtilCore;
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
import com.intellij.util.PairConsumer;
import com.intellij.util.PlatformIcons;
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
import java.util.Comparator;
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
 * Tool-window panel that owns the database tree, acts as its copy provider and is the parent
 * disposable for the builder and all listeners registered in the constructor.
 */
public class DatabaseView extends SimpleToolWindowPanel implements Disposable, CopyProvider {
  /**
   * Key under which getData returns this view; CopyAction, GenerateDDLAction and the title refresh
   * action use it to reach the view from a data context.
   */
  public static final DataKey<DatabaseView> DATABASE_VIEW_KEY = DataKey.create("DATABASE_VIEW_KEY");

  private final Project myProject;
  /**
   * Source of data sources and database managers; its modification count drives refreshView and
   * its data-source list decides the empty-tree hint.
   */
  private final DbPsiFacade myDbFacade;
  private final Tree myTree;
  /**
   * Builder that fills myTree from DatabaseStructure and orders siblings with the weight
   * comparator below; every selection query and queued update goes through it.
   */
  private final AbstractTreeBuilder myBuilder;
  /**
   * Per-project options shared with DatabaseStructure and the comparator; the toggle actions
   * mutate its fields directly and then call refreshView so the tree picks up the new values.
   */
  private final DatabaseViewOptions myViewOptions;

  public DatabaseView(Project project) {
    super(true, true);
    myProject = project;
    myDbFacade = DbPsiFacade.getInstance(project);
    myTree = new JBTreeWithHintProvider() {
      @Nullable
      @Override
      public Color getFileColorFor(Object object) {
        // Colors are returned only when both the global colour switch and the database-view switch
        // are on; otherwise rows get no colour.
        DatabaseColorManager.LocalColors state = DatabaseColorManager.getLocalColorManager(DatabaseView.this.getProject()).getState();
        if (state.useColors && state.inDatabaseView) {
          // Tree nodes may hand in either a descriptor or the raw element, so the descriptor is
          // unwrapped first; anything that is not a DbElement gets no colour.
          Object o = object instanceof NodeDescriptor ? ((NodeDescriptor<?>)object).getElement() : object;
          return o instanceof DbElement ? DatabaseColorManager.getColor((DbElement)o) : null;
        }
        return null;
      }

      @Override
      public boolean isFileColorsEnabled() {
        return ProjectViewTree.isFileColorsEnabledFor(this);
      }
    };
    myViewOptions = DatabaseViewOptions.getViewOptions(myProject);
    // The root node is a throwaway DefaultMutableTreeNode; the builder replaces its content from
    // DatabaseStructure during initRootNode.
    myBuilder = new AbstractTreeBuilder(myTree, new DefaultTreeModel(new DefaultMutableTreeNode()),
                                        new DatabaseStructure(myDbFacade, myViewOptions),
                                        new WeightBasedComparator(true) {
      @Override
      protected int getWeight(NodeDescriptor o1) {
        Object element = o1.getElement();
        if (!myViewOptions.SORT_CHILDREN && element instanceof DbColumnElementImpl) {
          return ((DbColumnElementImpl)element).getIndex();
        }
        else if (myViewOptions.GROUP_BY_TYPE && element instanceof DatabaseTableLongInfo) {
          return super.getWeight(o1) + ((DatabaseTableLongInfo)element).getTableType().ordinal();
        }
        return super.getWeight(o1);
      }

      @Override
      protected int compareWeights(int w1, int w2) {
        // Plain subtraction, so a lower weight sorts earlier; ties fall through to the
        // comparator's name ordering.
        return w1 - w2;
      }
    }
    );
    // Registering the builder under this view ties its lifetime to the panel, so disposing the
    // view disposes the builder and its tree UI.
    Disposer.register(this, myBuilder);
    initComponents();
    // Collapses everything below the first level, so only data sources show at start-up.
    TreeUtil.collapseAll(myTree, 1);

    // Set after initComponents, which sets single selection, so the discontiguous multi-selection
    // mode is the one that stays in effect.
    myTree.getSelectionModel().setSelectionMode(TreeSelectionModel.DISCONTIGUOUS_TREE_SELECTION);
    // Any change to the facade's modification count updates the empty-text hint and queues a full
    // tree update; registering with this as parent removes the listener when the view is disposed.
    myDbFacade.addModificationTrackerListener(new ModificationTrackerListener<DbPsiFacade>() {
      public void modificationCountChanged(DbPsiFacade modificationTracker) {
        refreshView();
      }
    }, this);

    final JdbcDriverManager driverManager = JdbcDriverManager.getDriverManager(project);
    // Driver changes, such as connecting or disconnecting, only queue a builder update without
    // touching the empty-text hint.
    driverManager.addModificationTrackerListener(new ModificationTrackerListener<JdbcDriverManager>() {
      @Override
      public void modificationCountChanged(JdbcDriverManager source) {
        getTreeBuilder().queueUpdate(false);
      }
    }, this);
    enableDnD();

    // Application-wide database settings changes also refresh the view; the bus connection is
    // closed when this view is disposed.
    ApplicationManager.getApplication().getMessageBus().connect(this)
      .subscribe(DatabaseSettings.TOPIC, new DatabaseSettings.Listener() {
        @Override
        public void settingsChanged() {
          refreshView();
        }
      });
  }

  /**
   * Filters the data context's PSI element array down to instances of aClass, keeping their order
   * and dropping duplicates. Returns an empty set when the context has no array or it is empty.
   * The result set is created fresh on each call.
   */
  @NotNull
  public static <T extends DbElement> Set<T> getSelectedElements(@NotNull DataContext dataContext, Class<T> aClass) {
    PsiElement[] elements = LangDataKeys.PSI_ELEMENT_ARRAY.getData(dataContext);
    if (elements == null || elements.length == 0) return Collections.emptySet();
    Set<T> result = ContainerUtil.newLinkedHashSet();
    for (PsiElement element : elements) {
      if (aClass.isInstance(element)) result.add((T)element);
    }
    return result;
  }

  private void initComponents() {
    // Initialises the root before the tree is configured and the scroll pane is built, so the
    // builder has a root node when the tree first paints.
    myBuilder.initRootNode();

    myTree.setDragEnabled(false);
    myTree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
    myTree.setShowsRootHandles(true);
    UIUtil.setLineStyleAngled(myTree);

    myTree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
    // Sets the placeholder text shown while the tree has no visible rows.
    updateEmptyText();
    // Double-click opens the selected element's source through the navigatable the node provides.
    EditSourceOnDoubleClickHandler.install(myTree);
    ToolTipManager.sharedInstance().registerComponent(myTree);

    TreeUtil.installActions(myTree);
    // Enables typing to jump to matching nodes.
    new TreeSpeedSearch(myTree);
    // The root is hidden, so data sources appear as top-level rows.
    myTree.setRootVisible(false);

    // The popup menu is the registered DatabaseViewPopupMenu group, with the diagram group
    // appended when that group exists.
    PopupHandler.installPopupHandler(myTree, createPopupActionGroup(), "J2EEAttributesViewPopup", ActionManager.getInstance());
    setContent(ScrollPaneFactory.createScrollPane(myTree));

    // The toolbar is built only when the option is on; ToggleToolbarAction adds or removes it
    // later.
    if (myViewOptions.SHOW_TOOLBAR) {
      setToolbar(createToolbar().getComponent());
    }
  }

  /**
   * Chooses the hint shown in an empty tree. Without data sources it names the shortcut of the
   * NewElement action when one is bound, or the context menu otherwise. With data sources, an
   * empty tree means nodes are still being built, so it shows "Loading...".
   */
  private void updateEmptyText() {
    String text;
    if (myDbFacade.getDataSources().isEmpty()) {
      String shortcut = KeymapUtil.getFirstKeyboardShortcutText(ActionManager.getInstance().getAction("NewElement"));
      if (StringUtil.isNotEmpty(shortcut)) {
        text = "Create a data source with " + shortcut;
      } else {
        text = "Create a data source with context menu";
      }
    } else {
      text = "Loading...";
    }
    myTree.getEmptyText().setText(text);
  }

  @NotNull
  public AbstractTreeBuilder getTreeBuilder() {
    return myBuilder;
  }

  public Project getProject() {
    return myProject;
  }

  /**
   * Updates the empty-text hint, because the data-source count may have changed, then queues an
   * asynchronous rebuild; the returned callback completes when the builder finishes that update.
   */
  private ActionCallback refreshView() {
    updateEmptyText();
    return myBuilder.queueUpdate();
  }

  /**
   * Returns an already rejected callback once the builder is disposed, so callers can chain on the
   * result without checking disposal; otherwise the callback is marked done when the builder has
   * selected the elements.
   */
  public final ActionCallback selectElements(final DbElement... elements) {
    if (myBuilder.isDisposed()) return new ActionCallback.Rejected();
    final ActionCallback callback = new ActionCallback();
    getTreeBuilder().select(elements, callback.createSetDoneRunnable());
    return callback;
  }

  /**
   * Finds one element of elementClass for the current selection. In strict mode, exactly one node
   * must be selected and only that node is tested. Otherwise each selected node and its ancestors
   * are walked. The first match is kept, and a different match returns null. Example: two columns
   * of table T, searched for a table, both reach T and T is returned; columns of T and U return
   * null.
   */
  @Nullable
  public static <T> T getSelectedElementOfType(Class<T> elementClass, boolean strict, AbstractTreeBuilder treeBuilder) {
    Set<Object> selection = treeBuilder.getSelectedElements();
    if (strict && selection.size() != 1) return null;
    T result = null;
    // The structure supplies parent elements for the ancestor walk; a builder without a structure
    // fails this assertion.
    AbstractTreeStructure structure = ObjectUtils.assertNotNull(treeBuilder.getTreeStructure());
    for (Object element : selection) {
      Object o = element;
      while (o != null) {
        if (elementClass.isInstance(o)) {
          if (result == null) result = elementClass.cast(o);
          else if (result != o) return null;
        }
        // In strict mode only the selected node itself is tested, never its parents.
        if (strict) break;
        o = structure.getParentElement(o);
      }
    }
    return result;
  }

  protected void enableDnD() {
    // Drag-and-drop registration is skipped in headless environments, such as tests, because there
    // is no UI to attach it to.
    if (!ApplicationManager.getApplication().isHeadlessEnvironment()) {
      DnDManager.getInstance().registerTarget(new MyDnDTarget(), myTree);
      DnDManager.getInstance().registerSource(new MyDnDSource(), myTree);
    }
  }

  @NotNull
  private static ActionGroup createPopupActionGroup() {
    DefaultActionGroup actionGroup = new DefaultActionGroup();
    AnAction group = ActionManager.getInstance().getAction("DatabaseViewPopupMenu");
    actionGroup.addAll(((DefaultActionGroup)group).getChildActionsOrStubs());
    addDiagramAction(actionGroup);
    return actionGroup;
  }

  @NotNull
  private ActionToolbar createToolbar() {
    DefaultActionGroup actionGroup = new DefaultActionGroup();
    AnAction group = ActionManager.getInstance().getAction("DatabaseViewToolbar");
    actionGroup.addAll(((DefaultActionGroup)group).getChildActionsOrStubs());
    addDiagramAction(actionGroup);

    actionGroup.addSeparator();
    TreeExpander expander = new DefaultTreeExpander(myTree);
    CommonActionsManager actionsManager = CommonActionsManager.getInstance();
    actionGroup.add(actionsManager.createCollapseAllAction(expander, myTree));
    ActionToolbar toolbar = ActionManager.getInstance().createActionToolbar("ProjectViewToolbar", actionGroup, true);
    toolbar.setTargetComponent(myTree);
    return toolbar;
  }

  /**
   * Appends the UML group behind a separator only when that action is registered, so the view
   * works without diagram support.
   */
  private static void addDiagramAction(DefaultActionGroup actionGroup) {
    AnAction umlActionGroup = ActionManager.getInstance().getAction("UML.Group.Simple");
    if (umlActionGroup != null) {
      actionGroup.addSeparator();
      actionGroup.add(umlActionGroup);
    }
  }

  public void dispose() {}

  /**
   * Copies the display names of selected database elements, one per line, skipping names that are
   * empty or whitespace. Example: names "users", " ", "orders" produce "users\norders". The
   * separator is added before every name after the first kept one, so no trailing newline appears.
   */
  public void performCopy(@NotNull DataContext dataContext) {
    StringBuilder sb = new StringBuilder();
    boolean newLine = false;

    for (DbElement selectedElement : getTreeBuilder().getSelectedElements(DbElement.class)) {
      String name = DbNodeDescriptor.getElementName(selectedElement, myBuilder);
      if (StringUtil.isEmptyOrSpaces(name)) continue;
      if (newLine) sb.append("\n");
      sb.append(name);
      newLine = true;
    }
    CopyPasteManager.getInstance().setContents(new StringSelection(sb.toString()));
  }

  /**
   * Copy is enabled only while at least one DbElement is selected; it stays visible regardless.
   */
  public boolean isCopyEnabled(@NotNull DataContext dataContext) {
    return !getTreeBuilder().getSelectedElements(DbElement.class).isEmpty();
  }

  public boolean isCopyVisible(@NotNull DataContext dataContext) {
    return true;
  }

  /**
   * Installs the gear-menu toggles and the title-bar buttons on the tool window. The refresh and
   * console title buttons are shown only while the panel toolbar is hidden, so the same commands
   * are not offered twice.
   */
  public void setupToolWindow(ToolWindowEx toolWindow) {
    DefaultActionGroup actionGroup = new DefaultActionGroup();
    actionGroup.addAction(new FlattenSchemasAction());
    actionGroup.addAction(new GroupTablesByTypeAction());
    actionGroup.addAction(new SortColumnsAction());
    actionGroup.addAction(new ShowTableConstraints());
    // The toolbar toggle is marked secondary, which places it apart from the view-layout toggles
    // in the gear menu.
    actionGroup.addAction(new ToggleToolbarAction()).setAsSecondary(true);
    toolWindow.setAdditionalGearActions(actionGroup);

    AnAction consoleTitleAction = new AnAction() {
      @Override
      public void update(AnActionEvent e) {
        e.getPresentation().setVisible(!myViewOptions.SHOW_TOOLBAR);
      }

      @Override
      public void actionPerformed(AnActionEvent e) {
        // Non-strict lookup, so the console opens for the data source above any selected node;
        // null is passed on when nothing suitable is selected.
        DbDataSourceElement dataSource = getSelectedElementOfType(DbDataSourceElement.class, false, getTreeBuilder());
        DatabaseEditorHelper.openConsoleFile(dataSource, null);
      }
    };
    // Takes text, description and shortcuts from the registered Jdbc.OpenConsole action, then
    // replaces the icons with the console ones.
    consoleTitleAction.copyFrom(ActionManager.getInstance().getAction("Jdbc.OpenConsole"));
    consoleTitleAction.getTemplatePresentation().setIcon(DatabaseIcons.ConsoleRun);
    consoleTitleAction.getTemplatePresentation().setHoveredIcon(DatabaseIcons.ConsoleRunHover);
    final AnAction baseAction = ActionManager.getInstance().getAction("DatabaseView.SynchronizeAction");
    AnAction refreshTitleAction = new AnAction() {
      @Override
      public void update(AnActionEvent e) {
        e.getPresentation().setEnabledAndVisible(!myViewOptions.SHOW_TOOLBAR);
      }

      @Override
      public void actionPerformed(AnActionEvent e) {
        // Delegates to the registered synchronize action with a data context that adds
        // DATABASE_VIEW_KEY pointing at this view, since a title-bar event does not originate
        // inside the panel and would otherwise lack it.
        baseAction.actionPerformed(
          new AnActionEvent(
            e.getInputEvent(), SimpleDataContext.getSimpleContext(DATABASE_VIEW_KEY.getName(), DatabaseView.this, e.getDataContext()),
            e.getPlace(), e.getPresentation(), e.getActionManager(), e.getModifiers()));
      }
    };
    refreshTitleAction.copyFrom(baseAction);
    refreshTitleAction.getTemplatePresentation().setIcon(DatabaseIcons.SchemaRefresh);
    refreshTitleAction.getTemplatePresentation().setHoveredIcon(DatabaseIcons.SchemaRefreshHover);

    CommonActionsManager actionsManager = CommonActionsManager.getInstance();

    toolWindow.setTitleActions(new AnAction[]{refreshTitleAction, consoleTitleAction, actionsManager.createCollapseAllHeaderAction(myTree)});
  }

  /**
   * Builds DDL for the selection and puts it on the clipboard as text. Selected tables are emitted
   * first as one statement; then every selected element is passed to the builder. The visited set
   * makes each element produce output at most once. A schema expands into its tables, which are
   * then marked visited, so a table reached twice is not emitted again.
   */
  private static void doGenerateDDL(Collection<DbElement> selectedElements) {
    final THashSet<DbElement> visited = new THashSet<DbElement>();
    DdlBuilder builder = new DdlBuilder() {
      @NotNull
      @Override
      public DdlBuilder element(@NotNull DbElement element) {
        // Set.add returns false for an element already emitted, which ends processing of that
        // element here.
        if (!visited.add(element)) return this;
        if (element instanceof DbSchemaElement) {
          List<DbTableElement> tables = ((DbSchemaElement)element).getTables();
          visited.addAll(tables);
          tables(tables);
        }
        return super.element(element);
      }
    };
    List<DbTableElement> tables = ContainerUtil.findAll(selectedElements, DbTableElement.class);
    // Tables are marked visited only after being emitted together, so the following elements pass
    // skips them instead of emitting them a second time.
    if (!tables.isEmpty()) {
      builder.tables(tables).newStatement();
      visited.addAll(tables);
    }
    builder.elements(selectedElements);

    CopyPasteManager.getInstance().setContents(new StringSelection(builder.getStatement()));
  }

  /**
   * Supplies data for actions, trying the panel's own data first. Once the builder is disposed
   * nothing more is returned. PSI and navigatable arrays are produced only when the tree UI is
   * ready, so actions never see a half-built selection. Every other key is forwarded to the
   * descriptor of the single lead selection path.
   */
  @Override
  public Object getData(String dataId) {
    Object data = super.getData(dataId);
    if (data != null) return data;
    final AbstractTreeBuilder builder = getTreeBuilder();
    if (builder.isDisposed()) return null;
    if (DATABASE_VIEW_KEY.is(dataId)) return this;
    else if (DatabaseDataKeys.DB_PSI_FACADE.is(dataId)) return myDbFacade;
    else if (PlatformDataKeys.HELP_ID.is(dataId)) return "reference.tools.datasource";
    else if (PlatformDataKeys.DELETE_ELEMENT_PROVIDER.is(dataId)) return new DdlActions.DatabaseDeleteProvider(myProject);
    else if (PlatformDataKeys.COPY_PROVIDER.is(dataId)) return this;
    else if (LangDataKeys.PSI_ELEMENT_ARRAY.is(dataId)) {
      return builder.getUi().isReady()
             ? PsiUtilCore.toPsiElementArray(builder.getSelectedElements(DbElement.class))
             : null;
    }
    else if (CommonDataKeys.NAVIGATABLE_ARRAY.is(dataId)) {
      // Each selected path is asked for its navigatable. The linked set removes duplicates and
      // keeps selection order; nulls are dropped.
      TreePath[] paths = builder.getUi().isReady() ? builder.getTree().getSelectionPaths() : null;
      if (paths != null) {
        Set<Navigatable> result = ContainerUtil.newLinkedHashSet();
        for (TreePath path : paths) {
          ContainerUtil.addIfNotNull(result, (Navigatable)getDataFromPath(CommonDataKeys.NAVIGATABLE.getName(), path));
        }
        return result.toArray(new Navigatable[result.size()]);
      }
      return null;
    }
    return getDataFromPath(dataId, builder.getTree().getSelectionPath());
  }

  @Nullable
  private static Object getDataFromPath(@NotNull String dataId, @Nullable TreePath path) {
    Object lastNode = path == null ? null : path.getLastPathComponent();
    Object userObject = lastNode instanceof DefaultMutableTreeNode ? ((DefaultMutableTreeNode)lastNode).getUserObject() : null;
    if (userObject instanceof DataProvider) return ((DataProvider)userObject).getData(dataId);
    if (userObject instanceof TypeSafeDataProvider) return new TypeSafeDataProviderAdapter((TypeSafeDataProvider)userObject).getData(dataId);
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
        if (target != null) {
          return target;
        }
      }
    }
    return null;
  }

  /**
   * Convenience overload that selects one element in the database tool window of the element's own
   * project.
   */
  public static void select(final DbElement element, final boolean requestFocus) {
    select(element.getProject(), requestFocus, element);
  }

  /**
   * Opens or creates the tool window, then selects the elements in its view. With requestFocus the
   * selection runs only after the window is activated; without it the selection runs at once. The
   * call returns silently when no window or view can be found.
   */
  public static void select(final Project project, final boolean requestFocus, final DbElement... elements) {
    final ToolWindow window = getDatabaseToolWindow(project);
    if (window == null) return;

    final Runnable runnable = new Runnable() {
      @Override
      public void run() {
        final DatabaseView view = getDatabaseView(window);
        if (view == null) return;
        view.selectElements(elements);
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
      DatabaseToolWindowFactory factory = new DatabaseToolWindowFactory();
      window = ToolWindowManager.getInstance(project).
        registerToolWindow(DbPsiFacade.DATABASE_TOOLWINDOW_ID, true, ToolWindowAnchor.RIGHT, project, true);
      factory.createToolWindowContent(project, window);
    }
    return window;
  }

  @Nullable
  private static DatabaseView getDatabaseView(ToolWindow window) {
    Content content = window == null ? null :  window.getContentManager().getContent(0);
    final DatabaseView view = content == null ? null : (DatabaseView)content.getDisposer();
    if (view == null) return null;
    return view;
  }

  /**
   * Adds data-source creation actions for every database manager. When flatten is set, each
   * manager's block starts with a separator. The groups this manager adds at the top level are
   * made inline rather than popups, so sub-templates appear directly in the list. Without flatten,
   * they open as sub-menus.
   */
  public static void addNewDataSourceActions(@NotNull List<AnAction> actions,
                                             boolean flatten,
                                             @NotNull final DbPsiFacade facade,
                                             PairConsumer<DbPsiManager, DataSourceTemplate> consumer) {
    for (final DbPsiManager manager : facade.getDbManagers()) {
      if (flatten) actions.add(Separator.getInstance());
      int size = actions.size();
      addNewDataSourceActions(actions, manager, manager.getDataSourceTemplates(), consumer);
      // Only the actions appended for this manager, from index size onward, are adjusted, leaving
      // earlier managers' actions untouched.
      for (AnAction action : actions.subList(size, actions.size())) {
        if (action instanceof ActionGroup) ((ActionGroup)action).setPopup(!flatten);
      }
    }
  }

  /**
   * Base for action groups that behave as sub-menus in menus but show their children in a popup
   * when invoked as a button. By default they are enabled only when a database facade is in the
   * data context.
   */
  abstract static class PopupActionGroup extends ActionGroup implements DumbAware {
    public PopupActionGroup(String name, String desc, @Nullable Icon icon) {
      super(name, desc, icon);
      setPopup(true);
    }

    @Override
    public void update(AnActionEvent e) {
      DbPsiFacade facade = (DbPsiFacade)DatabaseDataKeys.DB_PSI_FACADE.getData(e.getDataContext());
      e.getPresentation().setEnabled(facade != null);
    }

    @Override
    public void actionPerformed(AnActionEvent e) {
      AnAction[] children = getChildren(e);
      // A group without children shows nothing.
      if (children.length == 0) return;
      ListPopup popup = JBPopupFactory.getInstance().createActionGroupPopup(
        e.getPresentation().getText(), new DefaultActionGroup(children),
        e.getDataContext(), JBPopupFactory.ActionSelectionAid.SPEEDSEARCH, false);
      InputEvent event = e.getInputEvent();
      // A keyboard invocation has no clicked component to anchor to, so the popup picks the best
      // position from the data context; a mouse invocation shows it under the clicked component.
      if (event instanceof KeyEvent) {
        popup.showInBestPositionFor(e.getDataContext());
      }
      else {
        popup.showUnderneathOf(event.getComponent());
      }
    }
  }

  /**
   * Add-group container whose only behaviour is choosing the toolbar-sized add icon on toolbars
   * and the general add icon elsewhere.
   */
  public static class AddActionGroupPopup extends DefaultActionGroup implements DumbAware {
    @Override
    public void update(AnActionEvent e) {
      boolean toolbar = ActionPlaces.isToolbarPlace(e.getPlace());
      e.getPresentation().setIcon(toolbar ? IconUtil.getAddIcon() : AllIcons.General.Add);
    }
  }

  public static class AddDataSourcesGroup extends ActionGroup implements DumbAware {
    /**
     * Builds the list of new-data-source actions each time it is asked, and returns nothing
     * without an event or a facade. Choosing a template creates a blank data source from it and
     * opens the manager dialog on a wrapper element for that new source.
     */
    @NotNull
    @Override
    public AnAction[] getChildren(@Nullable AnActionEvent e) {
      if (e == null) return EMPTY_ARRAY;
      final DbPsiFacade facade = (DbPsiFacade)DatabaseDataKeys.DB_PSI_FACADE.getData(e.getDataContext());
      if (facade == null) return EMPTY_ARRAY;
      List<AnAction> actions = ContainerUtil.newArrayList();
      addNewDataSourceActions(actions, false, facade, new PairConsumer<DbPsiManager, DataSourceTemplate>() {
        @Override
        public void consume(DbPsiManager manager, DataSourceTemplate template) {
          DataSourceInfo newDS = template.createDataSource(facade.getProject(), null, null);
          DataSourceManagerDialog.showDialog(
            facade, ((DbPsiFacadeImpl)facade).createDataSourceWrapperElement(newDS, (DbPsiManagerSpi)manager), true);
        }
      });
      return actions.toArray(new AnAction[actions.size()]);
    }
  }

  /**
   * Sorts a copy of the templates by full name with natural ordering, leaving the caller's list
   * unchanged. A template with sub-configurations becomes a popup group whose children are built
   * again from those sub-templates each time it opens. Any other template becomes a leaf action
   * that passes its manager and template to the consumer.
   */
  public static void addNewDataSourceActions(List<AnAction> actions, final DbPsiManager manager,
                                             List<? extends DataSourceTemplate> templates,
                                             final PairConsumer<DbPsiManager, DataSourceTemplate> consumer) {
    List<DataSourceTemplate> sortedTemplates = ContainerUtil.newArrayList(templates);
    Collections.sort(sortedTemplates, new Comparator<DataSourceTemplate>() {
      @Override
      public int compare(DataSourceTemplate o1, DataSourceTemplate o2) {
        return StringUtil.naturalCompare(o1.getFullName(), o2.getFullName());
      }
    });

    for (final DataSourceTemplate template : sortedTemplates) {
      final List<DataSourceTemplate> subs = template.getSubConfigurations();
      if (!subs.isEmpty()) {
        actions.add(new PopupActionGroup(template.getFullName(), null, template.getIcon(0)) {
          @NotNull
          @Override
          public AnAction[] getChildren(@Nullable AnActionEvent e) {
            final List<AnAction> subActions = ContainerUtil.newArrayList();
            addNewDataSourceActions(subActions, manager, subs, consumer);
            return subActions.toArray(new AnAction[subActions.size()]);
          }

          @Override
          public void update(AnActionEvent e) {
            // Overrides the facade check of PopupActionGroup, so template sub-groups stay enabled
            // even without a facade in the data context.
            e.getPresentation().setEnabled(true);
          }
        });
      }
      else {
        actions.add(new DumbAwareAction(template.getName(), null, template.getIcon(0)  ) {
          @Override
          public void actionPerformed(AnActionEvent e) {
            consumer.consume(manager, template);
          }
        });
      }
    }
  }

  /**
   * Drop sub-menu offering drop-primary-key and drop-foreign-key actions.
   */
  static class DropAction extends PopupActionGroup {
    public DropAction() {
      super(DatabaseMessages.message("action.name.drop.title"), DatabaseMessages.message("action.name.drop.desc"), IconUtil.getRemoveIcon());
    }

    @Override
    public void update(AnActionEvent e) {
      // Only the first selected element is checked. It must be a table or an element directly
      // inside a table, and a connection allowing changes must be possible, for the menu to show.
      Set<DbElement> selection = getSelectedElements(e.getDataContext(), DbElement.class);
      DbElement element = ContainerUtil.getFirstItem(selection);
      boolean enabled = (element instanceof DbTableElement || element != null && element.getDbParent() instanceof DbTableElement)
                        && DbImplUtil.canConnectToAndModify(element);
      e.getPresentation().setEnabledAndVisible(enabled);
    }

    @NotNull
    @Override
    public AnAction[] getChildren(@Nullable AnActionEvent e) {
      if (e == null) return EMPTY_ARRAY;
      DbPsiFacade facade = (DbPsiFacade)DatabaseDataKeys.DB_PSI_FACADE.getData(e.getDataContext());
      if (facade == null) return EMPTY_ARRAY;
      ArrayList<AnAction> actions = new ArrayList<AnAction>();
      actions.add(new DdlActions.DropPrimaryKeyAction());
      actions.add(new DdlActions.DropForeignKeyAction());
      return actions.toArray(new AnAction[actions.size()]);
    }
  }

  /**
   * Base for actions that add data sources. On toolbars they are always available. Elsewhere they
   * show only when nothing is selected or the single selection is a data source.
   */
  abstract static class AddDataSourceAction extends DumbAwareAction {
    public AddDataSourceAction(String text, @Nullable String description, @Nullable Icon icon) {
      super(text, description, icon);
    }

    @Override
    public void update(AnActionEvent e) {
      if (ActionPlaces.isToolbarPlace(e.getPlace())) {
        e.getPresentation().setEnabledAndVisible(true);
        return;
      }
      Set<DbElement> element = getSelectedElements(e.getDataContext(), DbElement.class);
      // More than one selected element maps to Boolean.TRUE, which is neither null nor a data
      // source, so a multi-selection disables the action.
      Object item = element.size() <= 1 ? ContainerUtil.getFirstItem(element) : Boolean.TRUE;
      boolean enabled = item == null || item instanceof DbDataSourceElement;
      e.getPresentation().setEnabledAndVisible(enabled);
    }
  }

  static class ImportAction extends AddDataSourceAction {
    public ImportAction() {
      super(DatabaseMessages.message("action.title.import.datasources"),
            DatabaseMessages.message("action.title.import.datasources"), AllIcons.Javaee.DataSourceImport
      );
    }

    @Override
    public void actionPerformed(AnActionEvent e) {
      final DbPsiFacade facade = (DbPsiFacade)DatabaseDataKeys.DB_PSI_FACADE.getData(e.getDataContext());
      if (facade == null) return;
      doImportAction(facade);
    }

    /**
     * Asks every DataSourceInfoProvider extension for the data sources it finds in the project.
     * This runs in a modal, non-cancellable progress dialog. A warning appears when nothing is
     * found; otherwise the manager dialog lists the candidates.
     */
    private static void doImportAction(final DbPsiFacade facade) {
      final Project project = facade.getProject();
      final ArrayList<Pair<PsiElement, DataSourceInfoProvider.DataSourceInfo>> variants =
        new ArrayList<Pair<PsiElement, DataSourceInfoProvider.DataSourceInfo>>();
      final DataSourceInfoProvider[] infoProviders = Extensions.getExtensions(DataSourceInfoProvider.EP_NAME);
      ProgressManager.getInstance().runProcessWithProgressSynchronously(
        new Runnable() {
          @Override
          public void run() {
            ProgressIndicator indicator = ProgressManager.getInstance().getProgressIndicator();
            indicator.setIndeterminate(false);
            indicator.setText(DatabaseMessages.message("message.discovering.datasources.to.import"));
            double totalProgress = infoProviders.length;
            double curProgress = 0;
            for (DataSourceInfoProvider infoProvider : infoProviders) {
              // The fraction is raised before each provider runs. With three providers it shows
              // 1/3, 2/3 and then 1.0 while the last one runs.
              indicator.setFraction(++curProgress / totalProgress);
              // The provider label is its class name with the trailing DataSourceInfoProvider
              // suffix removed, so FooDataSourceInfoProvider shows as Foo.
              String simpleName = StringUtil.trimEnd(infoProvider.getClass().getSimpleName(),
                                                    DataSourceInfoProvider.class.getSimpleName());
              indicator.setText2("[" + simpleName + "] analyzing " + project.getName() + "...");
              Collection<Pair<PsiElement, DataSourceInfoProvider.DataSourceInfo>> map = infoProvider.getDataSources(project);
              variants.addAll(map);
            }
          }
        }, DatabaseMessages.message("dialog.title.import.datasources"), false, project);
      if (variants.isEmpty()) {
        Messages.showMessageDialog(project, DatabaseMessages.message("message.no.datasources.to.import.found"),
                                   DatabaseMessages.message("dialog.title.import.datasources"),
                                   Messages.getWarningIcon());
      }
      else {
        DataSourceManagerDialog.showDialog(facade, variants);
      }
    }
  }

  /**
   * Closes live connections of the data sources behind the selected elements, after a
   * confirmation.
   */
  static class DisconnectAction extends DumbAwareAction {
    public DisconnectAction() {
      super("Disconnect", null, AllIcons.Actions.Suspend);
    }

    @Override
    public void update(AnActionEvent e) {
      Project project = getEventProject(e);
      PsiElement[] elements = LangDataKeys.PSI_ELEMENT_ARRAY.getData(e.getDataContext());
      boolean enabled = false;
      boolean strict = false;
      if (project != null && elements != null && elements.length > 0) {
        JdbcDriverManager manager = JdbcDriverManager.getDriverManager(project);
        Set<String> visited = ContainerUtil.newHashSet();
        for (PsiElement element : elements) {
          DbDataSourceElement dataSource = element instanceof DbElement ? ((DbElement)element).getDataSource() : null;
          Object delegate = dataSource != null ? dataSource.getDelegate() : null;
          LocalDataSource localDataSource = delegate instanceof LocalDataSource ? (LocalDataSource)delegate : null;
          if (localDataSource != null && visited.add(localDataSource.getUniqueId())) {
            // strict records whether any selection is the data-source node itself rather than
            // something inside it.
            strict |= element == dataSource;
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
      Project project = getEventProject(e);
      PsiElement[] elements = LangDataKeys.PSI_ELEMENT_ARRAY.getData(e.getDataContext());
      if (project == null || elements == null || elements.length == 0) return;
      JdbcDriverManager manager = JdbcDriverManager.getDriverManager(project);
      List<LocalDataSource> dataSources = ContainerUtil.newArrayList();
      Set<String> visited = ContainerUtil.newHashSet();
      for (PsiElement element : elements) {
        DbDataSourceElement dataSource = element instanceof DbElement ? ((DbElement)element).getDataSource() : null;
        Object delegate = dataSource != null ? dataSource.getDelegate() : null;
        LocalDataSource localDataSource = delegate instanceof LocalDataSource ? (LocalDataSource)delegate : null;
        if (localDataSource != null && visited.add(localDataSource.getUniqueId()) &&
            !manager.getActiveConfigurations(localDataSource).isEmpty()) {
          dataSources.add(localDataSource);
        }
      }
      String message;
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
      int ret = Messages.showOkCancelDialog(message, "Confirm Disconnect", Messages.getWarningIcon());
      // Any answer other than OK, which is 0, cancels without disconnecting.
      if (ret != 0) return;
      for (LocalDataSource dataSource : dataSources) {
        manager.releaseDriver(dataSource, null);
      }
    }
  }

  /**
   * Duplicates one selected data source and opens the manager dialog on the copy.
   */
  static class CopyAction extends AnAction implements DumbAware {

    public CopyAction() {
      super(DatabaseMessages.message("action.name.copy.data.source"),
            DatabaseMessages.message("action.description.copy.data.source"), PlatformIcons.COPY_ICON);
    }

    @Override
    public void update(AnActionEvent e) {
      PsiElement[] elements = LangDataKeys.PSI_ELEMENT_ARRAY.getData(e.getDataContext());
      boolean enabled = elements != null && elements.length == 1 && elements[0] instanceof DbDataSourceElement;
      e.getPresentation().setEnabled(enabled);
      // Hidden in popups unless exactly one data-source node is selected; elsewhere it stays
      // visible but disabled.
      e.getPresentation().setVisible(enabled || !ActionPlaces.isPopupPlace(e.getPlace()));
    }

    @Override
    public void actionPerformed(AnActionEvent e) {
      final DbPsiFacade facade = (DbPsiFacade)DatabaseDataKeys.DB_PSI_FACADE.getData(e.getDataContext());
      if (facade == null) return;
      PsiElement[] elements = LangDataKeys.PSI_ELEMENT_ARRAY.getData(e.getDataContext());
      if (elements != null && elements.length == 1 && elements[0] instanceof DbDataSourceElement) {
        DbDataSourceElement element = (DbDataSourceElement)elements[0];
        // Without a template the source cannot be duplicated, and without the view in the context
        // the action is not running inside it; either case ends silently.
        DataSourceTemplate template = element.getTemplate();
        if (template == null) return;
        DatabaseView view = DatabaseView.DATABASE_VIEW_KEY.getData(e.getDataContext());
        if (view == null) return;
        // The copy is built from the original's settings under a freshly generated name derived
        // from the original name, then wrapped with the original's manager so the dialog can edit
        // it before it is added.
        DataSourceInfo dsCopy =
          template.createDataSource(element.getProject(), (DataSourceInfo)element.getDelegate(),
                                    DbUtil.createNewDataSourceName(facade.getProject(), element.getName()));
        DbDataSourceElement newElement = ((DbPsiFacadeImpl)facade).createDataSourceWrapperElement(dsCopy, (DbPsiManagerSpi)element.getDbManager());
        DataSourceManagerDialog.showDialog(facade, newElement, true);
      }
    }
  }

  static class GenerateDDLAction extends AnAction implements DumbAware {
    public GenerateDDLAction() {
      super(DatabaseMessages.message("action.text.generate.ddl"), null, DatabaseIcons.ExportDDL);
    }

    /**
     * Enabled only when the tree is ready and has database elements selected; on toolbars it stays
     * visible while disabled.
     */
    @Override
    public void update(AnActionEvent e) {
      DatabaseView view = DatabaseView.DATABASE_VIEW_KEY.getData(e.getDataContext());
      AbstractTreeBuilder builder = view == null ? null : view.getTreeBuilder();
      boolean enabled = builder != null && builder.getReady(view).isDone() && !builder.getSelectedElements(DbElement.class).isEmpty();
      e.getPresentation().setEnabled(enabled);
      e.getPresentation().setVisible(enabled || ActionPlaces.isToolbarPlace(e.getPlace()));
    }

    @Override
    public void actionPerformed(AnActionEvent e) {
      DatabaseView view = DatabaseView.DATABASE_VIEW_KEY.getData(e.getDataContext());
      if (view == null) return;
      doGenerateDDL(view.getTreeBuilder().getSelectedElements(DbElement.class));
    }
  }

  /**
   * Drop handler for the tree. A drop onto a node that carries its own DnDTarget is delegated to
   * that target. Otherwise dropped files are offered to every database manager to create data
   * sources from.
   */
  private class MyDnDTarget implements DnDNativeTarget {
    public boolean update(DnDEvent aEvent) {
      Point point = aEvent.getPointOn(myTree);
      final DnDTarget target = findDndTargetAt(point);

      // A node target that accepts the drag wins; files are inspected only when no node target
      // applies.
      final boolean targetOk = target != null && aEvent.delegateUpdateTo(target);
      boolean ok = targetOk;
      if (!ok) {
        Collection<VirtualFile> files = FileCopyPasteUtil.getVirtualFileListFromAttachedObject(aEvent.getAttachedObject());
        for (DbPsiManager manager : myDbFacade.getDbManagers()) {
          ok |= manager.canCreateDataSourceByFiles(files);
        }
        // On macOS a drag without files is also accepted.
        ok |= SystemInfo.isMac && files.isEmpty();
      }
      aEvent.setDropPossible(ok);

      if (ok) {
        RelativeRectangle rectangle;
        // A node drop highlights only that row's bounds; a file drop highlights the whole panel.
        if (targetOk) {
          Rectangle bounds = ObjectUtils.assertNotNull(myTree.getPathBounds(myTree.getClosestPathForLocation(point.x, point.y)));
          rectangle = new RelativeRectangle(myTree, bounds);
        }
        else {
          Rectangle bounds = getBounds();
          rectangle = new RelativeRectangle(DatabaseView.this, bounds);
        }
        aEvent.setHighlighting(rectangle, 1);
      }
      return ok;
    }

    public void updateDraggedImage(Image image, Point dropPoint, Point imageOffset) {
    }

    public void drop(DnDEvent aEvent) {

      DnDTarget target = findDndTargetAt(aEvent.getPointOn(myTree));

      // The node target is asked again at drop time, since the update result is not kept between
      // calls.
      if (target != null && aEvent.delegateUpdateTo(target)) {
        aEvent.delegateDropTo(target);
      }
      else {
        Collection<DbDataSourceElement> newElements = new ArrayList<DbDataSourceElement>();
        Collection<VirtualFile> files = FileCopyPasteUtil.getVirtualFileListFromAttachedObject(aEvent.getAttachedObject());
        // Each manager contributes the data sources it creates from the files; they are then
        // selected with focus so the new entries are visible.
        for (DbPsiManager manager : myDbFacade.getDbManagers()) {
          newElements.addAll(manager.createDataSourceByFiles(files));
        }
        select(myProject, true, newElements.toArray(new DbElement[newElements.size()]));
      }
    }

    public void cleanUpOnLeave() {
    }
  }

  private class MyDnDSource implements DnDSource {
    /**
     * Dragging starts only once the builder is ready and something is selected.
     */
    public boolean canStartDragging(DnDAction action, Point dragOrigin) {
      AbstractTreeBuilder builder = getTreeBuilder();
      return builder.getReady(DatabaseView.this).isDone() && !builder.getSelectedElements().isEmpty();
    }

    public DnDDragStartBean startDragging(DnDAction action, Point dragOrigin) {
      // The transferable carries the selected tree elements themselves, in the builder's selection
      // order.
      return new DnDDragStartBean(new MyTransferable(getTreeBuilder().getSelectedElements().toArray()), dragOrigin);
    }

    /**
     * Renders the drag image from the first selected node's icon and coloured text. When more
     * nodes are selected it appends a count in error colour, so three selected nodes add " +2".
     * The painted component is made transparent, so only its content shows, and the image is
     * anchored at its top-left corner.
     */
    public Pair<Image, Point> createDraggedImage(DnDAction action, Point dragOrigin) {
      JTree tree = getTreeBuilder().getTree();
      TreePath[] paths = tree.getSelectionPaths();
      DefaultMutableTreeNode node = (DefaultMutableTreeNode)paths[0].getLastPathComponent();
      PresentableNodeDescriptor nodeDescriptor = (PresentableNodeDescriptor)node.getUserObject();
      SimpleColoredComponent c = new SimpleColoredComponent();
      c.setForeground(tree.getForeground());
      c.setBackground(tree.getBackground());
      c.setIcon(nodeDescriptor.getPresentation().getIcon(false));
      for (final PresentableNodeDescriptor.ColoredFragment fragment : nodeDescriptor.getPresentation().getColoredText()) {
        c.append(fragment.getText(), fragment.getAttributes());
      }
      if (paths.length > 1) {
        c.append(" +" + (paths.length - 1), SimpleTextAttributes.ERROR_ATTRIBUTES);
      }
      Dimension size = c.getPreferredSize();
      c.setSize(size);

      BufferedImage image = UIUtil.createImage(size.width, size.height, BufferedImage.TYPE_INT_ARGB);
      c.setOpaque(false);
      Graphics2D g = image.createGraphics();
      c.paint(g);
      g.dispose();

      return Pair.create(image, new Point(0, 0));
    }

    public void dragDropEnd() {

    }

    public void dropActionChanged(int gestureModifiers) {

    }
  }

  /**
   * Transfer wrapper for dragged elements, offering them as plain text or as the raw object array.
   */
  private static class MyTransferable implements Transferable {
    private final Object[] myObjects;

    public MyTransferable(Object[] objects) {
      myObjects = objects;
    }

    public DataFlavor[] getTransferDataFlavors() {
      return new DataFlavor[]{DataFlavor.stringFlavor, DnDEventImpl.ourDataFlavor};
    }

    public boolean isDataFlavorSupported(DataFlavor flavor) {
      return true;
    }

    public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException {
      // Text form: names of PSI named elements, one per line; other objects are skipped.
      if (DataFlavor.stringFlavor.equals(flavor)) {
        StringBuilder sb = new StringBuilder();
        for (Object object : myObjects) {
          if (object instanceof PsiNamedElement) {
            if (sb.length() > 0) sb.append("\n");
            sb.append(((PsiNamedElement)object).getName());
          }
        }
        return sb.toString();
      }
      else if (DnDEventImpl.ourDataFlavor.equals(flavor)) {
        return myObjects;
      }
      throw new UnsupportedFlavorException(flavor);
    }
  }

  /**
   * Gear toggle bound to the FLATTEN option. Setting the current value again does nothing; a real
   * change updates the option and refreshes the tree.
   */
  private class FlattenSchemasAction extends ToggleAction implements DumbAware {
    private FlattenSchemasAction() {
      super("Flatten Schemas");
    }

    public boolean isSelected(AnActionEvent e) {
      return myViewOptions.FLATTEN;
    }

    public void setSelected(AnActionEvent e, boolean state) {
      if (state == myViewOptions.FLATTEN) return;
      myViewOptions.FLATTEN = state;
      refreshView();
    }
  }

  /**
   * Gear toggle for GROUP_BY_TYPE, which the comparator reads to add each table's type ordinal to
   * its weight; a change refreshes the tree.
   */
  private class GroupTablesByTypeAction extends ToggleAction implements DumbAware {
    private GroupTablesByTypeAction() {
      super("Group Tables by Type");
    }

    public boolean isSelected(AnActionEvent e) {
      return myViewOptions.GROUP_BY_TYPE;
    }

    public void setSelected(AnActionEvent e, boolean state) {
      if (state == myViewOptions.GROUP_BY_TYPE) return;
      myViewOptions.GROUP_BY_TYPE = state;
      refreshView();
    }
  }

  /**
   * Gear toggle for SORT_CHILDREN. When it is off, the comparator orders columns by their table
   * position; a change refreshes the tree.
   */
  private class SortColumnsAction extends ToggleAction implements DumbAware {
    private SortColumnsAction() {
      super("Sort Columns");
    }

    public boolean isSelected(AnActionEvent e) {
      return myViewOptions.SORT_CHILDREN;
    }

    public void setSelected(AnActionEvent e, boolean state) {
      if (state == myViewOptions.SORT_CHILDREN) return;
      myViewOptions.SORT_CHILDREN = state;
      refreshView();
    }
  }

  /**
   * Gear toggle for SHOW_TABLE_CONSTRAINTS. A real change updates the shared option and refreshes
   * the tree.
   */
  private class ShowTableConstraints extends ToggleAction implements DumbAware {
    private ShowTableConstraints() {
      super("Show Table Constraints");
    }

    public boolean isSelected(AnActionEvent e) {
      return myViewOptions.SHOW_TABLE_CONSTRAINTS;
    }

    public void setSelected(AnActionEvent e, boolean state) {
      if (state == myViewOptions.SHOW_TABLE_CONSTRAINTS) return;
      myViewOptions.SHOW_TABLE_CONSTRAINTS = state;
      refreshView();
    }
  }

  /**
   * Gear toggle for the panel toolbar. It also decides whether the refresh and console title
   * buttons show, since those appear only while the toolbar is hidden.
   */
  private class ToggleToolbarAction extends ToggleAction implements DumbAware {
    private ToggleToolbarAction() {
      super("Show Toolbar");
    }

    public boolean isSelected(AnActionEvent e) {
      return myViewOptions.SHOW_TOOLBAR;
    }

    public void setSelected(AnActionEvent e, boolean state) {
      if (state == myViewOptions.SHOW_TOOLBAR) return;
      myViewOptions.SHOW_TOOLBAR = state;
      // Builds a new toolbar when turned on and removes it when turned off, so the panel layout
      // matches the option.
      setToolbar(state ? createToolbar().getComponent() : null);
      refreshView();
    }
  }

}
