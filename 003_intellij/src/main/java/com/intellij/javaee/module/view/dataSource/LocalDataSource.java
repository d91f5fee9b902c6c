/*
 * Models one JDBC data source as a mutable settings object: driver class and resolved driver, URL,
 * user name, encoded password, schema and table patterns, driver properties, classpath, SSL and
 * SSH tunnel options. A driver object is looked up by class name and URL when it is missing, and
 * it supplies default properties, icons, the dialect and the classpath. getConnection merges these
 * settings into JDBC properties, connects, and on login failures may prompt for a password and
 * retry while following progress cancellation. The settings are written to and read from XStream
 * streams one tag per setting, with paths turned into macros. copy clones by serializing and
 * reading back, and equalConfiguration compares the settings one by one.
 */
package com.intellij.javaee.module.view.dataSource;

import com.intellij.javaee.dataSource.AbstractDataSource;
import com.intellij.javaee.dataSource.DataSource;
import com.intellij.javaee.dataSource.DatabaseDriver;
import com.intellij.javaee.dataSource.DatabaseDriverManager;
import com.intellij.javaee.dataSource.SQLUtil;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.components.ComponentManager;
import com.intellij.openapi.components.PathMacroManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.progress.ProcessCanceledException;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.progress.util.ProgressIndicatorBase;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.Messages;
import com.intellij.openapi.ui.popup.JBPopupFactory;
import com.intellij.openapi.util.Comparing;
import com.intellij.openapi.util.Iconable;
import com.intellij.openapi.util.PasswordUtil;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.wm.ex.ProgressIndicatorEx;
import com.intellij.persistence.database.DataSourceTemplate;
import com.intellij.persistence.database.DatabaseConnectionInfo;
import com.intellij.persistence.database.DatabaseElementInfo;
import com.intellij.persistence.database.DatabaseProcedureInfo;
import com.intellij.persistence.database.console.JdbcDriverManager;
import com.intellij.persistence.run.ConsoleRunConfiguration;
import com.intellij.psi.impl.ElementBase;
import com.intellij.util.TimedReference;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.ui.UIUtil;
import com.intellij.util.ui.classpath.SimpleClasspathElement;
import com.intellij.util.ui.classpath.SimpleClasspathElementFactory;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;
import com.thoughtworks.xstream.io.copy.HierarchicalStreamCopier;
import com.thoughtworks.xstream.io.xml.CompactWriter;
import com.thoughtworks.xstream.io.xml.JDomReader;
import com.thoughtworks.xstream.io.xml.JDomWriter;
import com.thoughtworks.xstream.io.xml.XppReader;

import icons.DatabaseIcons;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Pattern;

import javax.swing.Icon;

