package com.intellij.javaee.dataSource;

import com.intellij.j2ee.openapi.ex.DataSourceManagerEx;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.persistence.database.DatabaseElementInfo;
import com.intellij.persistence.database.DatabaseProcedureInfo;
import com.intellij.persistence.database.DatabaseTableInfo;
import com.intellij.persistence.database.psi.DbCatalogElement;
import com.intellij.persistence.database.psi.DbSchemaElement;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Says what a metadata refresh loads: whole schemas (as "catalog.schema" patterns, "*" standing for
 * any name) with their tables and/or routines, or single selected elements. It also carries the
 * error handler and the element to select once the refresh is done.
 */
public class LoaderContext {
  private final DataSource myDataSource;
  private ErrorHandler myErrorHandler = new ErrorHandler();
  private boolean myAllSchemas;
  private final Set<String> mySchemas = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
  private boolean myTables;
  private boolean myProcedures;
  private final List<Object> mySelection = new ArrayList<Object>();
  private Object myElementToFocus;
  private Project myProject;
  private Runnable myUpdateUi;
  private Pattern myProcedurePattern;

  public LoaderContext(@Nullable DataSource dataSource) {
    myDataSource = dataSource;
  }

  /**
   * Every schema with its tables and routines.
   */
  @NotNull
  public static LoaderContext loadAll(@Nullable DataSource dataSource) {
    return new LoaderContext(dataSource).includeAllSchemas().includeAllEntities();
  }

  /**
   * The pattern naming a schema, or a whole catalog when schema is null: "CAT.SCH", "CAT.*",
   * "*.SCH".
   */
  @NotNull
  public static String getPattern(@Nullable String catalog, @Nullable String schema) {
    return (isEmpty(catalog) ? "*" : catalog) + "." + (isEmpty(schema) ? "*" : schema);
  }

  private static boolean isEmpty(@Nullable String s) {
    return s == null || s.isEmpty();
  }

  public DataSource getDataSource() {
    return myDataSource;
  }

  @NotNull
  public ErrorHandler getErrorHandler() {
    return myErrorHandler;
  }

  public LoaderContext setErrorHandler(@NotNull ErrorHandler errorHandler) {
    myErrorHandler = errorHandler;
    return this;
  }

  public LoaderContext includeAllSchemas() {
    myAllSchemas = true;
    return this;
  }

  public LoaderContext includeSchema(@Nullable String catalog, @Nullable String schema) {
    mySchemas.add(getPattern(catalog, schema));
    return this;
  }

  public LoaderContext includeAllEntities() {
    myTables = true;
    myProcedures = true;
    return this;
  }

  public LoaderContext includeTables() {
    myTables = true;
    return this;
  }

  public LoaderContext includeProcedures() {
    myProcedures = true;
    return this;
  }

  /**
   * A catalog or schema element includes that catalog or schema; anything else (a table, a
   * routine) is loaded on its own.
   */
  public LoaderContext include(@Nullable Object element) {
    if (element instanceof DbSchemaElement) {
      DbSchemaElement schema = (DbSchemaElement)element;
      DbCatalogElement catalog = schema.getDbParent();
      includeSchema(catalog == null ? null : catalog.getName(), schema.getName());
    }
    else if (element instanceof DbCatalogElement) {
      includeSchema(((DbCatalogElement)element).getName(), null);
    }
    else if (element != null && !mySelection.contains(element)) {
      mySelection.add(element);
    }
    return this;
  }

  @NotNull
  public Collection<Object> getSelection() {
    return mySelection;
  }

  /**
   * @return true when the refresh loads no schema and no element, only the server information
   */
  public boolean loadNothing() {
    return !myAllSchemas && mySchemas.isEmpty() && mySelection.isEmpty();
  }

  public boolean loadTables() {
    return myTables;
  }

  public boolean loadProcedures() {
    return myProcedures;
  }

  /**
   * Whether the whole schema (or, with a null schema, the whole catalog) is loaded.
   */
  public boolean load(@Nullable String catalog, @Nullable String schema) {
    return myAllSchemas ||
           mySchemas.contains(getPattern(catalog, schema)) ||
           mySchemas.contains(getPattern(catalog, null)) ||
           mySchemas.contains(getPattern(null, schema));
  }

  /**
   * Whether every element of the kind is loaded in every schema.
   */
  public boolean load(@NotNull Class<?> elementClass) {
    if (!myAllSchemas) return false;
    if (DatabaseTableInfo.class.isAssignableFrom(elementClass)) return myTables;
    if (DatabaseProcedureInfo.class.isAssignableFrom(elementClass)) return myProcedures;
    return false;
  }

  /**
   * Whether the element itself is selected, either as the object or as an element of its kind
   * with the same catalog, schema and name.
   */
  public boolean load(@Nullable Object element) {
    if (element == null) return false;
    for (Object o : mySelection) {
      if (o == element) return true;
      if (o instanceof DatabaseElementInfo && element instanceof DatabaseElementInfo && sameKind(o, element)) {
        DatabaseElementInfo a = (DatabaseElementInfo)o;
        DatabaseElementInfo b = (DatabaseElementInfo)element;
        if (equalNames(a.getName(), b.getName()) && equalNames(a.getSchema(), b.getSchema()) && equalNames(a.getCatalog(), b.getCatalog())) {
          return true;
        }
      }
    }
    return false;
  }

  private static boolean sameKind(Object a, Object b) {
    return a instanceof DatabaseTableInfo && b instanceof DatabaseTableInfo ||
           a instanceof DatabaseProcedureInfo && b instanceof DatabaseProcedureInfo;
  }

  private static boolean equalNames(@Nullable String a, @Nullable String b) {
    return isEmpty(a) ? isEmpty(b) : a.equalsIgnoreCase(b);
  }

  /**
   * @return the pattern routine names must match, or null for all routines
   */
  @Nullable
  public Pattern getProcedurePattern() {
    return myProcedurePattern;
  }

  public Object getElementToFocus() {
    return myElementToFocus;
  }

  public LoaderContext setElementToFocus(@Nullable Object elementToFocus) {
    myElementToFocus = elementToFocus;
    return this;
  }

  /**
   * The runnable is run after each UI update of the refresh.
   */
  public LoaderContext setUpdateUi(@Nullable Project project, @Nullable Runnable runnable) {
    myProject = project;
    myUpdateUi = runnable;
    return this;
  }

  /**
   * Tells the data source's manager that the data source changed, so the views show the newly
   * loaded state, then runs the runnable given to setUpdateUi. Without a project, the manager of
   * the first open project that holds the data source is told.
   */
  public void updateUi() {
    if (myDataSource != null) {
      Project[] projects = myProject != null ? new Project[]{myProject} : ProjectManager.getInstance().getOpenProjects();
      for (Project project : projects) {
        if (project.isDisposed()) continue;
        DataSourceManagerEx manager = DataSourceManagerEx.getInstanceEx(project);
        if (manager != null && manager.getDataSources().contains(myDataSource)) {
          manager.updateDataSource(myDataSource);
          break;
        }
      }
    }
    if (myUpdateUi != null) {
      myUpdateUi.run();
    }
  }
}
