/*
 * Describes one locally configured JDBC data source: driver class, URL, user name, an encoded
 * password, schema and table patterns, default schemas, dialect, extra driver properties, driver
 * library classpath and an optional SSH tunnel. Connections are opened through the project's
 * JdbcDriverManager, with a retry loop that can prompt for a password. Settings are written to and
 * read from XStream hierarchical streams node by node, with paths collapsed into macros on write
 * and expanded on read. Deep copies go through that same serialization, and equality and hashing
 * depend only on the unique id.
 */
package com.intellij.javaee.module.view.dataSource;

import com.intellij.javaee.dataSource.AbstractDataSource;
import com.intellij.javaee.dataSource.SQLUtil;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.components.ComponentManager;
import com.intellij.openapi.components.PathMacroManager;
import com.intellij.openapi.progress.ProcessCanceledException;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.progress.util.ProgressIndicatorBase;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.Messages;
import com.intellij.openapi.ui.popup.JBPopupFactory;
import com.intellij.openapi.util.Comparing;
import com.intellij.openapi.util.PasswordUtil;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.wm.ex.ProgressIndicatorEx;
import com.intellij.persistence.database.DatabaseConnectionInfo;
import com.intellij.persistence.database.DatabaseElementInfo;
import com.intellij.persistence.database.console.JdbcDriverManager;
import com.intellij.persistence.run.ConsoleRunConfiguration;
import com.intellij.util.TimedReference;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.ui.UIUtil;
import com.intellij.util.ui.classpath.SimpleClasspathElement;
import com.intellij.util.ui.classpath.SimpleClasspathElementFactory;
import com.intellij.util.xmlb.annotations.Transient;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;
import com.thoughtworks.xstream.io.copy.HierarchicalStreamCopier;
import com.thoughtworks.xstream.io.xml.CompactWriter;
import com.thoughtworks.xstream.io.xml.JDomReader;
import com.thoughtworks.xstream.io.xml.JDomWriter;
import com.thoughtworks.xstream.io.xml.XppReader;

import gnu.trove.THashMap;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Pattern;

