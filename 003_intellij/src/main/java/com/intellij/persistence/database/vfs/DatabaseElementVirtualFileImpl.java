/*
 * Models database objects and per-data-source SQL consoles as virtual files that the IDE can open
 * in editors. An element file is identified by project, data source id, an encoded qualified name
 * and a type name. The static getPath and findFile helpers build that identity from a DbElement
 * and look it up through DatabaseVirtualFileSystem. The encoded name holds catalog, schema and
 * name as three escaped parts joined by dots, which findElementInner decodes to find the element
 * among the data source's procedures, modules or tables. Text arrives from outside through
 * setContent, and reading an empty file that is not busy asks DatabaseEditorHelper to schedule a
 * reload. The nested Console file instead loads its text once from console history and keeps its
 * language in step with the data source's default dialect.
 */
package com.intellij.persistence.database.vfs;

import com.intellij.execution.console.ConsoleHistoryController;
import com.intellij.execution.process.ConsoleHistoryModel;
import com.intellij.ide.presentation.Presentation;
import com.intellij.ide.presentation.PresentationProvider;
import com.intellij.javaee.dataSource.DatabaseDriver;
import com.intellij.javaee.module.view.dataSource.LocalDataSource;
import com.intellij.lang.Language;
import com.intellij.lang.StdLanguages;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.fileTypes.LanguageFileType;
import com.intellij.openapi.fileTypes.PlainTextFileType;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Comparing;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileManager;
import com.intellij.openapi.vfs.VirtualFileSystem;
import com.intellij.openapi.vfs.newvfs.BulkFileListener;
import com.intellij.openapi.vfs.newvfs.events.VFileEvent;
import com.intellij.openapi.vfs.newvfs.events.VFilePropertyChangeEvent;
import com.intellij.persistence.database.DataSourceInfo;
import com.intellij.persistence.database.DatabaseConnectionInfo;
import com.intellij.persistence.database.DatabaseElementInfo;
import com.intellij.persistence.database.DatabaseSqlHelper;
import com.intellij.persistence.database.DbImplUtil;
import com.intellij.persistence.database.DbUtil;
import com.intellij.persistence.database.TableType;
import com.intellij.persistence.database.editor.DatabaseEditorHelper;
import com.intellij.persistence.database.psi.DbCatalogElement;
import com.intellij.persistence.database.psi.DbDataSourceElement;
import com.intellij.persistence.database.psi.DbElement;
import com.intellij.persistence.database.psi.DbElementType;
import com.intellij.persistence.database.psi.DbPsiFacade;
import com.intellij.persistence.database.psi.DbSchemaElement;
import com.intellij.persistence.database.psi.DbTableElement;
import com.intellij.persistence.run.ConsoleRunConfiguration;
import com.intellij.psi.util.CachedValueProvider;
import com.intellij.psi.util.CachedValuesManager;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.testFramework.LightVirtualFile;
import com.intellij.util.ArrayUtil;
import com.intellij.util.ObjectUtils;

import icons.DatabaseIcons;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.List;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The presentation provider picks the icon from the file's type name; see ElementPresentation.
 */
@Presentation(provider = DatabaseElementVirtualFileImpl.ElementPresentation.class)
public class DatabaseElementVirtualFileImpl extends VirtualFile{
  private final Project myProject;
  private final String myDataSourceId;
  /**
   * Encoded qualified name: escaped catalog, schema and name joined with dots. It is the only
   * identity field that setName can change after construction.
   */
  private String myName;
  private final String myTypeName;
  /**
   * Changed only through setValid; nothing here recomputes it from the element.
   */
  private boolean myValid = true;
  /**
   * Starts true, but setWritable(true) can still set it to false when the data source is missing
   * or read-only.
   */
  private boolean myWritable = true;
  /**
   * Volatile so that a write made on one thread, such as a reload storing content, is seen by
   * readers on other threads.
   */
  private volatile boolean myBusy;
  private volatile String myContent;

  protected DatabaseElementVirtualFileImpl(final Project project, final String dataSourceId, final String name, final String typeName) {
    myProject = project;
    myDataSourceId = dataSourceId;
    myName = name;
    myTypeName = typeName;
  }

  public Project getProject() {
    return myProject;
  }

  public String getPresentableName() {
    // Wraps the decoded name in single quotes and appends the capitalized type title, giving the
    // form 'name' Type.
    return "'" + getName() +  "' " + getPresentableTypeName();
  }

