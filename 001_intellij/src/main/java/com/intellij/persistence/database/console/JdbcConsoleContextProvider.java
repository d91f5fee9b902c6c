/*
 * Connects project JDBC data sources to the console run framework. The provider offers only data
 * sources whose delegate is a LocalDataSource and lets the user pick one in a combo-box dialog. It
 * keeps the choice in a JdbcConsoleContext as a unique id, persisted as the uuid attribute of a
 * dataSource element. At launch the context resolves that id, or uses a LocalDataSource handed in
 * directly, into a JdbcRunContext. That run context supplies the main class, a classpath of helper
 * jars plus the source's driver jars, the console jar path and the driver class as a program
 * argument. Static helpers that locate these jars are public for reuse.
 */
package com.intellij.persistence.database.console;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.configurations.SimpleJavaParameters;
import com.intellij.javaee.module.view.dataSource.LocalDataSource;
import com.intellij.openapi.application.PathManager;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.ComboBox;
import com.intellij.openapi.ui.DialogBuilder;
import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.util.text.StringUtilRt;
import com.intellij.persistence.DatabaseMessages;
import com.intellij.persistence.database.DbUIUtil;
import com.intellij.persistence.database.editor.DatabaseEditorHelper;
import com.intellij.persistence.database.psi.DbDataSourceElement;
import com.intellij.persistence.database.psi.DbPsiFacade;
import com.intellij.persistence.run.ConsoleContextProvider;
import com.intellij.persistence.run.ConsoleRunConfiguration;
import com.intellij.ui.SimpleColoredComponent;
import com.intellij.ui.SimpleTextAttributes;
import com.intellij.util.ArrayUtil;
import com.intellij.util.ExceptionUtil;
import com.intellij.util.ObjectUtils;
import com.intellij.util.PathUtil;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.ui.classpath.SimpleClasspathElement;

import icons.DatabaseIcons;

import java.awt.BorderLayout;
import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JPanel;

import org.jdom.Element;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

public class JdbcConsoleContextProvider implements ConsoleContextProvider {

  @NonNls private static final String PROVIDER_ID = "JDBC";
  /**
   * Serves both as the main class of the launched process and as the resource used to find the
   * console jar.
   */
  @NonNls public static final String MAIN_CLASS = "com.intellij.persistence.database.console.RemoteJdbcServer";

  @NotNull
  @Override
  public String getId() {
    return PROVIDER_ID;
  }

  @Override
  public String getDisplayName() {
    return DatabaseMessages.message("jdbc.console.context.provider.name");
  }

  @Override
  public Icon getIcon() {
    return DatabaseIcons.DB;
  }

  @Override
  public ConsoleContext createConsoleContext() {
    // The cast picks the private id-based constructor over the LocalDataSource one, giving a
    // context with no source chosen yet.
    return new JdbcConsoleContext((String)null, null);
  }

  @Override
  public boolean isAvailable(Project project) {
    // The provider is offered only when at least one local data source exists.
    return !getPossibleDataSources(project).isEmpty();
  }

  @Override
  public void setupContextPresentation(Project project, ConsoleContext _context, SimpleColoredComponent component) {
    JdbcConsoleContext context = (JdbcConsoleContext)_context;
    component.setIcon(DatabaseIcons.DB);
    // When the stored id no longer resolves, the raw id is shown in error style instead of a name.
    final DbDataSourceElement target = DbPsiFacade.getInstance(project).findDataSource(context.getDataSourceId());
    if (target == null) {
      component.append(context.getDataSourceId(), SimpleTextAttributes.ERROR_ATTRIBUTES);
    }
    else {
      component.append(target.getName(), SimpleTextAttributes.REGULAR_ATTRIBUTES);
    }
  }

