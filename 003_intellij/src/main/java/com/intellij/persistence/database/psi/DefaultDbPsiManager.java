/*
 * Keeps a map from each project data source to its database PSI wrapper element, stored as user
 * data on the facade's project element, and keeps that map in step with the data source manager
 * through a listener that patches or rebuilds it and clears the facade caches. The constructor
 * builds the map before it registers the listener, so lookups work as soon as the object exists.
 * Adding and removing go through an undoable write command, and the listener then sees them as
 * ordinary manager events. The class also offers one abstract template whose sub-configurations
 * are the root drivers. It builds data sources from dropped database storage files through JDBC
 * mappings and the config file watcher, and a provider callback collects the resulting elements.
 */
package com.intellij.persistence.database.psi;

import com.intellij.j2ee.openapi.ex.DataSourceManagerEx;
import com.intellij.javaee.dataSource.DataSource;
import com.intellij.javaee.dataSource.DataSourceListener;
import com.intellij.javaee.dataSource.DataSourceManager;
import com.intellij.javaee.dataSource.DatabaseDriverManager;
import com.intellij.javaee.module.view.dataSource.DataSourceConfigurable;
import com.intellij.javaee.module.view.dataSource.LocalDataSource;
import com.intellij.openapi.application.ApplicationNamesInfo;
import com.intellij.openapi.application.Result;
import com.intellij.openapi.command.UndoConfirmationPolicy;
import com.intellij.openapi.command.WriteCommandAction;
import com.intellij.openapi.command.undo.GlobalUndoableAction;
import com.intellij.openapi.command.undo.UndoManager;
import com.intellij.openapi.command.undo.UndoableAction;
import com.intellij.openapi.command.undo.UnexpectedUndoException;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.options.Configurable;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Iconable;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.ModificationTracker;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.vfs.VfsUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.persistence.DataSourceInfoProvider;
import com.intellij.persistence.DatabaseMessages;
import com.intellij.persistence.database.DataSourceInfo;
import com.intellij.persistence.database.DataSourceTemplate;
import com.intellij.persistence.database.DatabaseConnectionInfo;
import com.intellij.persistence.database.DbImplUtil;
import com.intellij.persistence.database.DbStorageFileType;
import com.intellij.persistence.database.DbUtil;
import com.intellij.persistence.database.autoconfig.DataSourceConfiguration;
import com.intellij.persistence.database.autoconfig.DataSourceInfoProviderEx;
import com.intellij.persistence.database.autoconfig.DatabaseConfigFileWatcher;
import com.intellij.persistence.database.autoconfig.JdbcDriversMappings;
import com.intellij.persistence.database.dialects.DatabaseDialect;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.util.ObjectUtils;
import com.intellij.util.SmartList;
import com.intellij.util.containers.ContainerUtil;

import gnu.trove.THashMap;

