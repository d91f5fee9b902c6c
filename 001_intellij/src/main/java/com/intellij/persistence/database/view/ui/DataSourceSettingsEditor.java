/*
 * Edits database data sources and drivers in one settings panel. A tree on the left lists data
 * sources and drivers, and the right panel shows the configurable of the selected tree object.
 * Data sources are grouped into folder nodes by their folder string, followed by ungrouped ones
 * and then unsaved new ones. Editors are created lazily for each tree object and cached in one
 * map, and the modified check, apply and disposal all walk that map. Additions go straight into
 * the settings' new-data-source and new-driver lists, while removals are only queued and carried
 * out when the editor is applied. Toolbar buttons, a tree popup menu and borrowed shortcuts drive
 * the add, remove, duplicate, go-to-driver and driver-usage actions.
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
import com.intellij.openapi.actionSystem.ActionGroup;
import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.actionSystem.DefaultActionGroup;
import com.intellij.openapi.actionSystem.Separator;
import com.intellij.openapi.options.BaseConfigurableWithChangeSupport;
import com.intellij.openapi.options.Configurable;
import com.intellij.openapi.options.ConfigurationException;
import com.intellij.openapi.options.SettingsEditor;
import com.intellij.openapi.ui.Messages;
import com.intellij.openapi.ui.Splitter;
import com.intellij.openapi.ui.popup.JBPopupFactory;
import com.intellij.openapi.ui.popup.ListPopup;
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
import com.intellij.util.ExceptionUtil;
import com.intellij.util.IconUtil;
import com.intellij.util.PairFunction;
import com.intellij.util.PlatformIcons;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.containers.Convertor;
import com.intellij.util.ui.UIUtil;
import com.intellij.util.ui.tree.TreeUtil;
import com.intellij.util.ui.update.Activatable;
import com.intellij.util.ui.update.UiNotifyConnector;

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
import javax.swing.JTextField;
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

class DataSourceSettingsEditor
  extends SettingsEditor<DataSourceSettings>
  implements DataSourceEditController
{
	/**
	 * updateRightPanel compares a node's user object to this constant by identity. That works
	 * because createTreeModel builds the group node from the same string literal, and Java interns
	 * equal string literals.
	 */
	public static final String TREE_NODE_DRIVERS = "Drivers";
	public static final String TREE_NODE_DATA_SOURCES = "Data Sources";
	/**
	 * Plain gray style for the " [file name]" suffix that shows which file a data source comes
	 * from.
	 */
	private static final SimpleTextAttributes ORIGIN_ATTRIBUTES = new SimpleTextAttributes(0, JBColor.GRAY);
	/**
	 * Shared with the dialog. Its new-data-source and new-driver lists hold objects added in this
	 * session that have not been applied yet.
	 */
	private DataSourceSettings mySettings;
	@NotNull
	private DefaultTreeModel myTreeModel;
	private Tree myTree;
	private JPanel myRightPanel;
	private DataSourceSettingsEditor.ValidationComponent myValidationComponent;
	/**
	 * Editor currently shown on the right, or null when a group label or other node without an
	 * editor is selected. showErrorNotification stores its problem here.
	 */
	private DataSourceSettingsEditor.NestedEditor mySelectedConfigurable;
	private JPanel myWholePanel;
	/**
	 * Lazily filled cache from tree user object (data source element, local driver or folder) to
	 * its editor. Entries leave only through removeObjectConfigurable, which also disposes the
	 * configurable's UI.
	 */
	private final Map<Object, NestedEditor> myConfigMap = new THashMap();
	/**
	 * Objects removed since the last reset or apply. A non-empty list alone makes the editor count
	 * as modified. applyEditorTo drains it.
	 */
	private final List<Object> myRemovedObjects = new ArrayList();
	private ToolbarDecorator myToolbarDecorator;
	/**
	 * Group nodes rebuilt by createTreeModel. The create methods append new children directly to
	 * them.
	 */
	private DefaultMutableTreeNode myDataSourcesNode;
	private DefaultMutableTreeNode myDriversNode;

	DataSourceSettingsEditor(DataSourceSettings settings)
	{
		mySettings = settings;
		myTreeModel = new DefaultTreeModel(new DefaultMutableTreeNode());
	}

	protected void disposeEditor()
	{
		super.disposeEditor();
		// The keys are copied first because removeObjectConfigurable removes entries from
		// myConfigMap, and changing a map while iterating its key set would throw
		// ConcurrentModificationException.
		List<Object> objectList = new ArrayList(myConfigMap.keySet());
		for(Object object: objectList)
		{ removeObjectConfigurable(object); }
		mySettings.getPsiFacade().clearCaches(null);
	}

	public String getHelpTopic()
	{
		if(mySelectedConfigurable == null)
		{ return null; }
		return mySelectedConfigurable.configurable.getHelpTopic();
	}

	/**
	 * A pending removal counts as a change. Otherwise only objects with a cached editor are
	 * checked, because an object never opened has no editor that could hold edits. Unsaved new
	 * objects have editors created eagerly in createTreeModel, so they are found here too.
	 */
	public boolean isAnyEditorModified()
	{
		if(!myRemovedObjects.isEmpty())
		{ return true; }
		for(NestedEditor editor: myConfigMap.values())
		{ if(isObjectModified(editor.object))
		{ return true; }}
		return false;
	}

	protected void resetEditorFrom(DataSourceSettings settings)
	{
		// createTreeModel does not clear myConfigMap, so editors opened before a reset survive it.
		// They are then rolled back individually below.
		myRemovedObjects.clear();
		createTreeModel(settings);
		for(NestedEditor editor : myConfigMap.values())
		{
			if(editor.configurable.isModified())
			{ editor.configurable.reset(); }
		}
	}

	/**
	 * Applies every editor whose object is new or edited, then performs the queued removals. If a
	 * configurable throws ConfigurationException, the loop stops and every removal stays queued
	 * for the next apply.
	 */
	protected void applyEditorTo(DataSourceSettings settings)
	  throws ConfigurationException
	{
		for(NestedEditor editor: myConfigMap.values())
		{
			if(isObjectModified(editor.object))
			{
				editor.configurable.apply();
				if(editor.object instanceof DbDataSourceElement)
				{
					((DbDataSourceElement)editor.object).clearCaches();
					// Once applied, the data source no longer counts as new. The renderer then
					// stops painting it as created, and isObjectCreated stops reporting it.
					mySettings.removeNewDataSource((DbDataSourceElement)editor.object);
				}
				else if(editor.object instanceof DatabaseDriver)
				{ mySettings.removeNewDriver((DatabaseDriver)editor.object); }
				// Reloading the node repaints it, because apply may have changed its name or
				// state.
				TreeNode changedNode = TreeUtil.findNodeWithObject((DefaultMutableTreeNode)myTreeModel.getRoot(), editor.object);
				if(changedNode != null)
				{ myTreeModel.reload(changedNode); }
			}
		}
		// Each object leaves the queue only after removeObject returned for it, so an exception
		// leaves the remaining removals queued.
		Iterator<Object> iter = myRemovedObjects.iterator();
		while(iter.hasNext())
		{
			removeObject(iter.next());
			iter.remove();
		}
	}

	/**
	 * Rebuilds the whole tree from settings. Example: saved sources "b" (folder X), "a" (no
	 * folder) and "c" (folder X) sort to a, b, c. X gets b and c, and then a is added directly
	 * under the data sources node. Folder nodes come first, in the hash map's iteration order,
	 * which is not sorted.
	 */
	private void createTreeModel(DataSourceSettings settings)
	{
		DefaultMutableTreeNode rootNode = new DefaultMutableTreeNode("root");
		myDataSourcesNode = new DefaultMutableTreeNode("Data Sources");
		myDriversNode = new DefaultMutableTreeNode("Drivers");
		rootNode.add(myDataSourcesNode);
		rootNode.add(myDriversNode);

		final List<DbDataSourceElement> sortedDS = settings.getDataSources();
		// Sorts the returned list in place, case-insensitively by name, so the entries inside each
		// folder and the plain entries come out in name order.
		Collections.sort(sortedDS, new Comparator<DbDataSourceElement>()
		{
			@Override public int compare(DbDataSourceElement o1, DbDataSourceElement o2)
			{ return StringUtil.compare(o1.getName(), o2.getName(), true); }
		});

		Map<String, List<DbDataSourceElement>> groupedDataSources = new THashMap();
		List<DbDataSourceElement> plainDataSources = new ArrayList();

		for(DbDataSourceElement element : sortedDS)
		{
			// Only DataSource delegates carry a folder. A null, empty or whitespace-only folder
			// leaves the element ungrouped.
			if(element.getDelegate() instanceof DataSource)
			{
				String folder = ((DataSource)element.getDelegate()).getFolder();
				if(!StringUtil.isEmptyOrSpaces(folder))
				{
					List<DbDataSourceElement> elements = groupedDataSources.get(folder);
					if(elements == null)
					{ groupedDataSources.put(folder, elements = new ArrayList()); }
					elements.add(element);
					continue;
				}
			}
			plainDataSources.add(element);
		}

		for(String folder: groupedDataSources.keySet())
		{
			// Folder nodes allow children. Data source nodes are created with allowsChildren
			// false, so they always render as leaves.
			DefaultMutableTreeNode folderNode = new DefaultMutableTreeNode(new DataSourceFolder(folder), true);
			myDataSourcesNode.add(folderNode);
			for(DbDataSourceElement dsElement: groupedDataSources.get(folder))
			{ folderNode.add(new DefaultMutableTreeNode(dsElement, false)); }
		}

		for(DbDataSourceElement ds: plainDataSources)
		{ myDataSourcesNode.add(new DefaultMutableTreeNode(ds, false)); }

		// Unsaved new data sources are appended after the saved ones, unsorted and never inside a
		// folder.
		if(!settings.getNewDataSources().isEmpty())
		{
			for(DbDataSourceElement element: settings.getNewDataSources())
			{
				DefaultMutableTreeNode dsNode = new DefaultMutableTreeNode(element, false);
				myDataSourcesNode.add(dsNode);
			}
		}
		List<DatabaseDriver> drivers = getAllDrivers(settings);
		for(DatabaseDriver driver: drivers)
		{ addDriverNode(myDriversNode, driver); }

		// Editors for new objects are created eagerly because isAnyEditorModified only walks
		// myConfigMap. Without an entry, an unsaved object that was never selected would not make
		// the dialog modified. Objects of other types get no editor here.
		for(DbDataSourceElement element: settings.getNewDataSources())
		{ getEditorFromObject(element); }

		for(DatabaseDriver element: settings.getNewDrivers())
		{ getEditorFromObject(element); }

		// The old model is swapped out rather than mutated. Before createEditor has run, myTree is
		// null, and createLeftPanel later builds the tree from this model.
		myTreeModel = new DefaultTreeModel(rootNode);

		if(myTree != null)
		{
			myTree.setModel(myTreeModel);
			myTree.expandPath(new TreePath(new Object[]{myTreeModel.getRoot(), myDataSourcesNode}));
			// Restores the selection to the settings' current data source if it is still in the
			// rebuilt tree. The selection listener then opens its editor.
			if(mySettings.getCurrentDataSource() != null)
			{
				DefaultMutableTreeNode editorNode = TreeUtil.findNodeWithObject((DefaultMutableTreeNode)myTreeModel.getRoot(), mySettings.getCurrentDataSource());
				if(editorNode != null)
				{ TreeUtil.selectInTree(editorNode, true, myTree); }
			}
		}
	}

	/**
	 * Recurses through driver children, so the driver hierarchy appears nested under its root
	 * drivers. Unlike data source nodes, driver nodes are created allowing children.
	 */
	private static void addDriverNode(DefaultMutableTreeNode node, DatabaseDriver driver)
	{
		DefaultMutableTreeNode driverNode = new DefaultMutableTreeNode(driver);
		node.add(driverNode);
		for(DatabaseDriver child: driver.getChildren())
		{ addDriverNode(driverNode, child); }
	}

	@NotNull
	protected JComponent createEditor()
	{
		// myRightPanel must exist before createLeftPanel runs, because createLeftPanel attaches a
		// UiNotifyConnector to it.
		myWholePanel = new JPanel(new BorderLayout());
		myRightPanel = new JPanel(new BorderLayout(0, 5));

		myValidationComponent = new ValidationComponent();
		Splitter mySplitter = new Splitter(false);
		mySplitter.setFirstComponent(createLeftPanel());
		mySplitter.setSecondComponent(myRightPanel);

		myWholePanel.add(mySplitter, BorderLayout.CENTER);
		Dimension d = myWholePanel.getPreferredSize();
		// The preferred size is raised to at least 800 by 600 without shrinking a larger computed
		// size. The splitter then gives 30 percent of the width to the tree.
		d.width = Math.max(d.width, 800);
		d.height = Math.max(d.height, 600);
		myWholePanel.setPreferredSize(d);
		mySplitter.setProportion(0.3F);
		return myWholePanel;
	}

	private JPanel createLeftPanel()
	{
		myTree = new Tree(myTreeModel);
		myTree.setRootVisible(false);
		myTree.setCellRenderer(new ColoredTreeCellRenderer()
		{
			public void customizeCellRenderer(@NotNull JTree tree, Object value, boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus)
			{
				if(!(value instanceof DefaultMutableTreeNode))
				{ return; }
				DefaultMutableTreeNode node = (DefaultMutableTreeNode)value;
				DefaultMutableTreeNode parent = (DefaultMutableTreeNode)node.getParent();
				Object userObject = node.getUserObject();
				// A created object always counts as modified. Validity only changes the style
				// value and passes red as the effect color.
				boolean created = isObjectCreated(userObject);
				boolean modified = created || isObjectModified(userObject);
				boolean valid = isObjectValid(userObject);
				SimpleTextAttributes textAttributes;
				if(created)
				{
					// New objects are green, darkened twice on light themes. Modified saved
					// objects are blue, and unmodified ones keep the default foreground.
					textAttributes = new SimpleTextAttributes(
					  valid ? 0 : 8,
					  UIUtil.isUnderDarcula() ? JBColor.GREEN : JBColor.GREEN.darker().darker(),
					  JBColor.RED
					);
				}
				else
				{
					textAttributes = new SimpleTextAttributes(
					  valid ? 0 : 8,
					  modified ? JBColor.BLUE : null,
					  JBColor.RED
					);
				}
				if(userObject instanceof DbDataSourceElement)
				{
					DbDataSourceElement dataSourceElement = (DbDataSourceElement)userObject;
					append(getObjectName(dataSourceElement), textAttributes);
					setIcon(dataSourceElement.getIcon());

					// If the settings know where the data source is declared, the file name of
					// that element's containing PsiFile is appended in gray.
					PsiElement origin = mySettings.getObjectOrigin(dataSourceElement);
					if(origin != null)
					{
						PsiFile psiFile = origin instanceof PsiFile ?
						  (PsiFile)origin :
						  PsiTreeUtil.getTopmostParentOfType(origin, PsiFile.class);
						if(psiFile != null)
						{ append(" [" + psiFile.getVirtualFile().getName() + "]", ORIGIN_ATTRIBUTES); }
					}
				}
				else if(userObject instanceof DatabaseDriver)
				{
					DatabaseDriver driver = (DatabaseDriver)userObject;
					// Drivers that can't be instantiated are always drawn gray, whatever their
					// modified state.
					if(driver.isInstantiable())
					{ append(getObjectName(driver), textAttributes); }
					else
					{ append(getObjectName(driver), SimpleTextAttributes.GRAY_ATTRIBUTES); }
					setIcon(driver.getIcon(0));
				}
				else if(userObject instanceof DataSourceFolder)
				{
					append(getObjectName(userObject), textAttributes);
					setIcon(AllIcons.Nodes.Folder);
				}
				else
				{ append(node.toString(), parent != null && !parent.isRoot() ? SimpleTextAttributes.REGULAR_ATTRIBUTES : SimpleTextAttributes.REGULAR_BOLD_ATTRIBUTES); }
				SpeedSearchUtil.applySpeedSearchHighlighting(tree, this, true, selected);
			}
		});
		myTree.addTreeSelectionListener(new TreeSelectionListener()
		{
			public void valueChanged(TreeSelectionEvent e)
			{
				// When the selection is cleared, the right panel keeps its previous content and
				// only updateDialog runs.
				TreePath path = myTree.getSelectionPath();
				DefaultMutableTreeNode node = path == null ? null : (DefaultMutableTreeNode)path.getLastPathComponent();
				Object object = node != null ? node.getUserObject() : null;
				if(node != null)
				{ updateRightPanel(object, getEditorFromObject(object)); }
				updateDialog();
			}
		});
		new TreeSpeedSearch(myTree, new Convertor<TreePath, String>()
		{
			public String convert(TreePath o)
			{
				DefaultMutableTreeNode node = (DefaultMutableTreeNode)o.getLastPathComponent();
				// Speed search matches the same text the renderer shows, including names typed
				// into an open editor but not yet applied.
				return getObjectName(node.getUserObject());
			}
		});
		new UiNotifyConnector(myRightPanel, new Activatable()
		{
			public void showNotify()
			{
				// Each time the right panel is shown, focus moves to the first text field found in
				// the selected editor's component.
				if(mySelectedConfigurable != null)
				{
					JTextField textField = UIUtil.findComponentOfType(mySelectedConfigurable.component, JTextField.class);
					if(textField != null)
					{ textField.requestFocusInWindow(); }
				}
			}

			public void hideNotify()
			{
			}
		});
		final ActionManager actionManager = ActionManager.getInstance();
		AddAction addAction = new AddAction();
		RemoveAction removeAction = new RemoveAction();
		CopyAction copyAction = new CopyAction();
		// Duplicate and Go to Driver reuse the shortcuts of the platform's EditorDuplicate and
		// GotoDeclaration actions, registered only on the tree.
		copyAction.registerCustomShortcutSet(actionManager.getAction("EditorDuplicate").getShortcutSet(), myTree);

		EditDefaultsAction editDefaultsAction = new EditDefaultsAction();
		editDefaultsAction.registerCustomShortcutSet(actionManager.getAction("GotoDeclaration").getShortcutSet(), myTree);

		AnActionButton copyActionButton = AnActionButton.fromAction(copyAction);
		copyActionButton.setShortcut(actionManager.getAction("EditorDuplicate").getShortcutSet());
		// The toolbar holds add, remove, duplicate and go-to-driver. Show Driver Usages is not on
		// it and is reachable only from the popup menu and its shortcut.
		myToolbarDecorator = ToolbarDecorator.createDecorator(myTree).setAsUsualTopToolbar().setAddAction(addAction).setRemoveAction(removeAction).setRemoveActionUpdater(removeAction).addExtraAction(copyActionButton).addExtraAction(AnActionButton.fromAction(editDefaultsAction)).setForcedDnD();
		ShowUsagesAction showUsagesAction = new ShowUsagesAction();
		showUsagesAction.registerCustomShortcutSet(actionManager.getAction("FindUsages").getShortcutSet(), myTree);

		List<AnAction> actions = new ArrayList();
		actions.add(addAction);
		actions.add(removeAction);
		actions.add(copyAction);
		actions.add(new Separator());
		actions.add(editDefaultsAction);
		actions.add(showUsagesAction);
		DefaultActionGroup group = new DefaultActionGroup();
		group.addAll(actions);
		PopupHandler.installPopupHandler(myTree, group, "unknown", actionManager);
		return myToolbarDecorator.createPanel();
	}

	/**
	 * Lists every current data source (saved plus new, minus queued removals) whose local driver
	 * is the given driver itself or one of its children according to isChild. Choosing an entry
	 * selects that data source in the tree. The popup opens to the right of the first selected
	 * row, so a selected row is required. ShowUsagesAction only enables itself with exactly one
	 * driver selected.
	 */
	private void showUsagesPopup(final DatabaseDriver driver)
	{
		JBPopupFactory popupFactory = JBPopupFactory.getInstance();
		final List<AnAction> actions = new ArrayList();
		ActionGroup ag = new ActionGroup()
		{
			@NotNull
			public AnAction[] getChildren(@Nullable AnActionEvent e)
			{
				return actions.toArray(new AnAction[actions.size()]);
			}
		};
		for(final DbDataSourceElement ds : getAllDataSources())
		{
			if(!(ds.getDelegate() instanceof LocalDataSource))
			{ continue; }
			DatabaseDriver dsDriver = ((LocalDataSource)ds.getDelegate()).getDatabaseDriver();
			if((dsDriver == driver) || (driver.isChild(dsDriver)))
			{
				actions.add(new AnAction(ds.getName(), null, ds.getIcon())
				{
					public void actionPerformed(AnActionEvent e)
					{
						DefaultMutableTreeNode dsNode = TreeUtil.findNodeWithObject((DefaultMutableTreeNode)myTreeModel.getRoot(), ds);
						if(dsNode != null)
						{ TreeUtil.selectInTree(dsNode, true, myTree); }
					}
				});
			}
		}
		if(actions.isEmpty())
		{ Messages.showInfoMessage(myTree, "No usages found", "Driver Usages"); }
		else
		{
			int selectedRow = myTree.getSelectionRows()[0];
			Rectangle rowBounds = myTree.getRowBounds(selectedRow);
			Point location = rowBounds.getLocation();
			location.x += rowBounds.width;
			ListPopup popup = popupFactory.createActionGroupPopup("Used By", ag, new DataManagerImpl.MyDataContext(myTree), null, true);
			popup.show(new RelativePoint(myTree, location));
		}
	}

	/**
	 * An open editor's display name wins, so unsaved renames show in the tree and in speed search.
	 * Other objects fall back to their own name. Group label strings pass through String.valueOf.
	 */
	private String getObjectName(Object object)
	{
		NestedEditor editor = myConfigMap.get(object);
		if(editor != null)
		{ return editor.configurable.getDisplayName(); }
		if(object instanceof DbDataSourceElement)
		{ return ((DbDataSourceElement)object).getName(); }
		if(object instanceof DatabaseDriver)
		{ return ((DataSourceTemplate)object).getName(); }
		if(object instanceof DataSourceTemplate)
		{ return ((DataSourceTemplate)object).getName(); }
		if(object instanceof DataSourceFolder)
		{ return ((DataSourceFolder)object).getName(); }
		return String.valueOf(object);
	}

	private boolean isObjectCreated(Object object)
	{
		// A data source is new while it is in the settings' new list. A driver is new while the
		// driver manager's list of all drivers does not contain it.
		if((object instanceof DbDataSourceElement) && mySettings.getNewDataSources().contains(object))
		{ return true; }
		if((object instanceof DatabaseDriver) && !DatabaseDriverManager.getInstance().getAllDrivers().contains(object))
		{ return true; }
		return false;
	}

	private boolean isObjectModified(Object object)
	{
		if(isObjectCreated(object))
		{ return true; }
		NestedEditor editor = myConfigMap.get(object);
		return (editor != null) && (editor.configurable.isModified());
	}

	/**
	 * Only data sources with a LocalDataSource delegate are checked, through
	 * DbImplUtil.canConnectTo. Every other object counts as valid. The renderer calls this for
	 * each painted row.
	 */
	private static boolean isObjectValid(Object object)
	{
		if(object instanceof DbDataSourceElement)
		{
			Object delegate = ((DbDataSourceElement)object).getDelegate();
			if(delegate instanceof LocalDataSource)
			{ return DbImplUtil.canConnectTo((LocalDataSource)delegate); }
		}
		return true;
	}

	/**
	 * Returns the cached editor or builds one by object type. A DatabaseDriver that is not a
	 * LocalDatabaseDriver, a group label or null gets null, and nothing is cached for it, so later
	 * calls simply try again.
	 */
	private NestedEditor getEditorFromObject(final Object object)
	{
		NestedEditor nestedEditor = myConfigMap.get(object);
		if(nestedEditor == null)
		{
			if(object instanceof DbDataSourceElement)
			{
				DbDataSourceElement dataSourceElement = (DbDataSourceElement)object;
				DbPsiManager dbManager = dataSourceElement.getDbManager();
				nestedEditor = new NestedEditor(object, dbManager.createDataSourceEditor(dataSourceElement));
			}
			else if(object instanceof LocalDatabaseDriver)
			{
				DatabaseDriverConfigurable configurable = new DatabaseDriverConfigurable(mySettings.getProject(), (LocalDatabaseDriver)object, this);
				nestedEditor = new NestedEditor(object, configurable);
			}
			else if(object instanceof DataSourceFolder)
			{ nestedEditor = new NestedEditor(object, new DatabaseFolderConfigurable((DataSourceFolder)object)); }
			if(nestedEditor != null)
			{
				myConfigMap.put(object, nestedEditor);
				if(nestedEditor.configurable instanceof BaseConfigurableWithChangeSupport)
				{
					((BaseConfigurableWithChangeSupport)nestedEditor.configurable).addChangeListener(new ChangeListener()
					{
						// When a configurable with change support reports a change, the object's
						// node is reloaded so its name and color update while the user edits.
						public void stateChanged(ChangeEvent e)
						{ myTreeModel.reload(TreeUtil.findNodeWithObject((DefaultMutableTreeNode)myTreeModel.getRoot(), object)); }
					});
				}
			}
		}
		return nestedEditor;
	}

	private void updateRightPanel(Object userObject, NestedEditor editor)
	{
		myRightPanel.removeAll();
		// The selected editor is recorded even when it is null, so showErrorNotification and the
		// focus hook act on whatever is on screen.
		mySelectedConfigurable = editor;
		if(editor != null)
		{
			myRightPanel.add(editor.component, BorderLayout.CENTER);
			myRightPanel.add(myValidationComponent, BorderLayout.SOUTH);
			// Restores the last problem stored on this editor, or hides the strip when there is
			// none.
			myValidationComponent.updateWarning(editor.validationProblem);
		}
		else
		{
			JPanel panel = new JPanel(new FlowLayout(FlowLayout.CENTER, 0, 0));
			panel.setBorder(new EmptyBorder(30, 0, 0, 0));
			panel.add(new JLabel("Press the"));
			ActionLink addIcon = new ActionLink("", IconUtil.getAddIcon(), new AddAction());
			addIcon.setBorder(new EmptyBorder(0, 0, 0, 5));
			panel.add(addIcon);
			// The identity check against the constant picks "driver" only for the Drivers group
			// node. Every other node without an editor gets the "data source" wording.
			String objectType = userObject == TREE_NODE_DRIVERS ? "driver" : "data source";
			panel.add(new JLabel("button to create a new " + objectType));
			JScrollPane scrollPane = ScrollPaneFactory.createScrollPane(panel, true);
			myRightPanel.add(scrollPane, BorderLayout.CENTER);
		}
		setupDialogBounds();
	}

	private void updateDialog()
	{
	}

	private void setupDialogBounds()
	{ UIUtil.setupEnclosingDialogBounds(myWholePanel); }

	/**
	 * Names already used in the project, minus the source's own saved name so keeping the current
	 * name is not a clash, plus the display names of every other open data source editor,
	 * including unsaved ones. DbUtil then derives a unique name from baseName that avoids this
	 * set.
	 */
	private String createNewDataSourceName(@Nullable AbstractDataSourceConfigurable source, String baseName)
	{
		Set<String> existingNames = DbUtil.getExistingDataSourceNames(mySettings.getProject());
		if(source != null)
		{ existingNames.remove(source.getDataSource().getName()); }

		for(NestedEditor editor: myConfigMap.values())
		{
			if(editor.configurable == source)
			{ continue; }
			if(editor.configurable instanceof AbstractDataSourceConfigurable)
			{ existingNames.add(editor.configurable.getDisplayName()); }
		}
		return DbUtil.createNewDataSourceName(baseName, existingNames);
	}

	private void createDataSource(@NotNull DbPsiManager manager, @NotNull DataSourceTemplate type, @Nullable DataSourceInfo copyFrom)
	{
		// A fresh data source passes a null name. A copy gets a unique name derived from its
		// source's name.
		DataSourceInfo dataSourceInfo = type.createDataSource(mySettings.getProject(), copyFrom, copyFrom == null ? null : createNewDataSourceName(null, copyFrom.getName()));
		DbDataSourceElement dataSourceElement = ((DbPsiFacadeImpl)mySettings.getPsiFacade()).createDataSourceWrapperElement(dataSourceInfo, (DbPsiManagerSpi)manager);
		mySettings.addNewDataSource(dataSourceElement);
		DefaultMutableTreeNode newTreeNode = new DefaultMutableTreeNode(dataSourceElement, false);
		// New data sources always go directly under the data sources node, never into a folder.
		// Selecting the node makes the selection listener create its editor.
		myDataSourcesNode.add(newTreeNode);
		myTreeModel.reload(myDataSourcesNode);
		TreeUtil.selectInTree(newTreeNode, true, myTree);
	}

	private void createDatabaseDriver(DatabaseDriver parent)
	{
		// AddAction always passes a null parent. Whatever the parent, the new driver node is
		// placed directly under the Drivers node as a leaf.
		DatabaseDriver newDriver = DatabaseDriverManager.getInstance().createDriver(parent, "Database Driver", "java.sql.Driver", "jdbc:driver://{host}:{port}/{database}");
		mySettings.addNewDriver(newDriver);
		DefaultMutableTreeNode newTreeNode = new DefaultMutableTreeNode(newDriver, false);
		myDriversNode.add(newTreeNode);
		List<TreePath> expandedPaths = new ArrayList();
		// Reloading the drivers node resets expansion below it, so the expanded paths are recorded
		// first and expanded again afterwards.
		TreeUtil.collectExpandedPaths(myTree, expandedPaths);
		myTreeModel.reload(myDriversNode);
		for(TreePath treePath : expandedPaths)
		{ myTree.expandPath(treePath); }

		TreeUtil.selectInTree(newTreeNode, true, myTree);
	}

	// Removes only objects that are already registered; unsaved new ones are simply dropped
	private void removeObject(Object object)
	{
		if(object instanceof DbDataSourceElement)
		{
			DbDataSourceElement element = (DbDataSourceElement)object;
			for(DbDataSourceElement existingDS : mySettings.getPsiFacade().getDataSources())
			{
				// Compares delegates by identity, so the element being removed matches a saved
				// data source even when it is a different wrapper instance around the same
				// delegate.
				if(existingDS.getDelegate() == element.getDelegate())
				{
					element.getDbManager().removeDataSource(element);
					return;
				}
			}
		}
		else if(object instanceof DatabaseDriver)
		{
			DatabaseDriver driver = (DatabaseDriver)object;
			for(DatabaseDriver existingDriver : DatabaseDriverManager.getInstance().getAllDrivers())
			{
				// Drivers are matched by identity against the driver manager's list before the
				// manager is asked to remove one.
				if(existingDriver == driver)
				{
					DatabaseDriverManager.getInstance().removeDriver(driver);
					return;
				}
			}
		}
	}

	@Override public void showEditorFor(Object object)
	{
		// Selecting the node lets the selection listener swap in that object's editor. Objects not
		// in the tree are ignored.
		DefaultMutableTreeNode editorNode = TreeUtil.findNodeWithObject((DefaultMutableTreeNode)myTreeModel.getRoot(), object);
		if(editorNode != null)
		{ TreeUtil.selectInTree(editorNode, true, myTree); }
	}

	public void showErrorNotification(Exception e)
	{
		// A null exception clears the warning, while an exception without a message leaves the
		// current warning unchanged.
		if(e == null)
		{
			showErrorNotification(null, null, null);
			return;
		}
		String text = e.getMessage();
		if(text == null)
		{ return; }
		// 10 is the line-feed code. Only the first line is kept when the line feed sits past index
		// 5. For "Connection refused\n\tat ..." the line feed is at 18, so "Connection refused"
		// remains; a line feed at index 5 or earlier keeps the whole text.
		int div = text.indexOf(10);
		if(div > 5)
		{ text = text.substring(0, div); }
		text = StringUtil.trimLog(text, 80);
		// The message is trimmed to 80 characters, and a "view" link is appended that opens the
		// full user stack trace in a dialog through the quick fix.
		text = text + " (<a href=\"view\">view</a>)";
		showErrorNotification("Error", text, new Runnable()
		{
			@Override
			public void run()
			{
				Messages.showIdeaMessageDialog(null, ExceptionUtil.getUserStackTrace(e, DataSourceUiUtil.LOG), DatabaseMessages.message("message.title.connection.error"), new String[]{CommonBundle.getOkButtonText()}, 0, Messages.getErrorIcon(), null);
			}
		});
	}

	@Override public void showErrorNotification(String title, String message, Runnable quickFix)
	{
		DataSourceSettingsEditor.ValidationProblem validationProblem;
		// Both null clears the warning. The problem is stored on the selected editor so
		// updateRightPanel can show it again when the user returns to that editor.
		if((title == null) && (message == null))
		{ validationProblem = null; }
		else
		{ validationProblem = new DataSourceSettingsEditor.ValidationProblem(title, message, quickFix); }
		if(mySelectedConfigurable != null)
		{ mySelectedConfigurable.validationProblem = validationProblem; }
		myValidationComponent.updateWarning(validationProblem);
	}

	private static class ValidationProblem
	{
		String title;
		String message;
		Runnable quickFix;

		private ValidationProblem(String title, String message, Runnable quickFix)
		{
			this.title = title;
			this.message = message;
			this.quickFix = quickFix;
		}
	}

	/**
	 * Pairs a tree object with its configurable and that configurable's component, which is
	 * created once here and reused each time the object is selected. Data source configurables
	 * also get this editor as their edit controller and a name generator that calls
	 * createNewDataSourceName. reset runs last, after the wiring, to load the object's current
	 * values into the form.
	 */
	private class NestedEditor
	{
		final Object object;
		final Configurable configurable;
		final JComponent component;
		DataSourceSettingsEditor.ValidationProblem validationProblem;

		NestedEditor(@NotNull Object object, @NotNull Configurable configurable)
		{
			this.object = object;
			this.configurable = configurable;
			this.component = configurable.createComponent();
			if(configurable instanceof AbstractDataSourceConfigurable)
			{
				((AbstractDataSourceConfigurable)configurable).setEditController(DataSourceSettingsEditor.this);
				((AbstractDataSourceConfigurable)configurable).setUniqueNameGenerator(new PairFunction<AbstractDataSourceConfigurable, String, String>()
				{
					public String fun(AbstractDataSourceConfigurable source, String s)
					{
						return createNewDataSourceName(source, s);
					}
				});
			}
			this.configurable.reset();
		}
	}

	/**
	 * A warning icon next to an HTML pane. Activating a link in the pane runs the quick fix of the
	 * problem shown last.
	 */
	public static class ValidationComponent extends JPanel
	{
		private JEditorPane myWarningLabel;

		public ValidationComponent()
		{
			setLayout(new BorderLayout(5, 5));
			final JLabel iconLabel = new JLabel(AllIcons.RunConfigurations.ConfigurationWarning);
			myWarningLabel = IdeTooltipManager.initPane("", new HintHint(), null);
			myWarningLabel.setEditable(false);
			NonOpaquePanel.setTransparent(myWarningLabel);
			myWarningLabel.setBorder(null);
			myWarningLabel.addHyperlinkListener(new HyperlinkListener()
			{
				public void hyperlinkUpdate(HyperlinkEvent e)
				{
					if(e.getEventType() == HyperlinkEvent.EventType.ACTIVATED)
					{
						// Only link activation triggers the fix. Hover events are ignored, as is a
						// problem shown without a quick fix.
						if(myQuickFix == null)
						{ return; }
						myQuickFix.run();
					}
				}
			});
			add(iconLabel, BorderLayout.WEST);
			add(myWarningLabel, BorderLayout.CENTER);
		}

		private Runnable myQuickFix;

		private void updateWarning(DataSourceSettingsEditor.ValidationProblem validationProblem)
		{
			// A null problem only hides the strip and leaves the previous quick fix stored.
			if(validationProblem != null)
			{
				setVisible(true);
				myWarningLabel.setText(generateWarningLabelText(validationProblem));
				myQuickFix = validationProblem.quickFix;
			}
			else
			{ setVisible(false); }
		}

		private static String generateWarningLabelText(DataSourceSettingsEditor.ValidationProblem problem)
		{ return "<html><body><b><font face=\"verdana\">" + problem.title + ": </b>" + problem.message + "</font></body></html>"; }
	}

	private class RemoveAction
	  extends AnAction
	  implements AnActionButtonRunnable, AnActionButtonUpdater
	{
		private RemoveAction()
		{ super("Remove", null, IconUtil.getRemoveIcon()); }

		@Override public void actionPerformed(AnActionEvent e)
		{ run(null); }

		public void update(AnActionEvent e)
		{
			boolean enabled = isEnabled(e);
			e.getPresentation().setEnabled(enabled);
		}

		/**
		 * Enabled only for a non-empty selection in which every selected object passes canRemove.
		 */
		public boolean isEnabled(AnActionEvent e)
		{
			List<Object> selection = TreeUtil.collectSelectedObjectsOfType(myTree, Object.class);
			for(Object object : selection)
			{
				if(!canRemove(object))
				{ return false; }
			}
			return !selection.isEmpty();
		}

		@Override public void run(AnActionButton button)
		{
			// Objects that fail canRemove are skipped without notice. Each other object is queued
			// for removal, dropped from the new lists if it was unsaved, has its editor disposed
			// and its tree node removed.
			List<Object> selection = TreeUtil.collectSelectedObjectsOfType(myTree, Object.class);
			for(Object object: selection)
			{
				if(!canRemove(object))
				{ continue; }
				myRemovedObjects.add(object);
				if(object instanceof DbDataSourceElement)
				{ mySettings.removeNewDataSource((DbDataSourceElement)object); }
				else if(object instanceof DatabaseDriver)
				{ mySettings.removeNewDriver((DatabaseDriver)object); }
				removeObjectConfigurable(object);
				DefaultMutableTreeNode nodeToRemove = TreeUtil.findNodeWithObject((DefaultMutableTreeNode)myTreeModel.getRoot(), object);
				if(nodeToRemove != null)
				{ TreeUtil.removeLastPathComponent(myTree, TreeUtil.getPathFromRoot(nodeToRemove)); }
			}
		}
	}

	private class AddAction
	  extends AnAction
	  implements AnActionButtonRunnable
	{
		private AddAction()
		{ super("Add", null, IconUtil.getAddIcon()); }

		/**
		 * The popup menu uses the event's data context, while the toolbar button builds one from
		 * the tree. Either way, the popup opens under the toolbar.
		 */
		@Override public void actionPerformed(AnActionEvent e)
		{ showAddPopup(e.getDataContext()); }

		public void run(AnActionButton button)
		{ showAddPopup(new DataManagerImpl.MyDataContext(myTree)); }

		private void showAddPopup(DataContext dataContext)
		{
			JBPopupFactory popupFactory = JBPopupFactory.getInstance();
			final List<AnAction> actions = new ArrayList();
			ActionGroup ag = new ActionGroup()
			{
				@NotNull
				public AnAction[] getChildren(@Nullable AnActionEvent e)
				{
					return actions.toArray(new AnAction[actions.size()]);
				}
			};
			// Each DbPsiManagerSpi manager contributes a separator followed by its leaf templates,
			// sorted case-insensitively by full name. Other managers contribute nothing.
			for(DbPsiManager psiManager : mySettings.getPsiFacade().getDbManagers())
			{
				if(psiManager instanceof DbPsiManagerSpi)
				{
					List<DataSourceTemplate> psiTemplates = new ArrayList();
					loadAvailableTemplates(psiManager, psiManager.getDataSourceTemplates(), psiTemplates);
					Collections.sort(psiTemplates, new Comparator<DataSourceTemplate>()
					{
						@Override public int compare(DataSourceTemplate o1, DataSourceTemplate o2)
						{ return o1.getFullName().compareToIgnoreCase(o2.getFullName()); }
					});

					actions.add(new Separator());
					for(final DataSourceTemplate template : psiTemplates)
					{
						actions.add(new AnAction(template.getFullName(), null, template.getIcon(0))
						{
							@Override public void actionPerformed(AnActionEvent e)
							{ createDataSource(psiManager, template, null); }
						});
					}
				}
			}
			actions.add(new Separator());
			actions.add(new AnAction("Database Driver", null, DatabaseIcons.DB)
			{
				@Override public void actionPerformed(AnActionEvent e)
				{ createDatabaseDriver(null); }
			});
			ListPopup popup = popupFactory.createActionGroupPopup(null, ag, dataContext, null, true);
			popup.showUnderneathOf(myToolbarDecorator.getActionsPanel());
		}

		// Collects leaf templates; unsaved drivers are offered first for the default manager
		private void loadAvailableTemplates(DbPsiManager psiManager, DataSourceTemplate[] templates, List<DataSourceTemplate> psiTemplates)
		{
			// The isEmpty guard adds the new drivers at most once per manager: the top-level call
			// either adds them or adds nothing because the list is empty. Recursive calls then
			// always see a non-empty list or add nothing again.
			if((psiManager instanceof DefaultDbPsiManager) && (psiTemplates.isEmpty()))
			{ psiTemplates.addAll(mySettings.getNewDrivers()); }
			for(DataSourceTemplate template: templates)
			{
				DataSourceTemplate[] subs = template.getSubConfigurations();
				// A template with null sub-configurations is a leaf. Any non-null array, even an
				// empty one, is replaced by its contents.
				if(subs == null)
				{ psiTemplates.add(template); }
				else
				{ loadAvailableTemplates(psiManager, subs, psiTemplates); }
			}
		}
	}

	private class ShowUsagesAction
	  extends AnAction
	{
		public ShowUsagesAction()
		{ super("Show Driver Usages", null, AllIcons.Actions.Find); }

		public void actionPerformed(AnActionEvent e)
		{
			List<DatabaseDriver> selectedDrivers = TreeUtil.collectSelectedObjectsOfType(myTree, DatabaseDriver.class);
			showUsagesPopup(selectedDrivers.get(0));
		}

		public void update(AnActionEvent e)
		{
			List<DatabaseDriver> selectedDrivers = TreeUtil.collectSelectedObjectsOfType(myTree, DatabaseDriver.class);
			// Shown and enabled only when exactly one driver is selected. actionPerformed takes
			// that single driver.
			e.getPresentation().setEnabledAndVisible(selectedDrivers.size() == 1);
		}
	}

	private void removeObjectConfigurable(Object object)
	{
		// Disposes the configurable's UI resources. Objects without a cached editor are ignored.
		NestedEditor editor = myConfigMap.remove(object);
		if(editor != null)
		{ editor.configurable.disposeUIResources(); }
	}

	/**
	 * Any data source can be removed. A driver can be removed only when it is not predefined, has
	 * no child drivers and no current data source uses it directly through a local delegate.
	 * Example: a user driver used by one data source becomes removable once that data source has
	 * been queued for removal. Folders and group labels never can.
	 */
	private boolean canRemove(Object object)
	{
		if(object instanceof DbDataSourceElement)
		{ return true; }
		if(object instanceof DatabaseDriver)
		{
			DatabaseDriver driver = (DatabaseDriver)object;
			if(!driver.isPredefined() && (driver.getChildren().isEmpty()))
			{
				List<DbDataSourceElement> allDataSources = getAllDataSources();
				for(DbDataSourceElement ds: allDataSources)
				{
					if((ds.getDelegate() instanceof LocalDataSource) && (!myRemovedObjects.contains(ds)))
					{
						LocalDataSource dataSource = (LocalDataSource)ds.getDelegate();
						if(dataSource.getDatabaseDriver() == driver)
						{ return false; }
					}
				}
				return true;
			}
			return false;
		}
		return false;
	}

	private List<DbDataSourceElement> getAllDataSources()
	{
		// Built fresh on each call: saved data sources plus new ones, minus anything queued for
		// removal.
		List<DbDataSourceElement> allDataSources = ContainerUtil.newArrayList(mySettings.getDataSources());
		allDataSources.addAll(mySettings.getNewDataSources());
		allDataSources.removeAll(myRemovedObjects);
		return allDataSources;
	}

	/**
	 * Only root drivers and new drivers are listed, sorted case-insensitively by name. Child
	 * drivers reach the tree through the recursion in addDriverNode.
	 */
	private static List<DatabaseDriver> getAllDrivers(DataSourceSettings settings)
	{
		DatabaseDriverManager driverManager = DatabaseDriverManager.getInstance();
		List<DatabaseDriver> drivers = new ArrayList(driverManager.getRootDrivers());
		drivers.addAll(settings.getNewDrivers());
		Collections.sort(drivers, new Comparator<DatabaseDriver>()
		{
			@Override public int compare(DatabaseDriver o1, DatabaseDriver o2)
			{ return o1.getName().compareToIgnoreCase(o2.getName()); }
		});
		return drivers;
	}

	private class CopyAction
	  extends AnAction
	  implements AnActionButtonUpdater
	{
		private CopyAction()
		{ super("Duplicate", null, PlatformIcons.COPY_ICON); }

		public void update(AnActionEvent e)
		{
			boolean enabled = isEnabled(e);
			e.getPresentation().setEnabled(enabled);
		}

		public void actionPerformed(AnActionEvent e)
		{
			List<DbDataSourceElement> selection = TreeUtil.collectSelectedObjectsOfType(myTree, DbDataSourceElement.class);
			DbDataSourceElement dataSource = ContainerUtil.getFirstItem(selection);
			DataSourceTemplate template = dataSource != null ? dataSource.getTemplate() : null;
			if(template == null)
			{ return; }

			// Prefers the temp data source of an open data source editor, so edits not yet applied
			// are carried into the copy. Otherwise the stored delegate is cast to DataSourceInfo.
			NestedEditor editor = myConfigMap.get(dataSource);
			DataSourceInfo delegate = editor.configurable instanceof AbstractDataSourceConfigurable ?
			  ((AbstractDataSourceConfigurable)editor.configurable).getTempDataSource() : (DataSourceInfo)dataSource.getDelegate();
			createDataSource(dataSource.getDbManager(), template, delegate);
		}

		public boolean isEnabled(AnActionEvent e)
		{
			List<DbDataSourceElement> selection = TreeUtil.collectSelectedObjectsOfType(myTree, DbDataSourceElement.class);
			// Enabled only for exactly one selected data source that has a template, which
			// createDataSource needs.
			return (selection.size() == 1) && (selection.get(0).getTemplate() != null);
		}
	}

	private class EditDefaultsAction
	  extends AnAction
	  implements AnActionButtonUpdater
	{
		public EditDefaultsAction()
		{ super("Go to Driver", null, AllIcons.General.Settings); }

		public void update(AnActionEvent e)
		{
			boolean enabled = isEnabled(e);
			e.getPresentation().setEnabled(enabled);
		}

		public void actionPerformed(AnActionEvent e)
		{
			List<DbDataSourceElement> selection = TreeUtil.collectSelectedObjectsOfType(myTree, DbDataSourceElement.class);
			DbDataSourceElement dataSource = ContainerUtil.getFirstItem(selection);
			if(dataSource == null)
			{ return; }

			// Selects the driver's node, which opens its editor, as long as that driver appears in
			// the tree.
			showEditorFor(((LocalDataSource)dataSource.getDelegate()).getDatabaseDriver());
		}

		public boolean isEnabled(AnActionEvent e)
		{
			List<DbDataSourceElement> selection = TreeUtil.collectSelectedObjectsOfType(myTree, DbDataSourceElement.class);
			return (selection.size() == 1) && ((selection.get(0).getDelegate() instanceof LocalDataSource)) && (((LocalDataSource)selection.get(0).getDelegate()).getDatabaseDriver() != null);
		}
	}
}