  public String getPath() {
    return getPath(myProject, myDataSourceId, myName, myTypeName);
  }

  public String getPresentableTypeName() {
    String typeName = myTypeName;
    // For tables, the title of the actual table type is used when the table resolves. Otherwise,
    // and for every other type, the raw type name is capitalized.
    if(DbElementType.TABLE.getName().equals(myTypeName)) {
      DbTableElement table = findTable();
      TableType type = table != null? table.getTableType():null;
      typeName = type == null ? myTypeName: type.getTitle();
    }
    return StringUtil.capitalize(typeName);
  }

  private static String getPath(final Project project, final String dataSourceId, final String name, final String typeName) {
    return DatabaseVirtualFileSystem.getPath(project, dataSourceId, name, typeName);
  }

  @NotNull
  public String getName() {
    // Passing true drops empty parts, so an element with no catalog, encoded ".s.t", shows as
    // "s.t". Each part is unescaped before joining, so a dot inside a part also shows as a plain
    // dot.
    String joined = StringUtil.join(decodeQName(myName, true), ".");
    // The guard throws IllegalStateException rather than returning null, which keeps the @NotNull
    // contract.
    if (joined == null) {
      throw new IllegalStateException(String.format("@NotNull method %s.%s must not return null", "com/intellij/persistence/database/vfs/DatabaseElementVirtualFileImpl", "getName"));
    }
    return joined;
  }

  public String getDataSourceId() {
    return myDataSourceId;
  }

  @Nullable
  public DbDataSourceElement findDataSource() {
    return DbPsiFacade.getInstance(myProject).findDataSource(myDataSourceId);
  }

  @Nullable
  public DbTableElement findTable() {
    DbElement element = findElement();
    return element instanceof DbTableElement? (DbTableElement)element:null;
  }

  @Nullable
  public DbElement findElement() {
    // A closed project yields null without touching the cache.
    if (!myProject.isOpen()) {
      return null;
    }
    // The lookup is cached per file, and the cache is invalidated through the DbPsiFacade
    // dependency. Repeated calls therefore do not rescan the data source's element lists.
    return CachedValuesManager.getManager(myProject).getCachedValue(this, new CachedValueProvider<DbElement>(){
      public Result<DbElement> compute() {
        return new Result<DbElement>(findElementInner(), DbPsiFacade.getInstance(myProject));
      }
    });
  }

  private DbElement findElementInner() {
    final DbDataSourceElement dataSource = findDataSource();
    if(dataSource == null) {
      return null;
    }
    // False keeps empty parts so the catalog and schema slots stay in place: ".s.t" decodes to
    // ["", "s", "t"]. Any other part count is not a three-part name, and nothing is found.
    final String[] nameParts = decodeQName(myName, false);
    if(nameParts.length != 3) {
      return null;
    }

    final List<? extends DatabaseElementInfo> elements;
    // Functions and procedures share one list. Any other type name, including the console type,
    // resolves to null.
    if(DbElementType.FUNCTION.getName().equals(myTypeName) || DbElementType.PROCEDURE.getName().equals(myTypeName)) {
      elements = dataSource.getProcedures();
    } else if(DbElementType.MODULE.getName().equals(myTypeName)) {
      elements = dataSource.getModules();
    } else if(DbElementType.TABLE.getName().equals(myTypeName)) {
      elements = dataSource.getTables();
    } else {
      return null;
    }

    // The parts are passed in reverse order: name first, then schema, then catalog.
    return (DbElement)DbUtil.findElement(nameParts[2], nameParts[1], nameParts[0], elements);
  }

  @NotNull
  public FileType getFileType() {
    // When a definition can be shown, the SQL language's file type is used if both an SQL helper
    // and its language exist, and plain text otherwise. Other files use the platform's own file
    // type detection.
    if(DatabaseEditorHelper.isDefinitionAvailable(this)) {
      DatabaseSqlHelper sqlHelper = DatabaseSqlHelper.getSqlHelper();
      final Language sqlLanguage = sqlHelper == null? null:sqlHelper.getSqlLanguage();
      final LanguageFileType sqlFileType = sqlLanguage == null? null:sqlLanguage.getAssociatedFileType();

      FileType type = ObjectUtils.notNull(sqlFileType, PlainTextFileType.INSTANCE);
      if (type == null) {
        throw new IllegalStateException(String.format("@NotNull method %s.%s must not return null", "com/intellij/persistence/database/vfs/DatabaseElementVirtualFileImpl", "getFileType"));
      }
      return type;
    }
    FileType fileType = super.getFileType();
    if (fileType == null) {
      throw new IllegalStateException(String.format("@NotNull method %s.%s must not return null", "com/intellij/persistence/database/vfs/DatabaseElementVirtualFileImpl", "getFileType"));
    }
    return fileType;
  }

