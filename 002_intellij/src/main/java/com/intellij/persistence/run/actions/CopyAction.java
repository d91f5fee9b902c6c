/*
 * Copies the rows of a table result panel as text in one of several formats and builds the menu
 * groups that offer those formats. Each concrete action supplies a values extractor for its
 * format. When it runs, actionPerformed stores the action's text as the project's default copy
 * action, applies saved exporter settings to the extractor, and puts the panel's extracted text on
 * the clipboard. Availability is checked per panel and per table, so SQL update copying needs a
 * table with a primary key. The groups wrap one shared list of actions for dumping to a file or
 * the clipboard, or offer the actions directly when a block is selected.
 */
package com.intellij.persistence.run.actions;

import com.intellij.ide.util.PropertiesComponent;
import com.intellij.openapi.actionSystem.ActionGroup;
import com.intellij.openapi.actionSystem.ActionPlaces;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.actionSystem.Presentation;
import com.intellij.openapi.ide.CopyPasteManager;
import com.intellij.openapi.project.DumbAware;
import com.intellij.openapi.project.Project;
import com.intellij.persistence.database.DatabaseTableLongInfo;
import com.intellij.persistence.database.console.DataExportPropertiesComponent;
import com.intellij.persistence.database.console.ExternalObjectConverter;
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
import com.intellij.util.NotNullFunction;
import com.intellij.util.containers.ContainerUtil;

