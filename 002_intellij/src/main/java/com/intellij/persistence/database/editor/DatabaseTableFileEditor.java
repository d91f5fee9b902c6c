/*
 * Shows a database table's rows in an editor tab. The constructor finds the table behind the
 * opened virtual file, builds a JDBC engine for its data source, and sends the engine's output to
 * both a log console and the result panel. The result panel sits above the console in a vertical
 * splitter, whose proportion is read from project properties and written back on dispose. The
 * first page load starts in the constructor, and navigation requests wait until that load's
 * callback completes. The engine, console and panel are registered as disposable children of the
 * editor.
 */
package com.intellij.persistence.database.editor;

import com.intellij.codeHighlighting.BackgroundEditorHighlighter;
import com.intellij.execution.impl.ConsoleViewImpl;
import com.intellij.execution.ui.ConsoleView;
import com.intellij.featureStatistics.FeatureUsageTracker;
import com.intellij.ide.DataManager;
import com.intellij.ide.impl.TypeSafeDataProviderAdapter;
import com.intellij.ide.structureView.StructureViewBuilder;
import com.intellij.ide.util.PropertiesComponent;
import com.intellij.javaee.dataSource.DatabaseTableData;
import com.intellij.javaee.module.view.dataSource.LocalDataSource;
import com.intellij.openapi.actionSystem.DataKey;
import com.intellij.openapi.actionSystem.DataSink;
import com.intellij.openapi.actionSystem.PlatformDataKeys;
import com.intellij.openapi.actionSystem.TypeSafeDataProvider;
import com.intellij.openapi.command.undo.DocumentReference;
import com.intellij.openapi.command.undo.DocumentReferenceManager;
import com.intellij.openapi.command.undo.DocumentReferenceProvider;
import com.intellij.openapi.fileEditor.FileEditorState;
import com.intellij.openapi.fileEditor.FileEditorStateLevel;
import com.intellij.openapi.fileEditor.NavigatableFileEditor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.Splitter;
import com.intellij.openapi.util.ActionCallback;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.util.UserDataHolderBase;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.persistence.database.console.JdbcEngine;
import com.intellij.persistence.database.psi.DbTableElement;
import com.intellij.persistence.database.vfs.DatabaseElementVirtualFileImpl;
import com.intellij.persistence.run.OutputHandler;
import com.intellij.persistence.run.TableTabularDataHandler;
import com.intellij.pom.Navigatable;

import java.awt.BorderLayout;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.Collection;
import java.util.Collections;

import javax.swing.JComponent;
import javax.swing.JPanel;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