import org.jdom.DefaultJDOMFactory;
import org.jdom.Element;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class LocalDataSource extends AbstractDataSource implements DatabaseConnectionInfo {
	@NonNls
	private static final String LIBRARIES_ELEMENT_NAME = "libraries";
	@NonNls
	private static final String LIBRARY_ELEMENT_NAME = "library";
	@NonNls
	private static final String USER_KEY = "user";
	@NonNls
	private static final String PASSWORD_KEY = "password";

	@NonNls
	public static final String MY_ELEMENT_FLAG = "LOCAL";

	private String myDriverClass;
	private String myUrl;
	private String myUsername;
	/**
	 * The password is only ever held in PasswordUtil-encoded form. It is written to XML as is and
	 * decoded again on every getPassword call.
	 */
	private String myEncodedPassword;
	/**
	 * Backs getSchemaName and setSchemaName.
	 */
	private String mySchemaPattern;

	private String myTablePattern;
	private String myDefaultSchemas;
	private String myDefaultDialect;

	/**
	 * Copied into every connection's Properties before user and password, so those two override
	 * entries of the same name.
	 */
	private final Map<String, String> myDriverProperties = new THashMap<String, String>();
	/**
	 * A final list that is changed in place; getClasspathElements hands out this live list.
	 */
	private final List<SimpleClasspathElement> myClasspathElements = new ArrayList<SimpleClasspathElement>();

	private boolean myAutoSynchronize;
	/**
	 * Defaults to true, so serializeInner writes auto-commit only when it is false, just as
	 * synchronize is written only when true.
	 */
	private boolean myAutoCommit = true;
	private DataSourceSshTunnelConfiguration mySshConfiguration;

	/**
	 * Goes through the setters so the password is encoded at once.
	 */
	public LocalDataSource (String name, String driver, String url, String username, String password) {
		setName(name);
		setDriverClass(driver);
		setUrl(url);
		setUsername(username);
		setPassword(password);
	}

	@Override
	public String getUrl () {
		return myUrl;
	}

	public String getUsername () {
		// A null user name is reported as "", which getConnectionProperties then treats as absent.
		return myUsername == null ? "" : myUsername;
	}

	public String getPassword () {
		if (myEncodedPassword == null) {
			return "";
		}
		return PasswordUtil.decodePassword(myEncodedPassword);
	}

	public void setAutoSynchronize (boolean autoSynchronize) {
		myAutoSynchronize = autoSynchronize;
	}

	public boolean isAutoSynchronize () {
		return myAutoSynchronize;
	}

	public boolean isAutoCommit () {
		return myAutoCommit;
	}

	public void setAutoCommit (boolean autoCommit) {
		myAutoCommit = autoCommit;
	}

	/**
	 * Remembers the last password typed into the prompt, shared by every connection attempt on
	 * this instance. Access in the retry loop is synchronized on this object.
	 */
	private final TimedReference<String> myCurrentTimedPassword = new TimedReference<String>(null);

	public Connection getConnection (final Project project) throws Exception {
		JdbcDriverManager driverManager = JdbcDriverManager.getDriverManager(project);
		// Uses the project's driver manager and its default run configuration for this data
		// source.
		return getConnection(driverManager, driverManager.getDefaultRunConfiguration(this));
	}

	public Connection getConnection (@NotNull final JdbcDriverManager driverManager, @NotNull final ConsoleRunConfiguration runConfiguration)
			throws Exception {
		final Driver driver = driverManager.getDriver(this, runConfiguration);

		// Stays true until the first attempt's finally block runs, so a cancel releases the driver
		// only while that first connect is still pending.
		final AtomicReference<Boolean> stopProcessRef = new AtomicReference<Boolean> (true);
		final ProgressIndicator indicator = ProgressManager.getInstance().getProgressIndicator();
		// Only an extended indicator accepts a state delegate; with any other indicator, or none,
		// cancellation is still observed by checkCanceled in the finally block.
		if (indicator instanceof ProgressIndicatorEx) {
			((ProgressIndicatorEx)indicator).addStateDelegate(new ProgressIndicatorBase() {
				@Override
				public void cancel () {
					if (stopProcessRef.get()) {
						driverManager.releaseDriver(LocalDataSource.this, runConfiguration);
					}
				}
			});
		}

		// Built once; only its password entry is replaced between retries.
		final Properties connectionProperties = getConnectionProperties();

		// Taken from the first properties, so prompting is possible only when no password is
		// stored in the data source or its driver properties.
		final boolean isPasswordEmpty = StringUtil.isEmptyOrSpaces(connectionProperties.getProperty(PASSWORD_KEY));
		final Ref<String> passwordRef = Ref.create();
		int attemptCount = 0;
		while (true) {
			Connection connection = null;
			try {
				connection = driver.connect(myUrl, connectionProperties);
				return connection;
			} catch (SQLException e) {
				final String message = e.getMessage();
				final String user = StringUtil.notNullize(connectionProperties.getProperty(USER_KEY), USER_KEY);
				// Prompting needs a UI, no stored password, and an error message that contains
				// access, denied, password, user or the actual user name as a whole word, ignoring
				// case. For example, "Access denied for user 'root'" matches.
				final boolean mayRequestPassword = !ApplicationManager.getApplication().isHeadlessEnvironment() && isPasswordEmpty &&
												   message != null &&
												   Pattern.compile("(?i)\\b(access|denied|password|user|" + Pattern.quote(user) + ")\\b")
														   .matcher(message).find();
				// Post-increment: the first failure compares 0 and leaves the count at 1. The 22nd
				// failure compares 21 > 20 and rethrows, so there are at most 22 connect attempts.
				if (!mayRequestPassword || attemptCount++ > 20) {
					throw e;
				}
				synchronized (myCurrentTimedPassword) {
					// The remembered password is tried only on the first retry. A later retry
					// means the earlier password was rejected, so the user is asked instead.
					final String nextPassword = attemptCount == 1 ? myCurrentTimedPassword.get() : null;
					if (nextPassword != null) {
						passwordRef.set(nextPassword);
					} else {
						// Runs the dialog on the UI thread and blocks this thread until it is
						// done.
						UIUtil.invokeAndWaitIfNeeded(new Runnable() {
							@Override
							public void run () {
								// With a popup already open no dialog is shown, and passwordRef
								// keeps whatever value it had before.
								if (JBPopupFactory.getInstance().isPopupActive()) {
									return;
								}
								// "Empty" when nothing has been tried beyond the stored empty
								// password, "The" when a supplied password was rejected.
								final String prompt = (passwordRef.isNull() ? "Empty" : "The") +
													  " password is rejected,\nplease provide another one (it will not be stored):";
								passwordRef.set(Messages.showPasswordDialog(runConfiguration.getProject(), prompt,
										"Connecting to '" + getName() + "'...", Messages.getWarningIcon()));
							}
						});
						// A null result, such as no dialog shown on the first prompt, ends the
						// loop by rethrowing the SQL error.
						if (passwordRef.isNull()) {
							throw e;
						}
						// Kept so later connections on this instance can try it first.
						myCurrentTimedPassword.set(passwordRef.get());
					}
				}
				connectionProperties.setProperty(PASSWORD_KEY, passwordRef.get());
			} finally {
				// From here on a cancel no longer releases the driver; cancellation is handled by
				// the check below instead.
				stopProcessRef.set(false);
				// Runs after return or throw, so a pending cancellation replaces even a successful
				// connect with ProcessCanceledException; the opened connection is closed first.
				try {
					ProgressManager.checkCanceled();
				} catch (ProcessCanceledException pce) {
					SQLUtil.closeConnectionSafe(connection);
					throw pce;
				}
			}
		}
	}

	public Driver getDriver (final Project project) throws Exception {
		JdbcDriverManager driverManager = JdbcDriverManager.getDriverManager(project);
		return driverManager.getDriver(this, driverManager.getDefaultRunConfiguration(this));
	}

	public void releaseDriver (final Project project) {
		// The driver is released only for a data source without a unique id; the run configuration
		// passed is null.
		if (getUniqueId() == null) {
			JdbcDriverManager.getDriverManager(project).releaseDriver(this, null);
		}
	}

	/**
	 * Driver properties go in first, then user and password override them. Empty values are
	 * skipped, so "user" or "password" entries in the driver properties survive.
	 */
	public Properties getConnectionProperties () {
		final Properties connectionProperties = new Properties();
		connectionProperties.putAll(myDriverProperties);

		if (StringUtil.isNotEmpty(getUsername())) {
			connectionProperties.setProperty(USER_KEY, getUsername());
		}
		if (StringUtil.isNotEmpty(getPassword())) {
			connectionProperties.setProperty(PASSWORD_KEY, getPassword());
		}
		return connectionProperties;
	}

	@Override
	public void releaseConnection (Project project, @Nullable Connection connection) {
		// The finally block makes sure the driver is released even when the superclass release
		// throws.
		try {
			super.releaseConnection(project, connection);
		} finally {
			releaseDriver(project);
		}
	}

	@Override
	protected boolean shouldIncludeElement (DatabaseElementInfo element) {
		if (getDriverClass().startsWith("oracle.")) {
			final String schema = element.getSchema();
			final String name = element.getName();
			if (StringUtil.startsWith(name, "CREATE$") || StringUtil.startsWith(name, "JAVA$")) {
				return false;
			}
			if (Comparing.equal(schema, "sys", false) || Comparing.equal(schema, "system", false)) {
				return !name.contains("$");
			}
			final int idx = name.indexOf('$');
			return idx < 0 || idx > 3;
		}
		return true;
	}

	public String getSourceName () {
		return MY_ELEMENT_FLAG;
	}

	@Override
	public String getDriverClass () {
		return myDriverClass;
	}

	@Transient
	public void setDriverClass (String driver) {
		myDriverClass = driver;
	}

	@Transient
	public void setUrl (String url) {
		myUrl = url;
	}

	@Transient
	public void setUsername (String username) {
		myUsername = username;
	}

	@Transient
	public void setPassword (String password) {
		if (password == null) {
			myEncodedPassword = null;
		} else {
			myEncodedPassword = PasswordUtil.encodePassword(password);
		}
	}

	public void serializeInner (@Nullable final Project project, HierarchicalStreamWriter serializer) {
		// Macros come from the project, or from the application when the project is null; the same
		// choice is made on deserialize.
		final PathMacroManager pathMacroManager = PathMacroManager.getInstance(
				project == null ? (ComponentManager)ApplicationManager.getApplication() : (ComponentManager)project);

		// Only non-default or non-empty values are written. Each tag name matches a branch in
		// deserializeInner.
		if (myAutoSynchronize) {
			writeTag(serializer, "synchronize", String.valueOf(myAutoSynchronize));
		}
		if (!myAutoCommit) {
			writeTag(serializer, "auto-commit", String.valueOf(myAutoCommit));
		}
		if (StringUtil.isNotEmpty(myDriverClass)) {
			writeTag(serializer, "jdbc-driver", myDriverClass);
		}
		if (StringUtil.isNotEmpty(myUrl)) {
			// The URL is stored with paths collapsed into macros; deserializeInner expands them
			// again.
			writeTag(serializer, "jdbc-url", pathMacroManager.collapsePathsRecursively(myUrl));
		}
		if (StringUtil.isNotEmpty(myUsername)) {
			writeTag(serializer, "user-name", myUsername);
		}
		if (StringUtil.isNotEmpty(myEncodedPassword)) {
			// The password is written in its encoded form, never decoded.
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

		if (!myDriverProperties.isEmpty()) {
			serializer.startNode("driver-properties");
			// Each entry becomes a property node with name and value attributes, the shape
			// deserializeInner reads back.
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
			// Each classpath element is serialized into a JDOM library element, its paths
			// collapsed, then copied into the output stream.
			final Element element = new Element(LIBRARY_ELEMENT_NAME);
			try { classpathElement.serialize(element); } catch (IOException ignored) {}
			pathMacroManager.collapsePaths(element);
			new HierarchicalStreamCopier().copy(new JDomReader(element), serializer);
		}
		serializer.endNode();

		if (mySshConfiguration != null) {
			mySshConfiguration.serialize(serializer);
		}
	}

	@Override
	public void deserialize (@Nullable Project project, HierarchicalStreamReader xmlReader, boolean resetId) {
		// Cleared before the superclass reads, so libraries from earlier state are dropped even if
		// the input has no libraries node.
		myClasspathElements.clear();
		super.deserialize(project, xmlReader, resetId);
	}

	@Override
	protected boolean deserializeInner (@Nullable Project project, HierarchicalStreamReader xmlReader) {
		if (project != null && project.isDisposed()) {
			throw new ProcessCanceledException();
		}
		final PathMacroManager pathMacroManager = PathMacroManager.getInstance(
				project == null ? (ComponentManager)ApplicationManager.getApplication() : (ComponentManager)project);

		final String nodeName = xmlReader.getNodeName();
		if (LIBRARIES_ELEMENT_NAME.equals(nodeName)) {
			myClasspathElements.clear();
			// Each library child is copied into a JDOM element, its macros are expanded, and it is
			// turned into classpath elements; other children are skipped. Every moveDown is paired
			// with a moveUp.
			while (xmlReader.hasMoreChildren()) {
				xmlReader.moveDown();
				if (LIBRARY_ELEMENT_NAME.equals(xmlReader.getNodeName())) {
					final JDomWriter writer = new JDomWriter(new DefaultJDOMFactory());
					new HierarchicalStreamCopier().copy(xmlReader, writer);
					final Element element = (Element)ContainerUtil.getFirstItem(writer.getTopLevelNodes());
					pathMacroManager.expandPaths(element);
					final List<SimpleClasspathElement> classpathElements = SimpleClasspathElementFactory.createElements(project, element);
					myClasspathElements.addAll(classpathElements);
				}
				xmlReader.moveUp();
			}
		} else if ("synchronize".equals(nodeName)) {
			// Boolean.valueOf gives true only for "true" in any case; anything else, including
			// null, gives false.
			myAutoSynchronize = Boolean.valueOf(xmlReader.getValue());
		} else if ("auto-commit".equals(nodeName)) {
			myAutoCommit = Boolean.valueOf(xmlReader.getValue());
		} else if ("jdbc-driver".equals(nodeName)) {
			myDriverClass = xmlReader.getValue();
		} else if ("jdbc-url".equals(nodeName)) {
			myUrl = pathMacroManager.expandPath(xmlReader.getValue());
		} else if ("user-name".equals(nodeName)) {
			myUsername = xmlReader.getValue();
		} else if ("user-password".equals(nodeName)) {
			// Taken as already encoded, as serializeInner wrote it.
			myEncodedPassword = xmlReader.getValue();
		} else if ("schema-pattern".equals(nodeName)) {
			mySchemaPattern = xmlReader.getValue();
		} else if ("default-schemas".equals(nodeName)) {
			myDefaultSchemas = xmlReader.getValue();
		} else if ("table-pattern".equals(nodeName)) {
			myTablePattern = xmlReader.getValue();
		} else if ("default-dialect".equals(nodeName)) {
			myDefaultDialect = xmlReader.getValue();
		} else if ("driver-properties".equals(nodeName)) {
			while (xmlReader.hasMoreChildren()) {
				xmlReader.moveDown();
				if ("property".equals(xmlReader.getNodeName())) {
					final String name = xmlReader.getAttribute("name");
					final String value = xmlReader.getAttribute("value");
					// Added to the existing map; a repeated name overwrites the earlier value.
					myDriverProperties.put(name, value);
				}
				xmlReader.moveUp();
			}
		} else if ("ssh-properties".equals(nodeName)) {
			mySshConfiguration = DataSourceSshTunnelConfiguration.deserialize(xmlReader);
		} else {
			return super.deserializeInner(project, xmlReader);
		}
		return true;
	}

	public List<SimpleClasspathElement> getClasspathElements () {
		return myClasspathElements;
	}

	@Transient
	public void setClasspathElements (List<SimpleClasspathElement> classpathElements) {
		// Replaces the contents; the list passed in is copied element by element, not kept.
		myClasspathElements.clear();
		myClasspathElements.addAll(classpathElements);
	}

	@Override
	public String getSchemaName () {
		return mySchemaPattern;
	}

	@Transient
	public void setSchemaName (String schemaName) {
		mySchemaPattern = schemaName;
	}

	public String getDefaultSchemas () {
		return myDefaultSchemas;
	}

	@Transient
	public void setDefaultSchemas (String defaultSchemas) {
		myDefaultSchemas = defaultSchemas;
	}

	public String getDefaultDialect () {
		return myDefaultDialect;
	}

	@Transient
	public void setDefaultDialect (String defaultDialect) {
		myDefaultDialect = defaultDialect;
	}

	/**
	 * The live map, which callers such as copy change directly.
	 */
	@NotNull
	public Map<String, String> getDriverProperties () {
		//noinspection ConstantConditions
		return myDriverProperties;
	}

	@Override
	public String getTablePattern () {
		return myTablePattern;
	}

	@Transient
	public void setTablePattern (String tablePattern) {
		myTablePattern = tablePattern;
	}

	public DataSourceSshTunnelConfiguration getSshConfiguration () {
		return mySshConfiguration;
	}

	public void setSshConfiguration (DataSourceSshTunnelConfiguration configuration) {
		mySshConfiguration = configuration;
	}

	/**
	 * A deep copy round-trips the whole state through compact XML with resetId set. A shallow copy
	 * sets each field directly and shares the SSH configuration and classpath element objects with
	 * this instance.
	 */
	public LocalDataSource copy (final Project project, boolean deep) {
		final LocalDataSource clone = new LocalDataSource(getName(), getDriverClass(), getUrl(), getUsername(), getPassword());
		if (deep) {
			try {
				final StringWriter writer = new StringWriter();
				final CompactWriter serializer = new CompactWriter(writer);
				serialize(project, serializer);
				serializer.close();
				clone.deserialize(project, new XppReader(new StringReader(writer.getBuffer().toString())), true);
				// The global flag is set on the clone directly after deserializing.
				clone.setGlobal(isGlobal());
			} catch (RuntimeException e) {
				throw e;
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		} else {
			clone.setGlobal(isGlobal());
			clone.setSchemaName(getSchemaName());
			clone.setTablePattern(getTablePattern());
			clone.setClasspathElements(myClasspathElements);
			clone.setDefaultSchemas(getDefaultSchemas());
			clone.setDefaultDialect(getDefaultDialect());
			clone.getDriverProperties().clear();
			clone.getDriverProperties().putAll(getDriverProperties());
			clone.setAutoSynchronize(isAutoSynchronize());
			clone.setAutoCommit(isAutoCommit());
			clone.setSshConfiguration(mySshConfiguration);
		}
		return clone;
	}

	@Override
	public boolean equals (Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}

		LocalDataSource that = (LocalDataSource)o;

		final String id = getUniqueId();
		final String thatId = that.getUniqueId();
		if (id != null ? !id.equals(thatId) : thatId != null) {
			return false;
		}

		return true;
	}

	@Override
	public int hashCode () {
		final String id = getUniqueId();
		// A null id hashes to 0, matching equals for id-less instances.
		return id != null ? id.hashCode() : 0;
	}
}