  public boolean equals(final Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    final DatabaseElementVirtualFileImpl that = (DatabaseElementVirtualFileImpl)o;

    // Each of the four identity fields takes part in both equals and hashCode, so two instances
    // built for the same path are equal.
    if (!myName.equals(that.myName)) return false;
    if (!myTypeName.equals(that.myTypeName)) return false;
    if (!myDataSourceId.equals(that.myDataSourceId)) return false;
    if (!myProject.equals(that.myProject)) return false;

    return true;
  }

  public int hashCode() {
    int result = myDataSourceId.hashCode();
    result = 31 * result + myName.hashCode();
    result = 31 * result + myTypeName.hashCode();
    result = 31 * result + myProject.hashCode();
    return result;
  }

  @NotNull
  public DatabaseVirtualFileSystem getFileSystem() {
    DatabaseVirtualFileSystem databaseFileSystem = DatabaseVirtualFileSystem.getDatabaseFileSystem();
    if (databaseFileSystem == null) {
      throw new IllegalStateException(String.format("@NotNull method %s.%s must not return null", "com/intellij/persistence/database/vfs/DatabaseElementVirtualFileImpl", "getFileSystem"));
    }
    return databaseFileSystem;
  }

  public void setName(final String name) {
    myName = name;
  }

  public boolean isWritable() {
    return myWritable;
  }

  public void setWritable(boolean writable) {
    final boolean prev = myWritable;
    // A request for false never looks up the data source. A request for true succeeds only when
    // the data source exists and is writable, so the stored flag can differ from the argument.
    final DbDataSourceElement dataSource = !writable? null:findDataSource();
    myWritable = dataSource != null && dataSource.isWritable();

    // A PROP_WRITABLE change event is sent on VFS_CHANGES, with before and after called back to
    // back, only when the flag really changed. For example, true to false sends one event, and
    // false to false sends none.
    if (prev != myWritable) {
      final BulkFileListener publisher = ApplicationManager.getApplication().getMessageBus().syncPublisher(VirtualFileManager.VFS_CHANGES);
      final List<VFileEvent> events = Collections.<VFileEvent>singletonList(new VFilePropertyChangeEvent(this, this, PROP_WRITABLE, prev, myWritable, false));
      publisher.before(events);
      publisher.after(events);
    }
  }

  /** Sets the writable flag without firing a property change event. */
  public final void setWritableInner(final boolean writable) {
    myWritable = writable;
  }

  public boolean isDirectory() {
    return false;
  }

  public VirtualFile getParent() {
    return null;
  }

  public VirtualFile[] getChildren() {
    return EMPTY_ARRAY;
  }

  public InputStream getInputStream() throws IOException {
    return null;
  }

  @NotNull
  public OutputStream getOutputStream(final Object requestor, final long newModificationStamp, final long newTimeStamp) throws IOException {
    // Content cannot be written through a stream here; text is replaced through setContent.
    throw new UnsupportedOperationException();
  }

  public void setContent(@NotNull String content) {
    myContent = content;
  }

  public String getContent() {
    return myContent;
  }

  public boolean isBusy() {
    return myBusy;
  }

  public void setBusy(boolean busy) {
    myBusy = busy;
  }

  @NotNull
  public byte[] contentsToByteArray() throws IOException {
    // An empty, idle file requests a reload and returns an empty array for now. While busy, no
    // further reload is requested. The bytes use the platform default charset.
    if(!myBusy && myContent == null) {
      DatabaseEditorHelper.scheduleReload(this);
    }
    return myContent != null? myContent.getBytes():ArrayUtil.EMPTY_BYTE_ARRAY;
  }

  public long getModificationStamp() {
    return 0;
  }

  public long getTimeStamp() {
    return 0;
  }

  public long getLength() {
    return 0;
  }

  /**
   * Refresh is a no-op; the text only changes through setContent.
   */
  public void refresh(final boolean asynchronous, final boolean recursive, final Runnable postRunnable) {
  }

