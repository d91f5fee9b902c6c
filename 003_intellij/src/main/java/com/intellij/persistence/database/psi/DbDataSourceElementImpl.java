/*
 * Presents one configured data source as a database element and builds its tree of catalogs,
 * schemas, modules, tables and procedures from the underlying info on first use. checkInitialized
 * builds that tree into an immutable State snapshot held in a volatile field, and clearCaches
 * drops the snapshot so the next accessor rebuilds it. The public getters call checkValid and then
 * checkInitialized before they read the snapshot. While building, InitProcessor makes sure tables
 * and procedures that name the same catalog, schema or package share one group element. The
 * dialect is cached lazily and dropped on every rebuild.
 */
package com.intellij.persistence.database.psi;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.ClearableLazyValue;
import com.intellij.openapi.util.Comparing;
import com.intellij.openapi.util.Iconable;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.persistence.DatabaseMessages;
import com.intellij.persistence.database.CaseMode;
import com.intellij.persistence.database.DataSourceInfo;
import com.intellij.persistence.database.DataSourceTemplate;
import com.intellij.persistence.database.DatabaseCatalogInfo;
import com.intellij.persistence.database.DatabaseConnectionInfo;
import com.intellij.persistence.database.DatabaseElementInfo;
import com.intellij.persistence.database.DatabaseProcedureInfo;
import com.intellij.persistence.database.DatabaseSchemaInfo;
import com.intellij.persistence.database.DatabaseTableLongInfo;
import com.intellij.persistence.database.DbUtil;
import com.intellij.persistence.database.actions.ManageDataSourcesAction;
import com.intellij.persistence.database.dialects.DatabaseDialect;
import com.intellij.persistence.database.dialects.GenericDialect;
import com.intellij.persistence.database.vfs.DatabaseElementVirtualFileImpl;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.util.Function;
import com.intellij.util.IncorrectOperationException;
import com.intellij.util.ObjectUtils;
import com.intellij.util.Processor;
import com.intellij.util.containers.ConcurrentFactoryMap;
import com.intellij.util.containers.ContainerUtil;

