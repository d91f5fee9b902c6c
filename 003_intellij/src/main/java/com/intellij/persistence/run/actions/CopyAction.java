/*
 * Turns the selected cells of a database result table into text in a chosen format and puts it on
 * the clipboard. Each format is a nested CopyAction subclass found by a type string, which is
 * derived from its class name and stored in a settings state. createCopyActionByState builds the
 * action for a state by reflection, and createExtractor then builds the extractor that writes the
 * header, rows and footer. The name of the last action used is kept per project, so
 * getCurrentCopyAction and the dump-all actions reuse that format.
 */
package com.intellij.persistence.run.actions;

import com.intellij.ide.util.PropertiesComponent;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.Presentation;
import com.intellij.openapi.ide.CopyPasteManager;
import com.intellij.openapi.project.DumbAware;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.persistence.database.DatabaseTableLongInfo;
import com.intellij.persistence.database.console.ExternalObjectConverter;
import com.intellij.persistence.database.dialects.DatabaseDialect;
import com.intellij.persistence.database.settings.DatabaseSettings;
import com.intellij.persistence.database.settings.DatabaseSettings.BaseState;
import com.intellij.persistence.database.settings.DatabaseSettings.StdState;
import com.intellij.persistence.database.settings.DatabaseSettings.XsvState;
import com.intellij.persistence.run.TabularDataHandler;
import com.intellij.persistence.run.TabularDataHandler.Column;
import com.intellij.persistence.run.TabularDataHandler.Row;
import com.intellij.persistence.run.extract.CommaSeparatedExtractor;
import com.intellij.persistence.run.extract.CustomSeparatedExtractor;
import com.intellij.persistence.run.extract.DefaultValuesExtractor;
import com.intellij.persistence.run.extract.HtmlValuesExtractor;
import com.intellij.persistence.run.extract.JsonValuesExtractor;
import com.intellij.persistence.run.extract.SqlInsertValuesExtractor;
import com.intellij.persistence.run.extract.SqlUpdateValuesExtractor;
import com.intellij.persistence.run.extract.TabSeparatedExtractor;
import com.intellij.persistence.run.extract.XmlValuesExtractor;
import com.intellij.persistence.run.ui.TableResultPanel;
import com.intellij.psi.codeStyle.NameUtil;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.ui.TextTransferable;