  public void setValid(boolean valid) {
    myValid = valid;
  }

  public boolean isValid() {
    return myValid;
  }

  @Nullable
  public static DatabaseElementVirtualFileImpl findFile(final DbElement dbElement) {
    // Invalid elements are not looked up.
    if (!dbElement.isValid()) {
      return null;
    }
    // Rebuilds, from the element, the same path an element file carries and asks the database file
    // system for it.
    return (DatabaseElementVirtualFileImpl)DatabaseVirtualFileSystem.getDatabaseFileSystem().findFileByPath(getPath(dbElement));
  }

  @Nullable
  public static DatabaseElementVirtualFileImpl findFile(final Project project, final DbElement element, final DbElementType type) {
    final Object delegate = element.getDelegate();
    // Only elements backed by a DatabaseElementInfo can be found this way. The given type, not the
    // element's own type, goes into the path.
    if(delegate instanceof DatabaseElementInfo) {
      final String name = type.getName();
      String path = getPath(project, element.getDataSource(), (DatabaseElementInfo)delegate, name);
      return (DatabaseElementVirtualFileImpl)DatabaseVirtualFileSystem.getDatabaseFileSystem().findFileByPath(path);
    }
    return null;
  }

  public static String getPath(final Project project, final DataSourceInfo dataSource, final DatabaseElementInfo elementInfo, final String typeName) {
    // The name is always a three-part encoded name; a null catalog or schema is escaped to an
    // empty part.
    return getPath(project, dataSource.getUniqueId(), encodeQName(elementInfo), typeName);
  }

  private static String getPath(final DbElement element) {
    final Object delegate = element.getDelegate();
    if(delegate instanceof DatabaseElementInfo) {
      return getPath(element.getProject(), element.getDataSource(), ((DatabaseElementInfo)element.getDelegate()), element.getType().getName());
    } else {
      // Without element info, catalog and schema come from the nearest enclosing PSI elements. A
      // missing one becomes an empty part, so the name still has the three parts that
      // findElementInner expects.
      DbSchemaElement schema = PsiTreeUtil.getParentOfType(element, DbSchemaElement.class);
      DbCatalogElement catalog = PsiTreeUtil.getParentOfType(element, DbCatalogElement.class);
      return getPath(element.getProject(), element.getDataSource().getUniqueId(), encodeQName(catalog == null? "": catalog.getName(), schema == null? "":schema.getName(), element.getName()), element.getTypeName());
    }
  }

  /**
   * Each part is escaped so a dot inside a name does not add a separator; for example catalog
   * "a.b", schema "s", name "t" encodes as "a&dot;b.s.t".
   */
  private static String encodeQName(final DatabaseElementInfo table) {
    return escape(table.getCatalog()) + "." + escape(table.getSchema()) + "." + escape(table.getName());
  }

  private static String encodeQName(final String catalog, final String schema, final String name) {
    return escape(catalog) + "." + escape(schema) + "." + escape(name);
  }

  public static String[] decodeQName(final String name, final boolean presentableName) {
    // Splitting happens before unescaping, so only real separators split. Escaped dots stay inside
    // their part until unescape turns them back into dots.
    final String[] strings = ArrayUtil.toStringArray(StringUtil.split(name, ".", true, presentableName));
    for (int i = 0, stringsLength = strings.length; i < stringsLength; i++) {
      strings[i] = unescape(strings[i]);
    }
    return strings;
  }

  /**
   * The ampersand is handled in the same pass as the slash and dot, so a literal "&dot;" in a name
   * becomes "&amp;dot;" and still decodes back to "&dot;" instead of ".".
   */
  public static String escape(final String name) {
    // Null becomes the empty string, which is how a missing catalog or schema is stored. Slashes
    // are escaped too, so no encoded part contains a '/' or '.' of its own.
    return name == null? "" : StringUtil.replace(name, new String[]{"/", "&", "."}, new String[]{"&slash;", "&amp;", "&dot;"});
  }

  private static String unescape(String name) {
    // The replacement tables must stay the exact inverse of escape's, or stored names would no
    // longer decode to their original parts.
    return name == null? "" : StringUtil.replace(name, new String[] {"&slash;", "&amp;", "&dot;"}, new String[]{ "/", "&", "."});
  }