import icons.DatabaseIcons;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.Icon;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DbDataSourceElementImpl extends DbElementImpl implements DbDataSourceElement {
  /**
   * One element type instance is shared by every data source element and returned by getType.
   */
  static final DbElementType TYPE = new DbElementType(DatabaseMessages.message("type.name.datasource"), null, DatabaseIcons.DB) {};

  private final DbPsiFacade myFacade;
  private final DataSourceInfo myDataSource;
  private final DbPsiManagerSpi myManager;

  /**
   * Asks the manager for a dialect and falls back to GenericDialect when the manager returns null.
   * The value is dropped on each rebuild so it is recomputed against the refreshed data source.
   */
  private final ClearableLazyValue<DatabaseDialect> myDialect = new ClearableLazyValue<DatabaseDialect>() {
    @NotNull
    @Override
    protected DatabaseDialect compute() {
      return ObjectUtils.chooseNotNull(myManager.getDatabaseDialect(DbDataSourceElementImpl.this), (DatabaseDialect)GenericDialect.INSTANCE);
    }
  };

  /**
   * This is null before the first build and after clearCaches. Being volatile, a snapshot written
   * by one thread is seen by the others; each snapshot's arrays are filled before it is assigned
   * here.
   */
  private volatile State myState;

  protected DbDataSourceElementImpl(@NotNull DbPsiFacade facade, @NotNull DataSourceInfo DataSourceInfo, @NotNull DbPsiManagerSpi manager) {
    myFacade = facade;
    myDataSource = DataSourceInfo;
    myManager = manager;
  }

  /**
   * The element counts as valid only while the project is open and the manager still accepts it.
   */
  public boolean isValid() {
    return !getProject().isDisposed() && myManager.isDataSourceElementValid(this);
  }

  /**
   * After this, the next getter builds fresh child element instances, so elements taken from the
   * old snapshot are not the ones returned later.
   */
  public void clearCaches() {
    myState = null;
  }

  public DbPsiManager getDbManager() {
    return myManager;
  }

  @NotNull
  public DbDataSourceElement getDataSource() {
    return this;
  }

  /**
   * Only catalogs are direct children; the walk stops as soon as the processor returns false.
   */
  public boolean processDbChildren(@NotNull Processor<? super DbElement> processor) {
    return ContainerUtil.process(getCatalogs(), processor);
  }

  @Nullable
  public DataSourceTemplate getTemplate() {
    return myDataSource.getTemplate();
  }

  public String getName() {
    return myDataSource.getName();
  }

  public PsiElement setName(@NonNls @NotNull String name) throws IncorrectOperationException {
    // Renaming goes through the manager, because this element keeps no name of its own and getName
    // reads it from the info.
    myManager.setDataSourceName(this, name);
    return this;
  }

  public String getUniqueId() {
    return myDataSource.getUniqueId();
  }

  public String getDatabaseProductName() {
    return myDataSource.getDatabaseProductName();
  }

  public String getDatabaseProductVersion() {
    return myDataSource.getDatabaseProductVersion();
  }

  @NotNull
  public CaseMode getPlainIdentifierCase() {
    return myDataSource.getPlainIdentifierCase();
  }

  @NotNull
  public CaseMode getQuotedIdentifierCase() {
    return myDataSource.getQuotedIdentifierCase();
  }

  @NotNull
  public DbElementType getType() {
    return TYPE;
  }

  @Nullable
  public DbElement getDbParent() {
    // The project element lists the data sources, so it is their database parent; they have no
    // PSI parent or file.
    return myFacade.getProjectElement();
  }

  @Nullable
  public PsiElement getParent() {
    return null;
  }

  @Nullable
  public PsiFile getContainingFile() {
    return null;
  }

  @NotNull
  public Project getProject() {
    return myFacade.getProject();
  }

  @Nullable
  public Icon getIcon() {
    // Uses the info's own icon (with no flags) when the info is Iconable, otherwise the plain
    // database icon.
    return myDataSource instanceof Iconable ? ((Iconable)myDataSource).getIcon(0) : DatabaseIcons.DB;
  }

  @Nullable
  public DatabaseConnectionInfo getConnectionInfo() {
    // Returns null when the info carries no connection details.
    return (myDataSource instanceof DatabaseConnectionInfo ? (DatabaseConnectionInfo) myDataSource : null);
  }

  @NotNull
  public DatabaseDialect getDatabaseDialect() {
    checkValid();
    return myDialect.getValue();
  }

  @NotNull
  public List<DbTableElement> getTables() {
    checkValid();
    checkInitialized();
    // Arrays.asList gives a fixed-size view over the snapshot array, so callers cannot add or
    // remove elements and any set writes straight into the shared snapshot.
    return Arrays.asList(getState().tables);
  }

  @NotNull
  public List<DbProcedureElement> getProcedures() {
    checkValid();
    checkInitialized();
    return Arrays.asList(getState().procedures);
  }

  @NotNull
  public List<DbCatalogElement> getCatalogs() {
    checkValid();
    checkInitialized();
    return Arrays.asList(getState().catalogs);
  }

  @NotNull
  public List<DbSchemaElement> getSchemas() {
    checkValid();
    checkInitialized();
    return Arrays.asList(getState().schemas);
  }

  @NotNull
  public List<DbModuleElement> getModules() {
    checkValid();
    checkInitialized();
    return Arrays.asList(getState().modules);
  }

  public StringBuilder getDocumentation() {
    StringBuilder builder = super.getDocumentation();
    DatabaseDialect dialect = getDatabaseDialect();
    // The dialect line is appended to the base documentation, and getting the dialect runs the
    // validity check first.
    return builder.append("<b>database dialect:</b> ").append(dialect.getDisplayName()).append("<br>");
  }

  @Nullable
  public DbTableElement findTable(String unescapedTableName, @Nullable String schemaName, @Nullable String catalogName) {
    return (DbTableElement)DbUtil.findTable(this, unescapedTableName, schemaName, catalogName);
  }

  private State getState() {
    State state;
    // Loops because clearCaches can null the field between checkInitialized and the read.
    // Returning the local copy keeps this caller on one consistent snapshot even if it is cleared
    // later.
    while ((state = myState) == null) {
      checkInitialized();
    }
    return state;
  }

  @SuppressWarnings("unchecked")
  private void checkInitialized() {
    if (myState != null) return;

    // Drops the cached dialect so it is computed again for the data source as it now stands.
    myDialect.drop();
    final List<? extends DatabaseTableLongInfo> tables = myDataSource.getTables();
    final List<? extends DatabaseProcedureInfo> procedures = myDataSource.getProcedures();

    final DbTableElement[] tmpTables = new DbTableElement[tables.size()];
    final DbProcedureElement[] tmpProcedures = new DbProcedureElement[procedures.size()];

    // One processor serves schemas, tables and procedures, so all three resolve to the same group
    // element instances.
    final InitProcessor initProcessor = new InitProcessor();

    // create all schemas before tables and procedures
    for (DatabaseSchemaInfo schemaInfo : myDataSource.getSchemas()) {
      // Schemas are processed first so that their infos are attached as delegates to the schema
      // elements that tables and procedures later reuse.
      initProcessor.process(schemaInfo.getCatalog(), schemaInfo.getName(), null, schemaInfo);
    }

    for (int i = 0, tmpTablesLength = tmpTables.length; i < tmpTablesLength; i++) {
      // The cast relies on a table info not being a procedure info. In that case no package is
      // read, and process returns a schema rather than a module.
      tmpTables[i] = new DbTableElementImpl((DbSchemaElement)initProcessor.fun(tables.get(i)), tables.get(i));
    }

    for (int i = 0, l = tmpProcedures.length; i < l; i++) {
      // A procedure with a non-empty package gets a module as its parent; otherwise it gets its
      // schema.
      tmpProcedures[i] = new DbProcedureElementImpl(initProcessor.fun(procedures.get(i)), procedures.get(i));
    }

    // The array has one slot per named catalog, plus one for the default catalog when any element
    // lacked a catalog name. For example, named A and B plus an unnamed one give [A, B, default].
    final DbCatalogElement[] tmpCatalogs = new DbCatalogElement[initProcessor.catalogs.size() + (initProcessor.defaultCatalog == null ? 0 : 1)];
    // Because the array is one longer than the map, toArray writes null after the last named
    // catalog; the default catalog then overwrites that slot.
    initProcessor.catalogs.values().toArray(tmpCatalogs);
    if (initProcessor.defaultCatalog != null) {
      tmpCatalogs[tmpCatalogs.length - 1] = initProcessor.defaultCatalog;
    }

    // Named schemas come first, in first-seen order, followed by each catalog's unnamed schema.
    // For example, two named schemas and unnamed ones in two catalogs give length 4, with indices
    // 2 and 3 taken from defaultSchema.
    final DbSchemaElement[] tmpSchemas = new DbSchemaElement[initProcessor.schemas.size() + initProcessor.defaultSchema.size()];
    initProcessor.schemas.values().toArray(tmpSchemas);
    if (!initProcessor.defaultSchema.isEmpty()) {
      Iterator<DbSchemaElement> it = initProcessor.defaultSchema.values().iterator();
      for (int i = initProcessor.schemas.size(); i < tmpSchemas.length; i++) {
        tmpSchemas[i] = it.next();
      }
    }

    final DbModuleElement[] tmpModules = new DbModuleElement[initProcessor.modules.size()];
    initProcessor.modules.values().toArray(tmpModules);

    // The snapshot is published only after every array is complete.
    myState = new State(tmpCatalogs, tmpSchemas, tmpModules, tmpTables, tmpProcedures);
  }

  /**
   * Keeps, in their original order, the elements whose PSI parent equals the given parent,
   * comparing null-safely. Array.newInstance makes the result a real array of clazz rather than
   * Object[].
   */
  protected static <T extends PsiElement> T[] getAllElementsWithParent(Iterable<T> elements, PsiElement parent, Class<T> clazz) {
    ArrayList<T> result = ContainerUtil.newArrayList();
    for (T t : elements) {
      if (Comparing.equal(t.getParent(), parent)) {
        result.add(t);
      }
    }
    //noinspection unchecked
    return (T[])result.toArray((PsiElement[])Array.newInstance(clazz, result.size()));
  }

  public DataSourceInfo getDelegate() {
    return myDataSource;
  }

  public void navigate(boolean requestFocus) {
    // Navigating opens the data source settings, since the element has no containing file.
    ManageDataSourcesAction.openDataSourceSettings(getProject(), this);
  }

  @Nullable
  public DbElement findElement(String encodedName, DbElementType type) {
    checkValid();
    checkInitialized();
    // Lookups are keyed by element type and encoded name. The map lives in the snapshot, so
    // clearing the caches also discards earlier lookups.
    return getState().elementMap.get(Pair.create(type, encodedName));
  }

  private static class State {
    final DbCatalogElement[] catalogs;
    final DbSchemaElement[] schemas;
    final DbModuleElement[] modules;
    final DbTableElement[] tables;
    final DbProcedureElement[] procedures;
    final ConcurrentFactoryMap<Pair<DbElementType, String>, DbElement> elementMap =
      new ConcurrentFactoryMap<Pair<DbElementType, String>, DbElement>() {
        @Nullable
        @Override
        protected DbElement create(Pair<DbElementType, String> key) {
          // The encoded name must decode into exactly three parts, which are passed to findElement
          // in reverse order along with the array that matches the type.
          String[] list = DatabaseElementVirtualFileImpl.decodeQName(key.second, false);
          if (list.length != 3) return null;

          DatabaseElementInfo[] elements;
          // Only function, procedure, module and table types can be resolved; any other type
          // yields null.
          if (DbElementType.FUNCTION == key.first || DbElementType.PROCEDURE == key.first) {
            elements = procedures;
          }
          else if (DbElementType.MODULE == key.first) {
            elements = modules;
          }
          else if (DbElementType.TABLE == key.first) {
            elements = tables;
          }
          else {
            return null;
          }

          return (DbElement)DbUtil.findElement(list[2], list[1], list[0], Arrays.asList(elements));
        }
      };

    private State(DbCatalogElement[] catalogs,
                  DbSchemaElement[] schemas,
                  DbModuleElement[] modules,
                  DbTableElement[] tables,
                  DbProcedureElement[] procedures) {
      this.catalogs = catalogs;
      this.schemas = schemas;
      this.modules = modules;
      this.tables = tables;
      this.procedures = procedures;
    }
  }

  /**
   * Maps keyed by qualified name ensure each catalog, schema and module is created only once.
   * Insertion order is kept, and it becomes the order of the snapshot arrays.
   */
  private class InitProcessor implements Function<DatabaseElementInfo, DbElement> {
    /**
     * Holds the catalog used for elements whose catalog name is null or empty; it is created with
     * an empty name.
     */
    DbCatalogElement defaultCatalog = null;
    /**
     * Keyed by catalog name, so each catalog gets at most one unnamed schema.
     */
    final Map<String, DbSchemaElement> defaultSchema = ContainerUtil.newLinkedHashMap();
    final Map<String, DbModuleElement> modules = ContainerUtil.newLinkedHashMap();
    final Map<String, DbSchemaElement> schemas = ContainerUtil.newLinkedHashMap();
    final Map<String, DbCatalogElement> catalogs = ContainerUtil.newLinkedHashMap();

    @Override
    public DbGroupElement fun(DatabaseElementInfo o) {
      final String catalogName = o.getCatalog();
      final String schemaName = o.getSchema();
      // Only procedure infos supply a package, which becomes the module name.
      final String moduleName = o instanceof DatabaseProcedureInfo ? ((DatabaseProcedureInfo)o).getPackage() : null;
      return process(catalogName, schemaName, moduleName, null);
    }

    /**
     * Finds or creates the catalog, then the schema inside it, then the module when a name is
     * given. It returns the module if there is one, otherwise the schema. The delegate is attached
     * only when it is a catalog or schema info.
     */
    DbGroupElement process(String catalogName, String schemaName, String moduleName, Object delegate) {
      DbCatalogElement catalog;
      if (StringUtil.isNotEmpty(catalogName)) {
        if (catalogs.containsKey(catalogName)) {
          catalog = catalogs.get(catalogName);
        }
        else {
          catalog = new DbCatalogElementImpl(DbDataSourceElementImpl.this, catalogName);
          catalogs.put(catalogName, catalog);
        }
        // A catalog info is attached only to a named catalog; the default catalog never receives
        // one.
        if (delegate instanceof DatabaseCatalogInfo) {
          ((DbCatalogElementImpl)catalog).addDelegate((DatabaseCatalogInfo)delegate);
        }
      }
      else {
        if (defaultCatalog == null) {
          defaultCatalog = new DbCatalogElementImpl(DbDataSourceElementImpl.this, "");
        }
        catalog = defaultCatalog;
      }

      DbSchemaElement schema;
      if (StringUtil.isNotEmpty(schemaName)) {
        // The key includes the catalog name, so a schema called public in catalogs A and B becomes
        // two elements, A.public and B.public.
        String qName = catalog.getName() + "." + schemaName;
        if (schemas.containsKey(qName)) {
          schema = schemas.get(qName);
        }
        else {
          schema = new DbSchemaElementImpl(catalog, schemaName);
          schemas.put(qName, schema);
        }
      }
      else {
        DbSchemaElement tmpSchema = defaultSchema.get(catalog.getName());
        if (tmpSchema == null) {
          schema = new DbSchemaElementImpl(catalog, "");
          defaultSchema.put(catalog.getName(), schema);
        }
        else {
          schema = tmpSchema;
        }
      }
      // A schema info is attached whether the schema is named or is the catalog's unnamed one.
      if (delegate instanceof DatabaseSchemaInfo) {
        ((DbSchemaElementImpl)schema).addDelegate((DatabaseSchemaInfo)delegate);
      }

      if (StringUtil.isNotEmpty(moduleName)) {
        // The key includes catalog and schema, so the same package name in different schemas, such
        // as A.public.pkg and A.other.pkg, gives separate modules.
        String qName = catalog.getName() + "." + schema.getName() + "." + moduleName;
        DbModuleElement module;
        if (modules.containsKey(qName)) {
          module = modules.get(qName);
        }
        else {
          module = new DbModuleElementImpl(schema, moduleName);
          modules.put(qName, module);
        }
        return module;
      }

      return schema;
    }
  }
}