  @Override
  public boolean editContext(ConsoleContext _context, Project project) {
    JdbcConsoleContext context = (JdbcConsoleContext)_context;
    final List<DbDataSourceElement> dataSources = getPossibleDataSources(project);
    final ComboBox combobox = new ComboBox();
    DbUIUtil.configureDataSourceComboBox(combobox, dataSources, false);
    final String selection = context.getDataSourceId();
    // Preselects by unique id; with no match the combo box keeps its default selection.
    for (DbDataSourceElement o : dataSources) {
      if (o.getUniqueId().equals(selection)) {
        combobox.setSelectedItem(o);
      }
    }

    JPanel panel = new JPanel(new BorderLayout());
    panel.add(combobox, BorderLayout.CENTER);

    final DialogBuilder dialogBuilder = new DialogBuilder(project);
    dialogBuilder.addOkAction();
    dialogBuilder.addCancelAction();
    dialogBuilder.setCenterPanel(panel);
    dialogBuilder.setTitle(DatabaseMessages.message("jdbc.console.context.provider.choose.title"));
    // Only OK replaces the stored id and reports a change with true; Cancel leaves the context
    // untouched.
    if (dialogBuilder.show() == DialogWrapper.OK_EXIT_CODE) {
      context.setDataSourceId(((DbDataSourceElement)combobox.getSelectedItem()).getUniqueId());
      return true;
    }
    return false;
  }

  /**
   * Builds a context bound to a concrete source, with SQL text kept as the initial text.
   */
  public ConsoleContext createConsoleContext(LocalDataSource dataSource, String sql) {
    return new JdbcConsoleContext(dataSource, sql);
  }

  /**
   * Non-static so that getProvider can return the enclosing provider instance.
   */
  public class JdbcConsoleContext implements ConsoleContext {

    /**
     * The only state written by getState; the bound data source and initial text are not
     * persisted.
     */
    private String myDataSourceId;
    private final String myInitialText;
    private final LocalDataSource myDataSource;

    private JdbcConsoleContext(String dataSourceId, String initialText) {
      myDataSourceId = dataSourceId;
      myInitialText = initialText;
      // Without a bound source, createRunContext must resolve the id through DbPsiFacade.
      myDataSource = null;
    }

    public JdbcConsoleContext(LocalDataSource ds, String initialText) {
      // ds is dereferenced immediately, so it must not be null.
      myDataSourceId = ds.getUniqueId();
      myDataSource = ds;
      myInitialText = initialText;
    }

    public void setDataSourceId(String dataSourceId) {
      myDataSourceId = dataSourceId;
    }

    public String getDataSourceId() {
      return myDataSourceId;
    }

    @Override
    public Element getState(Project project) {
      final Element source = new Element("dataSource");
      // A null id is saved as an empty attribute, so after loadState the id is an empty string,
      // not null.
      source.setAttribute("uuid", StringUtil.notNullize(myDataSourceId));
      return source;
    }

    @Override
    public void loadState(Project project, Element state) {
      Element source = state.getChild("dataSource");
      // A missing dataSource element leaves the context with a null id.
      myDataSourceId = source == null ? null : source.getAttributeValue("uuid");
    }

    @NotNull
    @Override
    public ConsoleContextProvider getProvider() {
      return JdbcConsoleContextProvider.this;
    }

    @Override
    public RunContext createRunContext(ConsoleRunConfiguration config) throws ExecutionException {
      final LocalDataSource ds;

      // A directly bound source wins over any lookup by id.
      if (myDataSource != null) {
        ds = myDataSource;
      }
      else {
        final DbDataSourceElement dataSource = DbPsiFacade.getInstance(config.getProject()).findDataSource(myDataSourceId);
        final Object delegate = dataSource == null ? null : dataSource.getDelegate();
        // A missing source or a non-local delegate leaves ds null, which ends in the
        // ExecutionException below.
        ds = delegate instanceof LocalDataSource ? (LocalDataSource)delegate : null;
      }
      if (ds == null) {
        throw new ExecutionException(DatabaseMessages.message("jdbc.console.datasource.not.found"));
      }
      return new JdbcRunContext(ds, config);
    }

    @Override
    public ConsoleContext clone() {
      // The copy keeps the id and initial text but drops the bound source, so it resolves by id
      // when run.
      return new JdbcConsoleContext(myDataSourceId, myInitialText);
    }
  }