  public Language getLanguage() {
    final DbElement element = findElement();
    final DbDataSourceElement dataSource = element != null ? element.getDataSource() : null;
    final DatabaseConnectionInfo info = dataSource != null ? dataSource.getConnectionInfo() : null;
    // If any link from element to data source to connection info is missing, the language falls
    // back to plain text. Otherwise the dialect is guessed from the connection.
    return info == null ? StdLanguages.TEXT : DbUtil.guessSqlDialect(myProject, info);
  }

  public static class ElementPresentation extends PresentationProvider<DatabaseElementVirtualFileImpl>{
    public Icon getIcon(final DatabaseElementVirtualFileImpl file) {
      // Only the stored type name is read. Just tables need an element lookup, to use the table's
      // own icon.
      final String typeName = file.myTypeName;
      if(DbElementType.FUNCTION.getName().equals(typeName) || DbElementType.PROCEDURE.getName().equals(typeName)) {
        return DatabaseIcons.Func;
      }
      if(DbElementType.MODULE.getName().equals(typeName)) {
        return DatabaseIcons.ProcGroup;
      }
      if(DbElementType.TABLE.getName().equals(typeName)) {
        final DbTableElement table = file.findTable();
        final Icon icon = table == null? null:table.getIcon();
        return icon == null ? DatabaseIcons.Table : icon;
      }
      // Other type names, such as the console type, get no icon here.
      return null;
    }
  }

  @Presentation(provider = ConsolePresentation.class)
  public static class Console extends LightVirtualFile {
    /**
     * Used as the type name when building a console's path, which keeps console paths apart from
     * element paths.
     */
    static final String TYPE = "-console";
    private final Project myProject;
    private final String myDataSourceId;
    private final String myConfigurationId;
    /**
     * Set on the first getContent call, so history loads at most once per instance.
     */
    private boolean myContentLoaded;

    protected Console(Project project, String dataSourceId, String configurationId) {
      // Starts with an empty name and text; the getName and getContent overrides supply both.
      super("", StdLanguages.TEXT, "");
      myProject = project;
      myDataSourceId = dataSourceId;
      // An empty configuration id is stored as null, so "" and null give the same console name,
      // path and equality.
      myConfigurationId = StringUtil.isEmpty(configurationId)? null: configurationId;
      final DbDataSourceElement dataSource = getDataSource();
      final Object delegate = dataSource == null ? null : dataSource.getDelegate();
      if (delegate instanceof LocalDataSource) {
        // A local data source's dialect becomes the console language, and setLanguage then also
        // syncs the data source's default dialect.
        setLanguage(DbImplUtil.getDialect(project, (LocalDataSource)delegate));
      }
    }

    @Override
    public CharSequence getContent() {
      // The flag is set before loading, so a failed or empty history load is not retried.
      if(!myContentLoaded) {
        myContentLoaded = true;
        final ConsoleHistoryModel model = new ConsoleHistoryModel();
        final ConsoleHistoryController.ModelHelper helper = new ConsoleHistoryController.ModelHelper("db", myDataSourceId, model);
        // History is first loaded under the helper's own id. Only if that fails, and only for a
        // local data source, is it tried under the connection URL.
        if (!helper.loadHistory(helper.getId())) {
          final DbDataSourceElement dataSource = getDataSource();
          final Object delegate = dataSource == null ? null : dataSource.getDelegate();
          if (delegate instanceof LocalDataSource) {
            helper.loadHistory(((LocalDataSource)delegate).getUrl());
          }
        }
        // The text is stored without firing an event; missing history gives empty text.
        super.setContent(this, StringUtil.notNullize(helper.getContent()), false);
      }
      return super.getContent();
    }

    @Override
    public void setContent(Object requestor, CharSequence content, boolean fireEvent) {
      super.setContent(requestor, content, fireEvent);
    }

    @Nullable
    public static Console findFile(final Project project, final String dataSourceId, @Nullable final String configurationId) {
      // A null configuration id maps to the empty name, as in getPath, so the path looked up is
      // the one the console itself reports.
      String path = DatabaseElementVirtualFileImpl.getPath(project, dataSourceId, configurationId == null? "" : configurationId, TYPE);
      return (Console)DatabaseVirtualFileSystem.getDatabaseFileSystem().findFileByPath(path);
    }

    @Override
    public boolean isValid() {
      final DbDataSourceElement dataSource = getDataSource();
      // Validity follows the data source on every call, so removing the data source invalidates
      // the console.
      return dataSource != null && dataSource.isValid();
    }