import java.awt.datatransfer.StringSelection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class CopyAction extends AnAction implements DumbAware {
  /**
   * Project property key holding the display text of the last copy action run;
   * getCurrentCopyAction matches it against extractor state names ignoring case.
   */
  public static final String PROPERTY_DEFAULT_COPY_ACTION = "Console.TableResult.DefaultCopyAction";

  /**
   * Registry from type string to action class, kept in declaration order and read-only once built;
   * its keys are what BaseState.type must hold for createCopyActionByState to find a class.
   */
  private static final Map<String, Class> ourActions;
  static {
    LinkedHashMap<String, Class> map = new LinkedHashMap<String, Class>();
    Class[] copyActions = new Class[] {CsvAction.class, TsvAction.class, HtmlAction.class, SqlInsertAction.class, SqlUpdateAction.class, XmlAction.class, JsonAction.class, XsvAction.class};
    for (Class copyAction : copyActions) {
      map.put(getActionType(copyAction), copyAction);
    }
    ourActions = Collections.unmodifiableMap(map);
  }

  /**
   * Drops a trailing "Action", splits the camel-case rest into words, joins them with "-" and
   * lowercases, so SqlInsertAction gives "sql-insert" and CsvAction gives "csv".
   */
  private static String getActionType(Class actionClass) {
    return StringUtil.join(NameUtil.splitNameIntoWords(StringUtil.trimEnd(actionClass.getSimpleName(), "Action")), "-").toLowerCase();
  }

  /**
   * Builds one action per registered type, in registry order, from a fresh state that carries only
   * the type, so each shows its built-in display name.
   */
  public static List<CopyAction> getAllCopyActions() {
    List<CopyAction> actions = new ArrayList<CopyAction>();
    for (String name : ourActions.keySet()) {
      BaseState state = new BaseState();
      state.type = name;
      ContainerUtil.addIfNotNull(actions, createCopyActionByState(state));
    }
    return actions;
  }

  /**
   * The settings state this action was made from; extractors receive this same object rather than
   * a copy, so they read its current values.
   */
  protected final BaseState myState;

  public CopyAction(BaseState state, String name, String desc, @Nullable Icon icon) {
    // A state name that is blank or only spaces falls back to the built-in display name.
    super(StringUtil.isEmptyOrSpaces(state.name) ? name : state.name, desc, icon);
    this.myState = state;
  }

  @NotNull
  public static CopyAction getCurrentCopyAction(@NotNull AnActionEvent e) {
    // Only the first state whose name matches is tried. If it has no registered type, or its
    // update leaves the event's presentation disabled, the TSV default is used instead.
    String defaultAction = getCurrentCopyActionName(e.getProject());
    CopyAction action = null;
    if (StringUtil.isNotEmpty(defaultAction)) {
      for (BaseState state : DatabaseSettings.getSettings().getExtractors()) {
        if (defaultAction.equalsIgnoreCase(state.name)) {
          action = createCopyActionByState(state);
          if (action != null) {
            // Calling update writes the enabled flag into the caller's presentation, so the event
            // is changed as a side effect of this lookup.
            action.update(e);
            if (!e.getPresentation().isEnabled()) {
              action = null;
            }
          }
          break;
        }
      }
    }
    if (action == null) {
      action = getDefaultCopyAction();
    }
    return action;
  }

  public static String getCurrentCopyActionName(@Nullable Project project) {
    // Without a project there is no stored value, so the first configured extractor's name, or
    // else the default action's state name, is returned.
    PropertiesComponent storage = project == null ? null : PropertiesComponent.getInstance(project);
    String value = storage == null ? null : storage.getValue(PROPERTY_DEFAULT_COPY_ACTION);

    if (value == null) {
      BaseState defaultState = ContainerUtil.getFirstItem(DatabaseSettings.getSettings().getExtractors());
      if (defaultState == null) {
        defaultState = getDefaultCopyAction().createState();
      }
      value = defaultState.name;
    }
    return value;
  }

  @Override
  public void update(AnActionEvent e) {
    Project project = e.getProject();
    TableResultPanel resultPanel = TableResultPanel.TABLE_PANEL_KEY.getData(e.getDataContext());

    Presentation presentation = e.getPresentation();
    // Enabled only when there is a project, the event's data context holds a result panel, and the
    // format accepts that panel.
    boolean enabled = project != null && resultPanel != null && isAvailable(resultPanel);
    presentation.setEnabled(enabled);
  }

  public boolean isAvailable(@NotNull TableResultPanel panel) {
    // Needs a non-empty panel whose table is not in cell-editing mode; the table-level check comes
    // first, which lets SQL update demand a primary key.
    return isAvailable(panel.getDatabaseTable()) && !panel.isEmpty() && !panel.getTable().isEditing();
  }

  public boolean isAvailable(@Nullable DatabaseTableLongInfo table) {
    return true;
  }

  @Override
  public void actionPerformed(AnActionEvent e) {
    TableResultPanel resultPanel = TableResultPanel.TABLE_PANEL_KEY.getData(e.getDataContext());
    if (resultPanel == null) return;

    Project project = e.getProject();
    if (project == null) return;

    PropertiesComponent storage = PropertiesComponent.getInstance(project);
    // Records this action's display text, which is state.name or the built-in name, so the next
    // getCurrentCopyAction call picks this format again.
    storage.setValue(PROPERTY_DEFAULT_COPY_ACTION, getTemplatePresentation().getText());

    DefaultValuesExtractor extractor = createExtractor(resultPanel.getDatabaseTable());
    // A null extractor means the state has the wrong subclass for this format, or SQL update has
    // no primary key; TSV with no table is used then.
    if (extractor == null) {
      extractor = getDefaultCopyAction().createExtractor(null);
    }

    String data = extractSelectedValues(resultPanel, extractor).toString();

    // An extension containing "htm" is put on the clipboard through TextTransferable; anything
    // else goes as a plain StringSelection.
    boolean htmlNeeded = extractor != null && extractor.getFileExtension().contains("htm");
    CopyPasteManager.getInstance().setContents(htmlNeeded ? new TextTransferable(data) : new StringSelection(data));
  }

  @Nullable
  public abstract DefaultValuesExtractor createExtractor(@Nullable DatabaseTableLongInfo table);

  @NotNull
  public abstract BaseState createState();

  /**
   * Copies the type and name of this action's state into a fresh state of the subclass the format
   * needs, so the new state maps back to the same action and label.
   */
  protected <T extends BaseState> T fillValues(T newState) {
    newState.type = this.myState.type;
    newState.name = this.myState.name;
    return newState;
  }

  /**
   * Built afresh on each call from a new StdState whose type is "tsv" and whose name is unset, so
   * it shows the built-in TSV label.
   */
  public static TsvAction getDefaultCopyAction() {
    StdState state = new StdState();
    state.type = getActionType(TsvAction.class);
    return new TsvAction(state);
  }

  public static class CsvAction extends CopyAction {
    public CsvAction(BaseState state) {
      super(state, "_Comma-separated Values (CSV)", null, null);
    }

    @Override
    public DefaultValuesExtractor createExtractor(@Nullable DatabaseTableLongInfo table) {
      // CSV output needs a StdState; with any other state class this returns null.
      return !(myState instanceof StdState) ? null : new CommaSeparatedExtractor((StdState)myState, new ExternalObjectConverter());
    }

    @NotNull
    @Override
    public BaseState createState() {
      return fillValues(new StdState());
    }
  }

  public static class TsvAction extends CopyAction {
    public TsvAction(BaseState state) {
      super(state, "_Tab-separated Values (TSV)", null, null);
    }

    @Override
    public DefaultValuesExtractor createExtractor(@Nullable DatabaseTableLongInfo table) {
      // TSV also needs a StdState; with any other state class this returns null.
      return !(myState instanceof StdState) ? null : new TabSeparatedExtractor((StdState)myState, new ExternalObjectConverter());
    }
    @NotNull
    @Override
    public BaseState createState() {
      return fillValues(new StdState());
    }
  }

  public static class XsvAction extends CopyAction {
    public XsvAction(BaseState state) {
      super(state, "Custom-_separated Values", null, null);
    }

    @Override
    public DefaultValuesExtractor createExtractor(@Nullable DatabaseTableLongInfo table) {
      // Custom separators come from an XsvState; with any other state class this returns null.
      return !(myState instanceof XsvState) ? null : new CustomSeparatedExtractor((XsvState)myState, new ExternalObjectConverter());
    }

    @NotNull
    @Override
    public BaseState createState() {
      return fillValues(new XsvState());
    }
  }

  public static class HtmlAction extends CopyAction {
    public HtmlAction(BaseState state) {
      super(state, "_HTML Table", null, null);
    }

    @Override
    public DefaultValuesExtractor createExtractor(@Nullable DatabaseTableLongInfo table) {
      // HTML output needs a StdState, and its extractor's extension makes actionPerformed use the
      // TextTransferable path.
      return !(myState instanceof StdState) ? null : new HtmlValuesExtractor((StdState)myState, new ExternalObjectConverter());
    }
    @NotNull
    @Override
    public BaseState createState() {
      return fillValues(new StdState());
    }
  }

  public static class XmlAction extends CopyAction {

    public XmlAction(BaseState state) {
      super(state, "_XML", null, null);
    }

    @NotNull
    @Override
    public DefaultValuesExtractor createExtractor(@Nullable DatabaseTableLongInfo table) {
      // XML works from any BaseState, so this never returns null.
      return new XmlValuesExtractor(myState, new ExternalObjectConverter());
    }

    @NotNull
    @Override
    public BaseState createState() {
      return fillValues(new BaseState());
    }
  }

  public static class JsonAction extends CopyAction {
    public JsonAction(BaseState state) {
      super(state, "_JSON", null, null);
    }

    @NotNull
    @Override
    public DefaultValuesExtractor createExtractor(@Nullable DatabaseTableLongInfo table) {
      // JSON also works from any BaseState and never returns null.
      return new JsonValuesExtractor(myState, new ExternalObjectConverter());
    }

    @NotNull
    @Override
    public BaseState createState() {
      return fillValues(new BaseState());
    }
  }

  /**
   * Base for the SQL formats: they keep a plain BaseState and pass the table info to their
   * extractors rather than the state.
   */
  public abstract static class SqlCopyAction extends CopyAction {

    public SqlCopyAction(BaseState state, String name, String desc, @Nullable Icon icon) {
      super(state, name, desc, icon);
    }

    @Override
    public boolean isAvailable(@Nullable DatabaseTableLongInfo table) {
      return true;
    }

    @NotNull
    @Override
    public BaseState createState() {
      return fillValues(new BaseState());
    }
  }

  public static class SqlUpdateAction extends SqlCopyAction {
    public SqlUpdateAction(BaseState state) {
      super(state, "SQL _Update Statements", null, null);
    }

    @Override
    public boolean isAvailable(@Nullable DatabaseTableLongInfo table) {
      // UPDATE statements need a table with a primary key; without one the action is disabled.
      return table != null && table.getPrimaryKey() != null;
    }

    @Override
    public DefaultValuesExtractor createExtractor(@Nullable DatabaseTableLongInfo table) {
      // Repeats the primary-key check, so a call that skips isAvailable gets null and falls back
      // to TSV.
      return table == null || table.getPrimaryKey() == null ? null : new SqlUpdateValuesExtractor(new ExternalObjectConverter(), table);
    }
  }

  public static class SqlInsertAction extends SqlCopyAction {
    public SqlInsertAction(BaseState state) {
      super(state, "SQL _Insert Statements", null, null);
    }

    @Override
    public DefaultValuesExtractor createExtractor(@Nullable DatabaseTableLongInfo table) {
      // The table may be null here; the extractor receives it unchecked.
      return new SqlInsertValuesExtractor(new ExternalObjectConverter(), table);
    }
  }

  public static class AllToFileAction extends AnAction implements DumbAware {
    @Override
    public void update(AnActionEvent e) {
    }

    @Override
    public void actionPerformed(AnActionEvent e) {
      // Dumps all rows to a file using whatever format getCurrentCopyAction picks for this event.
      new DumpAction.DumpToFile(getCurrentCopyAction(e)).actionPerformed(e);
    }
  }

  public static class AllToClipboardAction extends AnAction implements DumbAware {
    @Override
    public void update(AnActionEvent e) {
    }

    @Override
    public void actionPerformed(AnActionEvent e) {
      // Same as the file dump, but the target is the clipboard.
      new DumpAction.DumpToClipboard(getCurrentCopyAction(e)).actionPerformed(e);
    }
  }

  /**
   * Maps each configured extractor state to an action, skipping states of unknown type; with no
   * result, the TSV default alone is returned, so the list is never empty.
   */
  public static List<CopyAction> getCopyActions() {
    List<CopyAction> result = new ArrayList<CopyAction>();
    for(BaseState s: DatabaseSettings.getSettings().getExtractors()) {
      ContainerUtil.addIfNotNull(createCopyActionByState(s), result);
    }
    if (result.isEmpty()) {
      result.add(getDefaultCopyAction());
    }
    return result;
  }

  public static CopyAction createCopyActionByState(BaseState s) {
    // An unknown type yields null and callers skip it. A class found here must have a public
    // constructor taking a BaseState, and any reflective failure is rethrown unchecked.
    Class aClass = ourActions.get(s.type);
    if (aClass == null) {
      return null;
    }
    try {
      return (CopyAction)aClass.getConstructor(BaseState.class).newInstance(s);
    } catch (Exception ex) {
      throw new RuntimeException(ex);
    }
  }

  public static StringBuilder extractSelectedValues(final TableResultPanel resultPanel, final TabularDataHandler.ValuesExtractor extractor) {
    // The selected view columns are mapped to model indexes before they are used.
    int[] cols = resultPanel.toModel(resultPanel.getTable().getSelectedColumns(), false);
    return extractValues(resultPanel, extractor, getSelectedRows(resultPanel), cols);
  }

  public static StringBuilder extractValues(final TableResultPanel resultPanel, final TabularDataHandler.ValuesExtractor extractor, List<Row> rows, int... cols) {
    // extract header
    StringBuilder result = new StringBuilder();
    DatabaseDialect dialect = resultPanel.getDatabaseDialect();
    Column[] selectedColumns = getSelectedColumns(resultPanel.getColumns(), cols);
    // Header first, then values, then footer; the rows.size() > 0 flag tells the header whether
    // any data follows, and cols is passed along with the resolved columns.
    extractor.appendHeader(result, selectedColumns, false, rows.size() > 0, dialect, cols);

    extractor.extractValues(result, selectedColumns, rows, dialect, cols);
    extractor.appendFooter(result);
    return result;
  }

  private static TabularDataHandler.Column[] getSelectedColumns(final List<TabularDataHandler.Column> all, int[] cols) {
    List<TabularDataHandler.Column> result = new ArrayList<TabularDataHandler.Column>();
    for (int c : cols) {
      // Model index 0 has no entry in the column list and is skipped, and every other index c maps
      // to all.get(c - 1), so cols {0, 2, 3} selects all[1] and all[2].
      if (c > 0) {
        result.add(all.get(c-1));
      }
    }
    return result.toArray(new TabularDataHandler.Column[result.size()]);
  }

  public static List<Row> getSelectedRows(final TableResultPanel resultPanel) {
    // Selected view rows are mapped to model indexes; with no selection the panel's own row list
    // is returned, so every row is extracted.
    int[] ro = resultPanel.toModel(resultPanel.getTable().getSelectedRows(), true);
    List<TabularDataHandler.Row> selection;
    if (ro.length != 0) {
      selection = new ArrayList<TabularDataHandler.Row>(ro.length);
      for (int i : ro) {
        selection.add(resultPanel.getRows().get(i));
      }
    } else {
      selection = resultPanel.getRows();
    }
    return selection;
  }
}