import org.jdom.DefaultJDOMFactory;
import org.jdom.Element;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class LocalDataSource extends AbstractDataSource implements DatabaseConnectionInfo, Iconable {
  private static final Logger LOG = Logger.getInstance("com.intellij.javaee.module.view.dataSource.LocalDataSource");
  @NonNls private static final String LIBRARIES_ELEMENT_NAME = "libraries";
  @NonNls private static final String LIBRARY_ELEMENT_NAME = "library";
  @NonNls private static final String USER_KEY = "user";
  @NonNls private static final String PASSWORD_KEY = "password";
  /**
   * Value returned by getSourceName.
   */
  @NonNls public static final String MY_ELEMENT_FLAG = "LOCAL";
  /**
   * Stays null until resolveDriver, autoCreateDriver, the driver constructor or a driver-ref tag
   * sets it; myDriverClass is the plain class name used to find it.
   */
  private DatabaseDriver myDriver;
  private String myDriverClass;
  private String myUrl;
  private String myUsername;
  /**
   * PasswordUtil-encoded form, which is also what gets serialized; null means no password and
   * getPassword then reports "".
   */
  private String myEncodedPassword;
  private String mySchemaPattern;
  private String myTablePattern;
  private String myDefaultSchemas;
  private String myDefaultDialect;
  private String myVmOptions;
  /**
   * The linked map keeps insertion order, so properties are serialized in the order they were
   * added; in getConnectionProperties these entries override the driver's defaults.
   */
  private final Map<String,String> myDriverProperties = ContainerUtil.newLinkedHashMap();
  /**
   * An empty list makes getClasspathElements fall back to the driver's classpath.
   */
  private final List<SimpleClasspathElement> myClasspathElements = ContainerUtil.newArrayList();
  private boolean myAutoSynchronize;
  /**
   * Defaults to true, so serialization writes the auto-commit tag only when it is false.
   */
  private boolean myAutoCommit = true;
  private DataSourceSshTunnelConfiguration mySshConfiguration;
  private boolean myUseSsl = false;
  private @NotNull String mySslCaCertFilePath = "";

  public LocalDataSource() {
  }

  /**
   * The driver must be non-null: the URL is generated from an empty parameter map, and the
   * driver's class name and default properties are copied in.
   */
  public LocalDataSource(DatabaseDriver driver, String username, String password) {
    myDriver = driver;
    myUrl = myDriver.generateUrl(Collections.<String, String>emptyMap());
    myUsername = username;
    myEncodedPassword = PasswordUtil.encodePassword(password);
    myDriverClass = myDriver.getDriverClass();
    myDriverProperties.putAll(myDriver.getDriverProperties());
  }

  /**
   * The driver object is left null here; init or resolveDriver later finds it from the class name.
   */
  public LocalDataSource(String name, String myDriver, String myUrl, String myUsername, String myPassword) {
    setName(name);
    setDriverClass(myDriver);
    setUrl(myUrl);
    setUsername(myUsername);
    setPassword(myPassword);
  }

  @Nullable
  public DatabaseDriver getDatabaseDriver() {
    return myDriver;
  }

  public void setDatabaseDriver(DatabaseDriver databaseDriver) {
    this.myDriver = databaseDriver;
  }

  public String getUrl() {
    return myUrl;
  }

  public String getUsername() {
    // A null name is reported as "", so callers and getConnectionProperties can test for emptiness
    // without null checks.
    return myUsername==null ? "" : myUsername;
  }

  public String getPassword() {
    if (myEncodedPassword == null) return "";
    return PasswordUtil.decodePassword(myEncodedPassword);
  }

  public void setAutoSynchronize(boolean autoSynchronize) {
    myAutoSynchronize = autoSynchronize;
  }

  public boolean isAutoSynchronize() {
    return myAutoSynchronize;
  }

  public boolean isAutoCommit() {
    return myAutoCommit;
  }

  public void setAutoCommit(boolean autoCommit) {
    myAutoCommit = autoCommit;
  }

  @Override
  public final Icon getIcon(@IconFlags int flags) {
    Icon base = getBaseIcon();
    // The result depends only on the base icon and the read-only state; the flags argument is not
    // consulted.
    return ElementBase.createLayeredIcon(this, base, isReadOnly() ? 2048 : 0);
  }

  public Icon getBaseIcon() {
    // Falls back to the generic database icon while no driver is resolved.
    return myDriver != null ? myDriver.getIcon(0) : DatabaseIcons.DB;
  }

  /**
   * Returns true if a driver was already set or one was found; an existing driver is never
   * replaced here.
   */
  public boolean resolveDriver() {
    if (myDriver == null) {
      myDriver = findValidDriver();
      return myDriver != null;
    }
    return true;
  }

  /**
   * Keeps the instantiable drivers whose class equals myDriverClass. None gives null and one gives
   * that driver. With several, the first whose matchesUrl accepts myUrl wins, else the first
   * match. Example: two drivers share the class and only the second accepts the URL, so the second
   * is returned.
   */
  private DatabaseDriver findValidDriver() {
    final List<? extends DatabaseDriver> drivers = DatabaseDriverManager.getInstance().getInstantiableDrivers();
    final List<DatabaseDriver> matchingList = new ArrayList<DatabaseDriver>();
    for (DatabaseDriver d : drivers) {
      if (Comparing.equal(myDriverClass, d.getDriverClass())) {
        matchingList.add(d);
      }
    }
    if (matchingList.isEmpty()) {
      return null;
    }
    else if (matchingList.size() == 1) {
      return matchingList.get(0);
    }
    for (DatabaseDriver d : matchingList) {
      if (d.matchesUrl(myUrl)) {
        return d;
      }
    }
    return matchingList.get(0);
  }

  /**
   * Returns false and changes nothing when no class name is set. Otherwise it creates a driver
   * with the class name passed for two arguments, sets it as myDriver and hands it to
   * updateDriver.
   */
  public boolean autoCreateDriver() {
    if (StringUtil.isEmpty(myDriverClass)) {
      return false;
    }
    final DatabaseDriverManager driverManager = DatabaseDriverManager.getInstance();
    myDriver = driverManager.createDriver(null, myDriverClass, myDriverClass, myUrl);
    driverManager.updateDriver(myDriver);
    return true;
  }

  /**
   * Lookup runs only when no driver is set yet and a class name is known; a failed lookup leaves
   * myDriver null.
   */
  public void init() {
    super.init();

    if (myDriver == null && myDriverClass != null) {
      resolveDriver();
    }
  }

  /**
   * Holds the last password entered in the dialog, shared by all getConnection calls on this
   * instance; it is also the lock that keeps prompts from running concurrently.
   */
  private final TimedReference<String> myCurrentTimedPassword = new TimedReference<String>(null);

  /**
   * Returns a physical connection.
   */
  public Connection getConnection(final Project project) throws Exception {
    // Uses the project's JdbcDriverManager and its default run configuration for this data source.
    JdbcDriverManager sqlMan = JdbcDriverManager.getDriverManager(project);
    return getConnection(sqlMan, sqlMan.getDefaultRunConfiguration(this));
  }

  public Connection getConnection(@NotNull final JdbcDriverManager driverManager, @NotNull final ConsoleRunConfiguration runConfiguration) throws Exception {
    final Driver driver = driverManager.getDriver(this, runConfiguration);
    // Starts as TRUE and the finally block sets it to false after the first attempt, so a cancel
    // releases the driver only while that first connect is still running.
    AtomicReference<Boolean> stopProcessRef = new AtomicReference<Boolean>(Boolean.TRUE);
    final ProgressIndicator indicator = ProgressManager.getInstance().getProgressIndicator();
    if (indicator instanceof ProgressIndicatorEx) {
      ((ProgressIndicatorEx)indicator).addStateDelegate(new ProgressIndicatorBase() {
        public void cancel() {
          if (stopProcessRef.get()) {
            driverManager.releaseDriver(LocalDataSource.this, runConfiguration);
          }
        }
      });
    }
    final String connectionUrl = getEffectiveUrl();
    Properties connectionProperties = getConnectionProperties();
    // Computed once from the stored settings; it decides whether generic login errors may trigger
    // a prompt, even after a prompted password has been tried.
    boolean emptyPassword = StringUtil.isEmptyOrSpaces(connectionProperties.getProperty(PASSWORD_KEY));
    final Ref<String> passwordRef = Ref.create();
    int attempts = 0;
    // Leaves only by returning a connection, which is null if driver.connect returns null, or by
    // throwing.
    while (true) {
      Connection conn = null;
      try {
        conn = driver.connect(connectionUrl, connectionProperties);
        if (conn != null && isReadOnly()) {
          conn.setReadOnly(true);
        }
        return conn;
      }
      catch (SQLException e) {
        String message = StringUtil.notNullize(e.getMessage());
        String user = StringUtil.notNullize(connectionProperties.getProperty(USER_KEY), USER_KEY);

        // A message with this marker forces a prompt even when a password was configured.
        boolean forceAsk = message.contains("ORA-28001:");
        // Prompts only in a UI session, when forced, or when the initial password was empty and
        // the message contains a whole word access, denied, password, user or the user name,
        // ignoring case. Example: empty password and the message "Access denied for user 'bob'"
        // matches "Access". The user name is quoted so regex characters in it stay literal.
        boolean askPassword = !ApplicationManager.getApplication().isHeadlessEnvironment() &&
                              (forceAsk ||
                               emptyPassword &&
                               Pattern.compile("(?i)\\b(access|denied|password|user|" + Pattern.quote(user) + ")\\b").matcher(message).find());

        // The post-increment compares the old count, so values 0 through 20 pass: at most 21
        // retries, and the next failure rethrows.
        if (askPassword && attempts++ <= 20) {
          synchronized (myCurrentTimedPassword) {
            // Only the first retry reuses the cached password without a dialog; if that fails as
            // well, attempts is 2 and a dialog is shown.
            String oldPassword = attempts == 1? myCurrentTimedPassword.get() : null;
            if (oldPassword != null) {
              passwordRef.set(oldPassword);
            }
            else {
              UIUtil.invokeAndWaitIfNeeded(new Runnable() {
                @Override
                public void run() {
                  // When another popup is active no dialog appears, and passwordRef keeps whatever
                  // value it already had.
                  if (!JBPopupFactory.getInstance().isPopupActive()) {
                    // "Empty" is shown when no password has yet been supplied in this call.
                    String prompt = (passwordRef.isNull()? "Empty" : "The") + " password is rejected,\nplease provide another one (it will not be stored):";
                    passwordRef.set(Messages.showPasswordDialog(runConfiguration.getProject(),
                                                                prompt,
                                                                "Connecting to '" + getName() + "'...",
                                                                Messages.getWarningIcon()));
                  }
                }
              });
              // A cancelled dialog leaves the ref null and ends with the original SQLException; an
              // entered password is cached for later calls.
              if (!passwordRef.isNull()) {
                myCurrentTimedPassword.set(passwordRef.get());
              }
              else {
                LOG.warn("Failed to connect to: "+connectionUrl);
                throw e;
              }
            }
          }

          // The next loop pass connects with this password in place of the stored one.
          connectionProperties.setProperty(PASSWORD_KEY, passwordRef.get());
        }
        else {
          LOG.warn("Failed to connect to: "+connectionUrl);
          throw e;
        }
      }
      finally {
        // Runs after every attempt, including a successful return. If cancellation is pending,
        // checkCanceled throws and the just-opened connection, possibly null, is closed so the
        // caller never gets it.
        stopProcessRef.set(false);
        try {
          ProgressManager.checkCanceled();
        }
        catch (ProcessCanceledException pce) {
          SQLUtil.closeConnectionSafe(conn);
          throw pce;
        }
      }
    }
  }

  /**
   * With an enabled SSH tunnel, the URL is parsed into driver parameters, host becomes localhost
   * and port the tunnel's local port, and the URL is rebuilt. Example: host dbhost with port 5432
   * becomes localhost and the local port. This path needs myDriver to be non-null.
   */
  public String getEffectiveUrl() {
    if (mySshConfiguration != null && mySshConfiguration.isEnabled()) {
      Map<String, String> dbProps = ContainerUtil.newLinkedHashMap(myDriver.parseUrlProperties(myUrl));
      dbProps.put("host", "localhost");
      dbProps.put("port", mySshConfiguration.getLocalPort());
      return myDriver.generateUrl(dbProps);
    }
    return myUrl;
  }

  /**
   * Returns a driver.
   */
  public Driver getDriver(Project project) throws Exception {
    JdbcDriverManager sqlMan = JdbcDriverManager.getDriverManager(project);
    return sqlMan.getDriver(this, sqlMan.getDefaultRunConfiguration(this));
  }

  /**
   * Releases the driver if this data source has no unique id.
   */
  public void releaseDriver(final Project project) {
    // Passes a null run configuration; a data source with a unique id keeps its driver.
    if (getUniqueId() == null) {
      JdbcDriverManager.getDriverManager(project).releaseDriver(this, null);
    }
  }

  /**
   * Returns the properties of this datasource with username and password
   * included
   */
  public Properties getConnectionProperties() {
    // Precedence goes from driver defaults to own driver properties to the user name and password.
    // Empty user or password values are not set, so a user entry from the properties survives.
    // Example: driver property user=sa and user name "" give user=sa.
    Properties connectionProperties = new Properties();
    if (myDriver != null) {
      connectionProperties.putAll(myDriver.getDriverProperties());
    }
    connectionProperties.putAll(myDriverProperties);
    if (StringUtil.isNotEmpty(getUsername())) {
      connectionProperties.setProperty(USER_KEY, getUsername());
    }
    if (StringUtil.isNotEmpty(getPassword())) {
      connectionProperties.setProperty(PASSWORD_KEY, getPassword());
    }
    return connectionProperties;
  }

  /**
   * The driver is released even if the base release throws.
   */
  public void releaseConnection(Project project, @Nullable Connection connection) {
    try {
      super.releaseConnection(project, connection);
    }
    finally {
      releaseDriver(project);
    }
  }

  /**
   * Filters only when the driver class starts with "oracle.". In schemas sys or system (any case),
   * names or packages containing $ are dropped. Elsewhere, names or packages starting with one of
   * the listed prefixes, ignoring case, are dropped. Example: BIN$X1 in schema HR is excluded,
   * ORDERS is kept.
   */
  protected boolean shouldIncludeElement(final DatabaseElementInfo element) {
    if (getDriverClass().startsWith("oracle.")) {
      final String schema = element.getSchema();
      final String name = element.getName();
      final String pkg = element instanceof DatabaseProcedureInfo? ((DatabaseProcedureInfo)element).getPackage() : null;
      if (Comparing.equal(schema, "sys", false) || Comparing.equal(schema, "system", false)) {
        if (pkg != null && pkg.contains("$")) {
          return false;
        }
        return !name.contains("$");
      }

      for (String prefix : Arrays.asList("BIN$", "CREATE$", "JAVA$", "DR$", "XDB$", "DRV$", "RUPD$", "MLOG$")) {
        if (StringUtil.startsWithIgnoreCase(name, prefix)) {
          return false;
        }
        if (pkg != null && StringUtil.startsWithIgnoreCase(pkg, prefix)) {
          return false;
        }
      }
    }
    return true;
  }

  public String getSourceName() {
    return MY_ELEMENT_FLAG;
  }

  public String getDriverClass() {
    return myDriverClass;
  }

  public void setDriverClass(final String driver) {
    myDriverClass = driver;
  }

  public void setUrl(final String url) {
    myUrl = url;
  }

  public void setUsername(final String username) {
    myUsername = username;
  }

  /**
   * Null clears the password; anything else, including "", is stored encoded.
   */
  public void setPassword(final String password) {
    if (password == null) {
      myEncodedPassword = null;
    }
    else {
      myEncodedPassword = PasswordUtil.encodePassword(password);
    }
  }

  /**
   * Writes nothing when the mode excludes configuration. Most tags are written only for
   * non-default or non-empty values, so reading them back restores defaults. Macros come from the
   * project, or from the application when the project is null. The URL and library paths are
   * collapsed here and expanded again by deserializeHeaderInner.
   */
  public void serializeHeaderInner(@Nullable final Project project, final HierarchicalStreamWriter serializer, final DataSource.SaveMode mode) {
    if (!mode.includeConfig()) {
      return;
    }
    final PathMacroManager pathMacroManager = PathMacroManager.getInstance(project == null? (ComponentManager)ApplicationManager.getApplication() : (ComponentManager)project);
    // Written only when the driver id differs from the class name; otherwise lookup by class name
    // through resolveDriver is enough.
    if (myDriver != null && !myDriver.getId().equals(myDriverClass)) {
      writeTag(serializer, "driver-ref", myDriver.getId());
    }
    if (myAutoSynchronize) {
      writeTag(serializer, "synchronize", String.valueOf(true));
    }
    if (!myAutoCommit) {
      writeTag(serializer, "auto-commit", String.valueOf(false));
    }
    if (StringUtil.isNotEmpty(myDriverClass)) {
      writeTag(serializer, "jdbc-driver", myDriverClass);
    }
    if (StringUtil.isNotEmpty(myUrl)) {
      writeTag(serializer, "jdbc-url", pathMacroManager.collapsePathsRecursively(myUrl));
    }
    if (StringUtil.isNotEmpty(myUsername)) {
      writeTag(serializer, "user-name", myUsername);
    }
    // The stored encoded form is written as is.
    if (StringUtil.isNotEmpty(myEncodedPassword)) {
      writeTag(serializer, "user-password", myEncodedPassword);
    }
    if (StringUtil.isNotEmpty(mySchemaPattern)) {
      writeTag(serializer, "schema-pattern", mySchemaPattern);
    }
    if (StringUtil.isNotEmpty(myDefaultSchemas)) {
      writeTag(serializer, "default-schemas", myDefaultSchemas);
    }
    if (StringUtil.isNotEmpty(myTablePattern)) {
      writeTag(serializer, "table-pattern", myTablePattern);
    }
    if (StringUtil.isNotEmpty(myDefaultDialect)) {
      writeTag(serializer, "default-dialect", myDefaultDialect);
    }
    if (StringUtil.isNotEmpty(myVmOptions)) {
      writeTag(serializer, "vm-options", myVmOptions);
    }
    if (StringUtil.isNotEmpty(mySslCaCertFilePath)) {
      writeTag(serializer, "ssl-ca-cert", mySslCaCertFilePath);
    }
    if (myUseSsl) {
      writeTag(serializer, "use-ssl", String.valueOf(true));
    }

    if (!myDriverProperties.isEmpty()) {
      serializer.startNode("driver-properties");
      for (String name : myDriverProperties.keySet()) {
        serializer.startNode("property");
        serializer.addAttribute("name", name);
        serializer.addAttribute("value", myDriverProperties.get(name));
        serializer.endNode();
      }
      serializer.endNode();
    }

    // The libraries node is written even when the list is empty.
    serializer.startNode(LIBRARIES_ELEMENT_NAME);
    for (SimpleClasspathElement classpathElement : myClasspathElements) {
      Element element = new Element(LIBRARY_ELEMENT_NAME);
      try {
        // On an IOException the element keeps whatever serialize had added, and it is still
        // written.
        classpathElement.serialize(element);
      }
      catch (IOException e) {
        //do nothing
      }
      pathMacroManager.collapsePaths(element);
      // Streams the JDOM library element into the XStream writer as a child of libraries.
      new HierarchicalStreamCopier().copy(new JDomReader(element), serializer);
    }
    serializer.endNode();

    // SSH settings are written only when present and not empty.
    if (mySshConfiguration != null && !mySshConfiguration.isEmpty()) {
      mySshConfiguration.serialize(serializer);
    }
  }

  /**
   * Clearing first makes a config load replace the classpath instead of appending to it.
   */
  public void deserialize(@Nullable Project project, final HierarchicalStreamReader xmlReader, final DataSource.SaveMode mode) {
    if (mode.includeConfig()) {
      myClasspathElements.clear();
    }
    super.deserialize(project, xmlReader, mode);
  }

  /**
   * Handles the one child node the reader is on and returns true when it was consumed; unknown
   * names go to the superclass. A disposed project aborts loading with ProcessCanceledException.
   */
  protected boolean deserializeHeaderInner(@Nullable final Project project, final HierarchicalStreamReader xmlReader, final DataSource.SaveMode mode) {
    if (!mode.includeConfig()) {
      return false;
    }
    if (project != null && project.isDisposed()) {
      throw new ProcessCanceledException();
    }
    final PathMacroManager pathMacroManager = PathMacroManager.getInstance(project == null? (ComponentManager)ApplicationManager.getApplication() : (ComponentManager)project);
    String nodeName = xmlReader.getNodeName();
    if (LIBRARIES_ELEMENT_NAME.equals(nodeName)) {
      myClasspathElements.clear();
      while (xmlReader.hasMoreChildren()) {
        xmlReader.moveDown();
        if (LIBRARY_ELEMENT_NAME.equals(xmlReader.getNodeName())) {
          final JDomWriter writer = new JDomWriter(new DefaultJDOMFactory());
          new HierarchicalStreamCopier().copy(xmlReader, writer);
          // The copied subtree's first top-level node is the library element; its paths are
          // expanded before classpath elements are created.
          final Element element = (Element)ContainerUtil.getFirstItem(writer.getTopLevelNodes());
          pathMacroManager.expandPaths(element);
          myClasspathElements.addAll(SimpleClasspathElementFactory.createElements(project, element));
        }
        xmlReader.moveUp();
      }
    }
    else if ("driver-ref".equals(nodeName)) {
      // The stored id is looked up in the driver manager's registry.
      myDriver = DatabaseDriverManager.getInstance().getDriver(xmlReader.getValue());
    }
    else if ("synchronize".equals(nodeName)) {
      // Boolean.valueOf gives true only for "true" in any case; anything else gives false.
      myAutoSynchronize = Boolean.valueOf(xmlReader.getValue());
    }
    else if ("auto-commit".equals(nodeName)) {
      myAutoCommit = Boolean.valueOf(xmlReader.getValue());
    }
    else if ("jdbc-driver".equals(nodeName)) {
      myDriverClass = xmlReader.getValue();
    }
    else if ("jdbc-url".equals(nodeName)) {
      myUrl = pathMacroManager.expandPath(xmlReader.getValue());
    }
    else if ("user-name".equals(nodeName)) {
      myUsername = xmlReader.getValue();
    }
    else if ("user-password".equals(nodeName)) {
      myEncodedPassword = xmlReader.getValue();
    }
    else if ("schema-pattern".equals(nodeName)) {
      mySchemaPattern = xmlReader.getValue();
    }
    else if ("default-schemas".equals(nodeName)) {
      myDefaultSchemas = xmlReader.getValue();
    }
    else if ("table-pattern".equals(nodeName)) {
      myTablePattern = xmlReader.getValue();
    }
    else if ("default-dialect".equals(nodeName)) {
      myDefaultDialect = xmlReader.getValue();
    }
    else if ("vm-options".equals(nodeName)) {
      myVmOptions = xmlReader.getValue();
    }
    else if ("use-ssl".equals(nodeName)) {
      myUseSsl = Boolean.valueOf(xmlReader.getValue());
    }
    else if ("ssl-ca-cert".equals(nodeName)) {
      mySslCaCertFilePath = xmlReader.getValue();
    }
    else if ("driver-properties".equals(nodeName)) {
      while (xmlReader.hasMoreChildren()) {
        xmlReader.moveDown();
        if ("property".equals(xmlReader.getNodeName())) {
          // Entries are merged into the existing map, which is not cleared, so earlier keys stay
          // unless overwritten.
          myDriverProperties.put(xmlReader.getAttribute("name"), xmlReader.getAttribute("value"));
        }
        xmlReader.moveUp();
      }
    }
    else if ("ssh-properties".equals(nodeName)) {
      // The tunnel configuration reads its own subtree and is linked to this data source.
      mySshConfiguration = DataSourceSshTunnelConfiguration.deserialize(xmlReader, this);
    }
    else {
      return super.deserializeHeaderInner(project, xmlReader, mode);
    }
    return true;
  }

  @NotNull
  public List<SimpleClasspathElement> getClasspathElements() {
    // When no own classpath exists, the driver's classpath is used, but only once the driver is
    // downloaded. With no driver the result is an unmodifiable view of the empty own list.
    if (myClasspathElements.isEmpty() && myDriver != null) {
      if (myDriver.isDownloaded()) {
        return myDriver.getClasspathElements();
      }
      else {
        return Collections.emptyList();
      }
    }
    else {
      return Collections.unmodifiableList(myClasspathElements);
    }
  }

  public void setClasspathElements(final List<SimpleClasspathElement> classpathElements) {
    myClasspathElements.clear();
    myClasspathElements.addAll(classpathElements);
  }

  @NotNull
  public List<SimpleClasspathElement> getOwnClasspath() {
    return myClasspathElements;
  }

  public String getSchemaPattern() {
    return mySchemaPattern;
  }

  public void setSchemaPattern(String name) {
    mySchemaPattern = name;
  }

  public String getDefaultSchemas() {
    return myDefaultSchemas;
  }

  public void setDefaultSchemas(String myDefaultSchemas) {
    this.myDefaultSchemas = myDefaultSchemas;
  }

  public String getDefaultDialect() {
    // An explicit dialect wins; the driver's dialect is the fallback.
    if (myDefaultDialect != null) return myDefaultDialect;
    if (myDriver != null) return myDriver.getDialect();
    return null;
  }

  public void setDefaultDialect(String defaultDialect) {
    myDefaultDialect = defaultDialect;
  }

  public String getVmOptions() {
    return myVmOptions;
  }

  public void setVmOptions(String vmOptions) {
    myVmOptions = vmOptions;
  }

  @NotNull
  public Map<String, String> getDriverProperties() {
    return myDriverProperties;
  }

  public String getTablePattern() {
    return myTablePattern;
  }

  public void setTablePattern(String tablePattern) {
    myTablePattern = tablePattern;
  }

  public DataSourceSshTunnelConfiguration getSshConfiguration() {
    return mySshConfiguration;
  }

  public void setSshConfiguration(DataSourceSshTunnelConfiguration configuration) {
    mySshConfiguration = configuration;
  }

  @NotNull
  public String getSslCaCertFilePath() {
    return mySslCaCertFilePath;
  }

  public void setSslCaCertFilePath(@NotNull String sslCaCertFilePath) {
    mySslCaCertFilePath = sslCaCertFilePath;
  }

  public boolean isUseSsl() {
    return myUseSsl;
  }

  public void setUseSsl(boolean useSsl) {
    this.myUseSsl = useSsl;
  }

  /**
   * True only for a driver with id "mysql" or the MySQL driver class.
   */
  public boolean isSslAvailable() {
    DatabaseDriver driver = getDatabaseDriver();
    return driver == null
           ? false
           : "mysql".equals(driver.getId()) || "com.mysql.jdbc.Driver".equals(driver.getDriverClass());
  }

  @NotNull
  public LocalDataSource copy(final Project project, boolean useStorageFormat) {
    final String uuidPrefix = "uuid=\"";
    DataSource.SaveMode mode = useStorageFormat ? DataSource.SaveMode.ALL : DataSource.SaveMode.CONFIG;
    final LocalDataSource clone = new LocalDataSource();
    try {
      final StringWriter writer = new StringWriter();
      final CompactWriter serializer = new CompactWriter(writer);
      serialize(project, serializer, mode);
      serializer.close();
      StringBuffer buffer = writer.getBuffer();
      int idx = buffer.indexOf(uuidPrefix);
      if (idx > -1) {
        buffer.replace(idx, buffer.indexOf("\"",idx + uuidPrefix.length()) + 1, "");
      }
      clone.deserialize(project, new XppReader(new StringReader(buffer.toString())), mode);
      clone.setGlobal(isGlobal());
      clone.setDatabaseDriver(this.getDatabaseDriver());
    }
    catch (RuntimeException ex) { throw ex; }
    catch (Exception e) {
      throw new RuntimeException(e);
    }

    return clone;
  }

  public DataSourceTemplate getTemplate() {
    return myDriver;
  }

  /**
   * Tunnelling needs both host and port parameters, the two that getEffectiveUrl rewrites.
   */
  public boolean supportsTunnelling() {
    if (myDriver != null) {
      final Collection<String> parameters = myDriver.getSupportedParameters();
      return parameters.contains("host") && parameters.contains("port");
    }
    return false;
  }

  /**
   * Compares the password decoded, VM options and CA path with "" treated as null, the dialect
   * through its driver fallback, and the classpath as the effective list. SSH counts as equal when
   * absent or empty on both sides; otherwise the tunnel configurations are compared.
   */
  public boolean equalConfiguration(@NotNull final LocalDataSource o) {
    if (!StringUtil.equals(getUrl(), o.getUrl())) {
      return false;
    }
    if (!StringUtil.equals(getUsername(), o.getUsername())) {
      return false;
    }
    if (!StringUtil.equals(getPassword(), o.getPassword())) {
      return false;
    }
    if (isAutoSynchronize() != o.isAutoSynchronize()) {
      return false;
    }
    if (isReadOnly() != o.isReadOnly()) {
      return false;
    }
    if (isAutoCommit() != o.isAutoCommit()) {
      return false;
    }
    if (isGlobal() != o.isGlobal()) {
      return false;
    }
    if (!getClasspathElements().equals(o.getClasspathElements())) {
      return false;
    }
    if (!getDriverProperties().equals(o.getDriverProperties())) {
      return false;
    }
    if (!StringUtil.equals(getSchemaPattern(), o.getSchemaPattern())) {
      return false;
    }
    if (!StringUtil.equals(getDefaultSchemas(), o.getDefaultSchemas())) {
      return false;
    }
    if (!StringUtil.equals(getTablePattern(), o.getTablePattern())) {
      return false;
    }
    if (!StringUtil.equals(StringUtil.nullize(myVmOptions), StringUtil.nullize(o.myVmOptions))) {
      return false;
    }
    if (!StringUtil.equals(StringUtil.nullize(mySslCaCertFilePath), StringUtil.nullize(o.mySslCaCertFilePath))) {
      return false;
    }
    if (isUseSsl() != o.isUseSsl()) {
      return false;
    }
    if (!StringUtil.equals(getDefaultDialect(), o.getDefaultDialect())) {
      return false;
    }
    boolean hasSsh1 = mySshConfiguration != null && !mySshConfiguration.isEmpty();
    boolean hasSsh2 = o.mySshConfiguration != null && !o.mySshConfiguration.isEmpty();
    if (hasSsh1 != hasSsh2) {
      return false;
    }
    if (hasSsh1 && !mySshConfiguration.equalConfiguration(o.mySshConfiguration)) {
      return false;
    }
    return true;
  }
}