    public Project getProject() {
      return myProject;
    }

    @Nullable
    public DbDataSourceElement getDataSource() {
      // A disposed project yields null instead of asking its DbPsiFacade.
      if(myProject.isDisposed()) return null;
      return DbPsiFacade.getInstance(myProject).findDataSource(myDataSourceId);
    }

    @NotNull
    public VirtualFileSystem getFileSystem() {
      VirtualFileSystem databaseFileSystem = DatabaseVirtualFileSystem.getDatabaseFileSystem();
      if (databaseFileSystem == null) {
        throw new IllegalStateException(String.format("@NotNull method %s.%s must not return null", "com/intellij/persistence/database/vfs/DatabaseElementVirtualFileImpl$Console", "getFileSystem"));
      }
      return databaseFileSystem;
    }

    @NotNull
    public String getName() {
      final DbDataSourceElement dataSource = getDataSource();
      // A missing data source is shown as "invalid-datasource".
      final String dataSourceName = StringUtil.notNullize(dataSource == null ? "invalid-datasource" : dataSource.getName());
      if (myConfigurationId == null) {
        if (dataSourceName == null) {
          throw new IllegalStateException(String.format("@NotNull method %s.%s must not return null", "com/intellij/persistence/database/vfs/DatabaseElementVirtualFileImpl$Console", "getName"));
        }
        return dataSourceName;
      }
      // The configuration id is cut to its first 20 characters without an ellipsis; for example,
      // data source "db" with id "report" gives "db [report]".
      String fullName = dataSourceName + " [" + StringUtil.first(myConfigurationId, 20, false) + "]";
      if (fullName == null) {
        throw new IllegalStateException(String.format("@NotNull method %s.%s must not return null", "com/intellij/persistence/database/vfs/DatabaseElementVirtualFileImpl$Console", "getName"));
      }
      return fullName;
    }

    @Nullable
    public ConsoleRunConfiguration getConfiguration() {
      if (myConfigurationId == null) return null;
      // Returns the first console run configuration whose name equals the stored id.
      for (ConsoleRunConfiguration configuration : ConsoleRunConfiguration.getConsoleRunConfigurations(getProject())) {
        if (Comparing.equal(myConfigurationId, configuration.getName())) {
          return configuration;
        }
      }
      return null;
    }

    public String getPath() {
      return DatabaseElementVirtualFileImpl.getPath(myProject, myDataSourceId, myConfigurationId == null? "":myConfigurationId, TYPE);
    }

    public boolean equals(final Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;

      final Console console = (Console)o;

      // A null configuration id equals only another null. Both equals and hashCode use the same
      // three fields.
      if (myConfigurationId != null ? !myConfigurationId.equals(console.myConfigurationId) : console.myConfigurationId != null) {
        return false;
      }
      if (!myDataSourceId.equals(console.myDataSourceId)) return false;
      if (!myProject.equals(console.myProject)) return false;

      return true;
    }

    public int hashCode() {
      int result = myProject.hashCode();
      result = 31 * result + myDataSourceId.hashCode();
      result = 31 * result + (myConfigurationId != null ? myConfigurationId.hashCode() : 0);
      return result;
    }

    public void setLanguage(Language language) {
      super.setLanguage(language);
      // The myProject check keeps this method usable before the constructor has assigned the
      // field.
      final DbDataSourceElement dataSourceElement = myProject == null ? null : getDataSource();
      final Object delegate = dataSourceElement != null ? dataSourceElement.getDelegate() : null;
      if (delegate instanceof LocalDataSource) {
        final LocalDataSource dataSource = ((LocalDataSource)delegate);
        // The data source is written only on a real change. It stores null when the language is
        // the driver's own dialect, and the language id otherwise. For example, with driver
        // dialect X, choosing X clears the override and choosing Y stores Y.
        if (!language.getID().equals(dataSource.getDefaultDialect())) {
          final DatabaseDriver driver = dataSource.getDatabaseDriver();
          dataSource.setDefaultDialect(driver != null && language.getID().equals(driver.getDialect()) ? null : language.getID());
        }
      }
    }
  }

  public static class ConsolePresentation extends PresentationProvider<Console>{
    public Icon getIcon(final Console file) {
      // Every console gets the same SQL icon, whatever its data source.
      return DatabaseIcons.Sql;
    }
  }
}