  /**
   * As a Runnable, run opens the console file for the chosen source and configuration.
   */
  public static class JdbcRunContext implements RunContext, Runnable {
    private final LocalDataSource myDataSource;
    private final ConsoleRunConfiguration myRunConfiguration;

    private JdbcRunContext(LocalDataSource ds, ConsoleRunConfiguration config) {
      myDataSource = ds;
      myRunConfiguration = config;
    }

    public LocalDataSource getDataSource() {
      return myDataSource;
    }

    public ConsoleRunConfiguration getRunConfiguration() {
      return myRunConfiguration;
    }

    @Override
    public Module getModule() {
      return null;
    }

    @Override
    public String getMainClassName() {
      return MAIN_CLASS;
    }

    @Override
    public String[] getClassPath() {
      final ArrayList<String> result = new ArrayList<String>();
      // Helper jars with Groovy come first, then each classes root of the data source's classpath
      // as a presentable path.
      addUtilJars(result, true);
      for (SimpleClasspathElement element : myDataSource.getClasspathElements()) {
        for (String url : element.getClassesRootUrls()) {
          result.add(PathUtil.toPresentableUrl(url));
        }
      }
      return ArrayUtil.toStringArray(result);
    }

    @Override
    public String getJarPath() {
      // Locates the jar or directory that holds MAIN_CLASS, searched from JdbcEngine's class
      // loader.
      return getConsoleJarPath(JdbcEngine.class, MAIN_CLASS);
    }

    @Override
    public void tuneParams(SimpleJavaParameters params) throws ExecutionException {
      final String driverClass = myDataSource.getDriverClass();
      // A null or empty driver class stops the launch before any process is configured.
      if (StringUtil.isEmpty(driverClass)) {
        throw new ExecutionException("No driver class for: " + myDataSource.getName());
      }
      // The remote process receives the driver class name as a program argument.
      params.getProgramParametersList().add(driverClass);
    }

    @Override
    public void run() {
      DatabaseEditorHelper.openConsoleFile(myRunConfiguration.getProject(), myDataSource, myRunConfiguration);
    }
  }

  public static List<DbDataSourceElement> getPossibleDataSources(Project project) {
    // The facade's sources are copied so that removing non-local ones does not touch the facade's
    // own collection.
    final List<DbDataSourceElement> sources = ContainerUtil.newArrayList(DbPsiFacade.getInstance(project).getDataSources());
    for (Iterator<DbDataSourceElement> iterator = sources.iterator(); iterator.hasNext(); ) {
      final Object ds = iterator.next().getDelegate();
      if (!(ds instanceof LocalDataSource)) {
        iterator.remove();
      }
    }
    return sources;
  }

  public static void addUtilJars(@NotNull Collection<String> result, boolean addGroovy) {
    // Adds the jars holding StringUtilRt and ExceptionUtil; paths that cannot be found are skipped
    // rather than added as null.
    ContainerUtil.addIfNotNull(PathUtil.getJarPathForClass(StringUtilRt.class), result);
    ContainerUtil.addIfNotNull(PathUtil.getJarPathForClass(ExceptionUtil.class), result);
    if (!addGroovy) {
      return;
    }
    // The Groovy root is found by looking up GroovyShell.class and is added only when that lookup
    // succeeds.
    String path = PathManager.getResourceRoot(JdbcConsoleContextProvider.class, "/groovy/lang/GroovyShell.class");
    if (path != null) {
      result.add(new File(path).getAbsolutePath());
    }
  }

  public static String getConsoleJarPath(@NotNull Class<?> engine, @NotNull String main) {
    // For main "a.b.C" the resource looked up is "/a/b/C.class". Its root is turned into an
    // absolute path, and assertNotNull fails when the class cannot be found.
    final String path = PathManager.getResourceRoot(engine, "/" + main.replace('.', '/') + ".class");
    return new File(ObjectUtils.assertNotNull(path)).getAbsoluteFile().getAbsolutePath();
  }
}