import java.awt.datatransfer.StringSelection;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class CopyAction extends AnAction implements DumbAware {
  /**
   * Project property key that holds the template text of the last copy action run, for example
   * "_JSON".
   */
  public static final String PROPERTY_DEFAULT_COPY_ACTION = "Console.TableResult.DefaultCopyAction";

  public CopyAction(String text, String description, @Nullable final Icon icon) {
    super(text, description, icon);
  }

  @Override
  public void update(AnActionEvent e) {
    Project project = e.getProject();
    final TableResultPanel panel = TableResultPanel.TABLE_PANEL_KEY.getData(e.getDataContext());
    Presentation presentation = e.getPresentation();
    // The action is disabled rather than hidden. It is enabled only when a project exists, a panel
    // is present in the data context and the panel-level isAvailable check passes.
    boolean available = project != null && panel != null && isAvailable(panel);
    presentation.setEnabled(available);
  }

  public boolean isAvailable(@NotNull TableResultPanel panel) {
    // The table-specific check runs first. The table must also not be mid-edit and must have at
    // least one row and one column, so an empty result keeps every copy action disabled.
    return isAvailable(panel.getDatabaseTable()) && !panel.getTable().isEditing() &&
           panel.getRowCount() > 0 && panel.getColumns().length > 0;
  }
  
  /**
   * The base rule accepts any table, including null. SqlUpdateAction overrides this to demand a
   * primary key.
   */
  public boolean isAvailable(@Nullable DatabaseTableLongInfo table) {
    return true;
  }

  @Override
  public void actionPerformed(AnActionEvent e) {
    TableResultPanel panel = TableResultPanel.TABLE_PANEL_KEY.getData(e.getDataContext());
    if (panel == null) return;

    Project project = e.getProject();
    if (project == null) return;
    
    PropertiesComponent storage = PropertiesComponent.getInstance(project);
    // This is stored before extraction, so the choice is saved even if extraction later fails. The
    // stored text includes the mnemonic underscore.
    storage.setValue(PROPERTY_DEFAULT_COPY_ACTION, getTemplatePresentation().getText());

    // createExtractor may return null. SqlUpdateAction does so for a table without a primary key,
    // and the copy then falls back to tab-separated output.
    DefaultValuesExtractor extractor = createExtractor(panel.getDatabaseTable());
    if (extractor == null) {
      extractor = createDefaultExtractor();
    }
    // Saved exporter properties are applied to the extractor before extraction, so the copied text
    // follows the stored export settings.
    DataExportPropertiesComponent.restoreExporterProperties(extractor, storage);

    // The clipboard receives the string form of whatever extractTableValues returns.
    CopyPasteManager.getInstance().setContents(new StringSelection(panel.extractTableValues(extractor).toString()));
  }

  @Nullable
  public abstract DefaultValuesExtractor createExtractor(@Nullable DatabaseTableLongInfo table);

  private static TabSeparatedExtractor createDefaultExtractor() {
    return new TabSeparatedExtractor(new ExternalObjectConverter());
  }

  public static class TsvAction extends CopyAction {
    public TsvAction() {
      super("_Tab-separated Values (TSV)", null, null);
    }

    @NotNull
    public DefaultValuesExtractor createExtractor(@Nullable DatabaseTableLongInfo table) {
      return new TabSeparatedExtractor(new ExternalObjectConverter());
    }
  }

  public static class CsvAction extends CopyAction {
    public CsvAction() {
      super("_Comma-separated Values (CSV)", null, null);
    }

    @NotNull
    public DefaultValuesExtractor createExtractor(@Nullable DatabaseTableLongInfo table) {
      return new CommaSeparatedExtractor(new ExternalObjectConverter());
    }
  }

  public static class XsvAction extends CopyAction {
    public XsvAction() {
      super("_Custom-separated Values", null, null);
    }

    @NotNull
    public DefaultValuesExtractor createExtractor(@Nullable DatabaseTableLongInfo table) {
      return new CustomSeparatedExtractor(new ExternalObjectConverter());
    }
  }

  public static class HtmlAction extends CopyAction {
    public HtmlAction() {
      super("_HTML Table", null, null);
    }

    @NotNull
    public DefaultValuesExtractor createExtractor(@Nullable DatabaseTableLongInfo table) {
      return new HtmlValuesExtractor(new ExternalObjectConverter());
    }
  }

  public static class XmlAction extends CopyAction {
    public XmlAction() {
      super("_XML", null, null);
    }

    @NotNull
    public DefaultValuesExtractor createExtractor(@Nullable DatabaseTableLongInfo table) {
      return new XmlValuesExtractor(new ExternalObjectConverter());
    }
  }

  public static class JsonAction extends CopyAction {
    public JsonAction() {
      super("_JSON", null, null);
    }

    @NotNull
    public DefaultValuesExtractor createExtractor(@Nullable DatabaseTableLongInfo table) {
      return new JsonValuesExtractor(new ExternalObjectConverter());
    }
  }

  /**
   * Shared base for the SQL statement formats. Its availability rule matches the default one, and
   * SqlUpdateAction tightens it.
   */
  public abstract static class SqlCopyAction extends CopyAction {
    public SqlCopyAction(final String text, final String description, @Nullable final Icon icon) {
      super(text, description, icon);
    }

    @Override
    public boolean isAvailable(@Nullable DatabaseTableLongInfo table) {
      return true;
    }
  }

  public static class SqlUpdateAction extends SqlCopyAction {
    public SqlUpdateAction() {
      super("SQL _Update Statements", null, null);
    }

    @Override
    public boolean isAvailable(@Nullable DatabaseTableLongInfo table) {
      // A table that is null, or that has a null primary key, disables update copying, because the
      // update statements are built with that key.
      return table != null && table.getPrimaryKey() != null;
    }

    public DefaultValuesExtractor createExtractor(@Nullable DatabaseTableLongInfo table) {
      // actionPerformed does not re-check isAvailable, so this repeats the test. A null result
      // makes the caller use the tab-separated fallback.
      return table != null && table.getPrimaryKey() != null ? new SqlUpdateValuesExtractor(new ExternalObjectConverter(), table) : null;
    }
  }

  public static class SqlInsertAction extends SqlCopyAction {
    public SqlInsertAction() {
      super("SQL _Insert Statements", null, null);
    }

    public DefaultValuesExtractor createExtractor(@Nullable DatabaseTableLongInfo table) {
      // The table is passed on even when it is null. Unlike update copying, insert copying places
      // no demand on the table here.
      return new SqlInsertValuesExtractor(new ExternalObjectConverter(), table);
    }
  }

  private static boolean hasBlockSelection(DataContext dataContext) {
    final TableResultPanel panel = TableResultPanel.TABLE_PANEL_KEY.getData(dataContext);
    // Counts as a block only when selected rows plus selected columns exceed 2. One row and one
    // column sum to 2, which is not a block. Two rows and one column sum to 3, which is a block.
    return panel != null && (panel.getTable().getSelectedRowCount() + panel.getTable().getSelectedColumnCount()) > 2;
  }

  public static class FileGroup extends ActionGroup implements DumbAware {
    @Override
    public void update(AnActionEvent e) {
      // Outside popups the group is always visible. Inside a popup it is hidden while a block is
      // selected, and SelectionGroup appears instead.
      e.getPresentation()
        .setVisible(!ActionPlaces.isPopupPlace(e.getPlace()) || !hasBlockSelection(e.getDataContext()));
    }

    @NotNull
    @Override
    public AnAction[] getChildren(@Nullable AnActionEvent e) {
      // Every call creates fresh copy actions and wraps each one in a DumpToFile action, keeping
      // the same format order as getCopyActions.
      return ContainerUtil.map2Array(getCopyActions(), AnAction.class, new NotNullFunction<CopyAction, AnAction>() {
        @NotNull
        public AnAction fun(final CopyAction action) {
          return new DumpAction.DumpToFile(action);
        }
      });
    }
  }

  public static class ClipboardGroup extends ActionGroup implements DumbAware {
    @Override
    public void update(AnActionEvent e) {
      e.getPresentation()
        .setVisible(!ActionPlaces.isPopupPlace(e.getPlace()) || !hasBlockSelection(e.getDataContext()));
    }

    @NotNull
    @Override
    public AnAction[] getChildren(@Nullable AnActionEvent e) {
      return ContainerUtil.map2Array(getCopyActions(), AnAction.class, new NotNullFunction<CopyAction, AnAction>() {
        @NotNull
        public AnAction fun(final CopyAction action) {
          // Same wrapping as the file group, but the wrapper sends the output to the clipboard.
          return new DumpAction.DumpToClipboard(action);
        }
      });
    }
  }

  public static class SelectionGroup extends ClipboardGroup {
    @Override
    public void update(AnActionEvent e) {
      // This is the reverse of the parent's rule. The group shows only when a block is selected,
      // so in a popup exactly one of the parent and this group is visible.
      e.getPresentation().setVisible(hasBlockSelection(e.getDataContext()));
    }

    @NotNull
    @Override
    public AnAction[] getChildren(@Nullable AnActionEvent e) {
      // The copy actions are returned unwrapped, so choosing one runs CopyAction.actionPerformed
      // directly and copies to the clipboard.
      return getCopyActions();
    }
  }

  /**
   * The array order sets the menu order in every group. New instances are built on each call, so
   * no action state is shared between menus.
   */
  static CopyAction[] getCopyActions() {
    return new CopyAction[] {
      new CopyAction.TsvAction(), new CopyAction.CsvAction(), new CopyAction.XsvAction(), new CopyAction.HtmlAction(),
      new CopyAction.SqlUpdateAction(), new CopyAction.SqlInsertAction(), new CopyAction.XmlAction(), new CopyAction.JsonAction()
    };
  }
}