public class DatabaseTableFileEditor extends UserDataHolderBase implements NavigatableFileEditor, TypeSafeDataProvider,
    DocumentReferenceProvider {

  /**
   * Project-level property key that holds the splitter proportion as a decimal string;
   * initComponents reads it and dispose writes it.
   */
  @NonNls static final String PROPERTY_SPLITTER_PROPORTION = "Database.TableEditor.Splitter";
  /**
   * Property key for the rows-per-page value, which EditorTableResultPanel reads and writes.
   */
  @NonNls static final String PROPERTY_PAGE_SIZE = "Database.TableEditor.PageSize";

  private final Project myProject;
  private final VirtualFile myFile;
  private final PropertyChangeSupport myPropertyChangeSupport = new PropertyChangeSupport(this);
  private final EditorTableResultPanel myResultPanel;
  private final ConsoleView myLogConsole;
  private final JPanel myRootPanel = new JPanel(new BorderLayout());
  /**
   * Callback of the first page load; navigateTo chains onto it so that selecting a cell waits
   * until the rows exist.
   */
  private final ActionCallback myInitialLoadCallback;

  public DatabaseTableFileEditor(final Project project, final VirtualFile file) {
    myProject = project;
    myFile = file;
    // Only a DatabaseElementVirtualFileImpl can supply a table; any other file leaves tableElement
    // null.
    final DbTableElement tableElement = file instanceof DatabaseElementVirtualFileImpl ? ((DatabaseElementVirtualFileImpl) file).findTable() : null;
    final DatabaseTableData table = tableElement != null && tableElement.getDelegate() instanceof DatabaseTableData ? (DatabaseTableData)tableElement.getDelegate() : null;

    // A file whose table has no DatabaseTableData delegate fails here when assertions are on; with
    // assertions off, the next line throws NullPointerException.
    assert table != null;
    LocalDataSource dataSource = (LocalDataSource) table.getDataSource();
    final JdbcEngine engine = new JdbcEngine(project, dataSource, null);

    myResultPanel = new EditorTableResultPanel(engine);
    myLogConsole = new ConsoleViewImpl(project, true);

    // With this editor as parent, disposing the editor also disposes the engine, console and
    // panel.
    Disposer.register(this, engine);
    Disposer.register(this, myLogConsole);
    Disposer.register(this, myResultPanel);

    // The output handler must be set before loadTableData, so that the first query's log and rows
    // reach the console and the panel.
    engine.setOutputHandler(OutputHandler.ConsoleOutputEx.createHandlerEx(myLogConsole, myResultPanel.getEDTSafeWrapper()));

    myInitialLoadCallback = myResultPanel.loadTableData(table, 1);

    // Lets actions inside the root panel's component tree query calcData, for example for the help
    // id.
    DataManager.registerDataProvider(myRootPanel, new TypeSafeDataProviderAdapter(this));
    initComponents();
    FeatureUsageTracker.getInstance().triggerFeatureUsed("db.table.editor");
  }

  private void initComponents() {
    myRootPanel.add(TableTabularDataHandler.buildTableResultHeaderComponent(myResultPanel), BorderLayout.NORTH);
    TableTabularDataHandler.installPopupHandler(myResultPanel);

    final PropertiesComponent storage = PropertiesComponent.getInstance(myProject);
    // A missing or unparsable stored value falls back to 0.9, which gives the table 90% of the
    // height and the console 10%.
    final float proportion = (float)StringUtil.parseDouble(storage.getValue(PROPERTY_SPLITTER_PROPORTION), 0.9);
    // The true argument makes the split vertical, so the first component is on top and the console
    // below.
    final Splitter splitter = new Splitter(true, proportion);
    splitter.setBackground(myResultPanel.getBackground());
    splitter.setFirstComponent(myResultPanel);
    final JComponent consoleComponent = myLogConsole.getComponent();
    splitter.setSecondComponent(consoleComponent);
    splitter.setDividerWidth(5);
    myRootPanel.add(splitter, BorderLayout.CENTER);
  }

  public Project getProject() {
    return myProject;
  }

  @NotNull
  public JComponent getComponent() {
    return myRootPanel;
  }

  public JComponent getPreferredFocusedComponent() {
    return myResultPanel.getTable();
  }

  @NotNull
  public String getName() {
    return "Data";
  }

  @NotNull
  public FileEditorState getState(@NotNull final FileEditorStateLevel level) {
    // Returns one shared constant state, so no row or selection position is saved; setState
    // ignores whatever it receives.
    return FileEditorState.INSTANCE;
  }

  public void setState(@NotNull final FileEditorState state) {
  }

  /**
   * Always false, so the editor framework never sees unsaved changes in this editor.
   */
  public boolean isModified() {
    return false;
  }

  public boolean isValid() {
    return true;
  }

  public void selectNotify() {
  }

  public void deselectNotify() {
  }

  public void addPropertyChangeListener(@NotNull final PropertyChangeListener listener) {
    myPropertyChangeSupport.addPropertyChangeListener(listener);
  }

  public void removePropertyChangeListener(@NotNull final PropertyChangeListener listener) {
    myPropertyChangeSupport.removePropertyChangeListener(listener);
  }

  public BackgroundEditorHighlighter getBackgroundHighlighter() {
    return null;
  }

  @NotNull
  public DatabaseTableEditorLocation getCurrentLocation() {
    // Built fresh on each call from the panel's current row and column, so it reflects the
    // selection at call time.
    return new DatabaseTableEditorLocation(this, myResultPanel.getCurrentRow(), myResultPanel.getCurrentColumn());
  }

  public StructureViewBuilder getStructureViewBuilder() {
    return null;
  }

  public void dispose() {
    final PropertiesComponent storage = PropertiesComponent.getInstance(myProject);
    // The cast relies on initComponents having made the result panel the splitter's first
    // component; the stored proportion is what the next editor opens with.
    storage.setValue(PROPERTY_SPLITTER_PROPORTION, String.valueOf(((Splitter)myResultPanel.getParent()).getProportion()));
  }

  public void calcData(final DataKey key, final DataSink sink) {
    // Only HELP_ID is answered; any other key leaves the sink untouched.
    if (PlatformDataKeys.HELP_ID.equals(key)){
      sink.put(PlatformDataKeys.HELP_ID, "reference.table.editor");
    }
  }

  public Collection<DocumentReference> getDocumentReferences() {
    // Ties undo operations in this editor to the single virtual file.
    return Collections.singletonList(DocumentReferenceManager.getInstance().create(myFile));
  }

  public boolean canNavigateTo(@NotNull final Navigatable navigatable) {
    return navigatable instanceof OpenTableFileDescriptor;
  }

  public void navigateTo(@NotNull final Navigatable navigatable) {
    if (!(navigatable instanceof OpenTableFileDescriptor)) {
      return;
    }
    // If the first load has already finished, doWhenDone runs the navigation at once; otherwise
    // the navigation is queued until the rows are loaded.
    myInitialLoadCallback.doWhenDone(new Runnable() {
      public void run() {
        ((OpenTableFileDescriptor)navigatable).navigateTo(myResultPanel);
      }
    });
  }
}