import icons.DatabaseIcons;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DefaultDbPsiManager extends DbPsiManagerSpi {
    /**
     * The map lives on the facade's project element rather than in a field, so it is found through
     * the facade each time.
     */
    private final static Key<Map<DataSource, DbDataSourceElement>> DS_MAP_KEY = Key.create("DATASOURCE_MAP_KEY");

    private final DbPsiFacade myDbFacade;
    private final DataSourceManagerEx myDataSourceManager;

    /**
     * Returns null when nothing is stored under the key; the constructor stores a map before
     * anything else reads it.
     */
    private static Map<DataSource, DbDataSourceElement> getElementsMap(DbPsiFacade facade) {
        return facade.getProjectElement().getUserData(DS_MAP_KEY);
    }

    /**
     * Replaces any earlier map as a whole with one fresh wrapper per data source the manager holds
     * now. The synchronized wrapper makes each put, remove and get from the listener a single
     * locked call. The cast means the facade must be a DbPsiFacadeImpl.
     */
    private static void initElementMap(DbPsiFacade facade, DefaultDbPsiManager manager) {
        final THashMap<DataSource, DbDataSourceElement> map = new THashMap<DataSource, DbDataSourceElement>();
        for (DataSource dataSource : manager.myDataSourceManager.getDataSources()) {
            map.put(dataSource, ((DbPsiFacadeImpl)facade).createDataSourceWrapperElement(dataSource, manager));
        }
        facade.getProjectElement().putUserData(DS_MAP_KEY, Collections.<DataSource, DbDataSourceElement>synchronizedMap(map));
    }

    public DefaultDbPsiManager(DbPsiFacade dbFacade, DataSourceManager dataSourceManager) {
        myDbFacade = dbFacade;
        myDataSourceManager = (DataSourceManagerEx)dataSourceManager;
        initialize();
    }

    private void initialize() {
        initElementMap(myDbFacade, this);
        // The project is passed as the listener's parent, so the listener lives as long as the
        // project does.
        myDataSourceManager.addDataSourceListener(new DataSourceListener() {
            public void dataSourceAdded(@NotNull DataSource dataSource) {
                getElementsMap(myDbFacade).put(dataSource, ((DbPsiFacadeImpl)myDbFacade).createDataSourceWrapperElement(dataSource, DefaultDbPsiManager.this));
                // Passes null, the same argument used after a full rebuild, rather than a single
                // element, because the set of sources has changed.
                myDbFacade.clearCaches(null);
            }

            public void dataSourceRemoved(@NotNull DataSource dataSource) {
                getElementsMap(myDbFacade).remove(dataSource);
                myDbFacade.clearCaches(null);
            }

            public void dataSourceChanged(DataSource dataSource) {
                // A null source means no particular source is named: every wrapper is rebuilt, so
                // elements obtained earlier are no longer the map's values.
                if (dataSource == null) {
                    initElementMap(myDbFacade, DefaultDbPsiManager.this);
                    myDbFacade.clearCaches(null);
                } else {
                    // Keeps the existing wrapper and clears caches only for it. If the source is
                    // not in the map, get yields null and the null form of the call is used.
                    myDbFacade.clearCaches(getElementsMap(myDbFacade).get(dataSource));
                }
            }
        }, myDbFacade.getProject());
    }

    /**
     * Returns a copy, so callers can hold it while the listener changes the map. The order follows
     * the hash map, not the manager's order.
     */
    public List<DbDataSourceElement> getDataSources() {
        return new ArrayList<DbDataSourceElement>(getElementsMap(myDbFacade).values());
    }

   /**
    * Only elements backed by a DataSource can be removed. Removal goes through the undoable
    * command, and the map entry disappears when the listener gets dataSourceRemoved.
    */
   public void removeDataSource(DbDataSourceElement dataSource) {
        if (!(dataSource.getDelegate() instanceof DataSource)) throw new UnsupportedOperationException();
        final DataSource ds = (DataSource)dataSource.getDelegate();
        processAddOrRemove(ds, false);
    }

   /**
    * Unlike removal, renaming is applied directly and is not registered with the undo manager. The
    * update goes through the manager instance for the element's own project.
    */
   public void setDataSourceName(@NotNull DbDataSourceElement dataSource, String name) {
        if (!(dataSource.getDelegate() instanceof DataSource)) throw new UnsupportedOperationException();
        final DataSource ds = (DataSource)dataSource.getDelegate();
        ds.setName(name);
        DataSourceManagerEx.getInstanceEx(dataSource.getProject()).updateDataSource(ds);
    }

    @NotNull
    @Override
    public ModificationTracker getModificationTracker(@NotNull DbElement table) {
        return myDataSourceManager;
    }

    @NotNull
    public Configurable createDataSourceEditor(DbDataSourceElement template) {
        // The delegate must be a LocalDataSource: other types fail the cast, and a null delegate
        // fails assertNotNull.
        return new DataSourceConfigurable(this, ObjectUtils.assertNotNull((LocalDataSource)template.getDelegate()), template.getProject());
    }

    @NotNull
    public DataSourceTemplate[] getDataSourceTemplates() {
        // Exactly one top-level template. It cannot create a source itself, so a concrete source
        // comes from one of its sub-configurations.
        return new DataSourceTemplate[] {
                new DataSourceTemplate() {
                    @NotNull
                    public String getName() {
                        return "Data Source";
                    }

                    @NotNull
                    public String getFullName() {
                        return getName();
                    }

                    @Nullable
                    public DataSourceTemplate[] getSubConfigurations() {
                        List<DataSourceTemplate> list = new ArrayList<DataSourceTemplate>();
                        // The root drivers act as templates, and they are copied into a fresh
                        // array on each call.
                        list.addAll(DatabaseDriverManager.getInstance().getRootDrivers());
                        return list.toArray(new DataSourceTemplate[list.size()]);
                    }

                    @NotNull
                    public DataSourceInfo createDataSource(@NotNull Project project, @Nullable DataSourceInfo copyFrom, @Nullable String initialValue) {
                        throw new UnsupportedOperationException("Abstract DataSource creation not supported");
                    }

                    @Override
                    public Icon getIcon(@Iconable.IconFlags int flags) {
                        return DatabaseIcons.DB;
                    }
                },
        };
    }

    /**
     * Stops at the first database storage file; an empty collection gives false.
     */
    public boolean canCreateDataSourceByFiles(Collection<VirtualFile> files) {
        for (VirtualFile file : files) {
            if (file.getFileType() instanceof DbStorageFileType) return true;
        }
        return false;
    }

    @NotNull
    public Collection<DbDataSourceElement> createDataSourceByFiles(Collection<VirtualFile> files) {
        final DatabaseConfigFileWatcher fileWatcher = DatabaseConfigFileWatcher.getWatcher(myDbFacade.getProject());

        final ArrayList<DbDataSourceElement> result = new ArrayList<DbDataSourceElement>();
        for (VirtualFile file : files) {
            final FileType type = file.getFileType();
            if (!(type instanceof DbStorageFileType)) continue;

            final String databaseName = ((DbStorageFileType)type).getDatabaseName();
            JdbcDriversMappings.JdbcMapping mapping = JdbcDriversMappings.findMappingByDatabaseName(databaseName);
            if (mapping == null) continue;

            // The suggested name comes from the file name without extension, passed through DbUtil
            // to get a new data source name for the project.
            final String defaultName = DbUtil.createNewDataSourceName(myDbFacade.getProject(), file.getNameWithoutExtension());

            List<Pair<PsiElement, DataSourceInfoProvider.DataSourceInfo>> dataSourceInfos = new SmartList<Pair<PsiElement, DataSourceInfoProvider.DataSourceInfo>>();
            // FileBasedConfiguration supplies only the file's absolute path as the database; the
            // mapping fills dataSourceInfos.
            mapping.createDataSource(null, databaseName, defaultName, new FileBasedConfiguration(file), dataSourceInfos);
            // Zero infos, or more than one, mean the file is skipped without an error.
            if (dataSourceInfos.size() != 1) continue;

            // the provider collects every created data source element into result
            final DataSourceInfoProviderEx provider = new MyInfoProvider(result);
            fileWatcher.configureDetectedDataSources(provider, null, dataSourceInfos, false);
        }

        return result;
    }

    /**
     * A configuration that carries only a database location, the local path of the file; host,
     * port, credentials, options and application root are all null.
     */
    private static class FileBasedConfiguration implements DataSourceConfiguration {
        private final VirtualFile myFile;

        public FileBasedConfiguration(VirtualFile file) {
            myFile = file;
        }

        @Nullable
        public String getDatabase() {
            // Converts the virtual file to a java.io.File and gives its absolute path.
            return VfsUtil.virtualToIoFile(myFile).getAbsolutePath();
        }

        @Nullable
        public String getHost() {
            return null;
        }

        @Nullable
        public String getPort() {
            return null;
        }

        @Nullable
        public String getUserName() {
            return null;
        }

        @Nullable
        public String getPassword() {
            return null;
        }

        @Nullable
        public String getOption(String key) {
            return null;
        }

        @Nullable
        public VirtualFile getApplicationRoot() {
            return null;
        }
    }

    /**
     * Serves only as a callback target: it never treats a file as relevant and detects nothing
     * itself, so dataSourceCreated is its one working hook.
     */
    private class MyInfoProvider extends DataSourceInfoProviderEx {
        private final ArrayList<DbDataSourceElement> myResult;

        public MyInfoProvider(ArrayList<DbDataSourceElement> result) {
            myResult = result;
        }

        protected boolean isRelevantFile(@NotNull PsiFile mayBeConfigFile) {
            return false;
        }

        protected void createDataSources(@NotNull Module module, @NotNull Collection<Pair<PsiElement, DataSourceInfoProvider.DataSourceInfo>> result, boolean forceAll) {
        }

        public void dataSourceCreated(@Nullable Module module, @NotNull DataSource dataSource, @NotNull Pair<PsiElement, DataSourceInfoProvider.DataSourceInfo> pair) {
            // Looks up the new element by unique id through the facade. If no element is found,
            // nothing is added, so the result can be shorter than the list of sources created.
            ContainerUtil.addIfNotNull(myResult, myDbFacade.findDataSource(dataSource.getUniqueId()));
        }

        protected String getNotificationId() {
            return "DnD Data Source Detector";
        }

        public String getNotificationTitle() {
            return "Database Drivers Required";
        }

        public String getNotificationMessage() {
            // The product name is put into the HTML at call time; the link's href value is
            // "create".
            return "<html><body><font face=\"verdana\">\n" +
                    "   <font size=\"3\">Additional drivers are required for " + ApplicationNamesInfo.getInstance().getProductName() + "<br>\n" +
                    "   to connect to the database<br>\n" +
                    "   <a href=\"create\">Download drivers</a><br>\n" +
                    "</font></font></body></html>";
        }
    }

    public void fireDataSourceUpdated(@NotNull DbDataSourceElement dataSource) {
        // The delegate must be a DataSource. Unlike removeDataSource, there is no instanceof check
        // here, so other delegates fail the cast.
        fireDataSourceUpdated((DataSource)dataSource.getDelegate());
    }

    public void fireDataSourceUpdated(@NotNull DataSource dataSource) {
        myDataSourceManager.updateDataSource(dataSource);
    }

    /**
     * With added true the change is an add, otherwise a remove. Redo performs the change and undo
     * reverses it, so both stay mirror images.
     */
    public void processAddOrRemove(@NotNull final DataSource dataSource, final boolean added) {
        final Project project = myDbFacade.getProject();
        // undoable global action; redo performs the requested change, undo reverts it
        final UndoableAction action = new GlobalUndoableAction() {
            public void undo() throws UnexpectedUndoException {
                if (added) {
                    myDataSourceManager.removeDataSource(dataSource);
                } else {
                    myDataSourceManager.addDataSource(dataSource);
                }
            }

            @Override
            public void redo() throws UnexpectedUndoException {
                if (added) {
                    myDataSourceManager.addDataSource(dataSource);
                } else {
                    myDataSourceManager.removeDataSource(dataSource);
                }
            }
        };

        // The command name is chosen by the same flag that picks add or remove.
        new WriteCommandAction(project, added ? DatabaseMessages.message("command.name.add.data.source") : DatabaseMessages.message("command.name.remove.data.source")) {
            @Override
            protected void run(Result result) throws Throwable {
                // The change is applied first and registered afterwards, so the undo manager
                // records an action that has already happened; registering without calling redo
                // would leave nothing to undo.
                action.redo();
                UndoManager.getInstance(project).undoableActionPerformed(action);
            }

            protected UndoConfirmationPolicy getUndoConfirmationPolicy() {
                // Undoing this project-wide change asks the user for confirmation first.
                return UndoConfirmationPolicy.REQUEST_CONFIRMATION;
            }
        }.execute();
    }

    @Override
    public boolean isDataSourceElementValid(@NotNull DbDataSourceElement dataSource) {
        // Validity checks the delegate DataSource, not the wrapper. After a full rebuild, an old
        // wrapper still counts as valid as long as its DataSource object is still a key.
        return getElementsMap(myDbFacade).containsKey((DataSource)dataSource.getDelegate());
    }

    @Override
    public DatabaseDialect getDatabaseDialect(@NotNull DbDataSourceElement dataSource) {
        final Object delegate = dataSource.getDelegate();
        // A dialect is guessed only for delegates that carry connection info; for any other
        // delegate the result is null.
        return delegate instanceof DatabaseConnectionInfo ? DbImplUtil.guessDatabaseDialect((DatabaseConnectionInfo)delegate) : null;
    }
}
