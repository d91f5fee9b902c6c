package com.intellij.j2ee.openapi.impl;

import com.intellij.ide.IdeBundle;
import com.intellij.javaee.dataSource.DatabaseDriver;
import com.intellij.javaee.dataSource.DatabaseDriverManager;
import com.intellij.javaee.module.view.dataSource.LocalDataSource;
import com.intellij.openapi.application.PathManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.Task;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Comparing;
import com.intellij.openapi.util.IconLoader;
import com.intellij.openapi.util.Iconable;
import com.intellij.openapi.util.KeyWithDefaultValue;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.persistence.database.DataSourceInfo;
import com.intellij.persistence.database.DataSourceTemplate;
import com.intellij.persistence.database.DatabaseConnectionInfo;
import com.intellij.persistence.database.autoconfig.DataSourceConfigUtil;
import com.intellij.util.PathUtil;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.download.DownloadableFileDescription;
import com.intellij.util.download.DownloadableFileService;
import com.intellij.util.download.DownloadableFileSetDescription;
import com.intellij.util.download.FileDownloader;
import com.intellij.util.net.IOExceptionDialog;
import com.intellij.util.ui.classpath.SimpleClasspathElement;
import com.intellij.util.ui.classpath.SimpleClasspathElementFactory;

import icons.DatabaseIcons;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.swing.Icon;
import javax.swing.JComponent;

import org.jdom.Element;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class LocalDatabaseDriver implements DatabaseDriver {
  private static final Logger LOG = Logger.getInstance(LocalDatabaseDriver.class);

  /**
   * Template syntax: {name} marks a placeholder and [ ... ] marks an optional part that vanishes
   * when its placeholder has no value.
   */
  private static final char URL_GROUP_START = '{';
  private static final char URL_GROUP_END = '}';
  private static final char URL_OPTIONAL_START = '[';
  private static final char URL_OPTIONAL_END = ']';

  /**
   * Parent node that supplies values this node leaves unset; null only for the root, which
   * loadState names "#root".
   */
  private final LocalDatabaseDriver myContainer;

  /**
   * Starts true only for the root; loadState can raise it but never clears it, and while it is set
   * getState skips most attributes unless includePredefined is passed.
   */
  private boolean myPredefined;
  /**
   * True when the constructor got a non-empty driver class or an "instantiable" attribute says so;
   * loadState never resets it to false, and getChildren(list, true) uses it as the filter.
   */
  private boolean myInstantiable;
  private String myId;
  private String myName;
  private String myDriverClass;
  private String myDefaultPort;
  private String myDialect;
  private Icon myIcon;
  private String myIconName;
  private String myVmOptions;

  /**
   * generateUrl, matchesUrl and parseUrlProperties read only this node's own list; getUrlTemplates
   * and getSupportedParameters fall back to the container's list when it is empty.
   */
  private final List<String> myUrlTemplates = ContainerUtil.newArrayList();
  /**
   * Kept in insertion order; createDataSource copies these into a new data source that is not
   * based on another one.
   */
  private final Map<String, String> myDriverProperties = ContainerUtil.newLinkedHashMap();
  /**
   * Option overrides stored as strings; setOption and loadState store only values that differ from
   * the inherited one.
   */
  private final Map<KeyWithDefaultValue, String> myOptions = ContainerUtil.newLinkedHashMap();

  /**
   * An empty artifact name means nothing has to be downloaded, so isDownloaded reports true.
   */
  private String myArtifactName;
  private final List<SimpleClasspathElement> myClasspathElements = ContainerUtil.newArrayList();

  private final List<LocalDatabaseDriver> myChildren = ContainerUtil.newArrayList();

  /**
   * Used for nodes filled later by loadState, as in loadState itself and copy; a node counts as
   * predefined here only when it is the root.
   */
  protected LocalDatabaseDriver(LocalDatabaseDriver container) {
    myContainer = container;
    myPredefined = container == null;
  }

  /**
   * Builds a user-defined node that is never predefined. An empty id is replaced by a random UUID,
   * and the node is instantiable only when a driver class is given.
   */
  public LocalDatabaseDriver(LocalDatabaseDriver container, String id, String name, String driverClass, String urlTemplate) {
    this(container);
    myPredefined = false;
    myId = id;
    if (StringUtil.isEmpty(myId)) {
      myId = UUID.randomUUID().toString();
    }
    myName = name;
    myDriverClass = driverClass;

    myInstantiable = !StringUtil.isEmpty(myDriverClass);

    // An empty template is not stored, so the node keeps inheriting its container's templates.
    if (!StringUtil.isEmpty(urlTemplate)) {
      myUrlTemplates.add(urlTemplate);
    }
  }

  public LocalDatabaseDriver getContainer() {
    return myContainer;
  }

  public boolean isPredefined() {
    return myPredefined;
  }

  public boolean isInstantiable() {
    return myInstantiable;
  }

  public String getId() {
    return myId;
  }

  @NotNull
  public String getName() {
    // An empty own name falls back up the container chain; "?" is used only when the root itself
    // has no name.
    String s = !StringUtil.isEmpty(myName) ? myName : (myContainer == null ? "?" : myContainer.getName());
    if (s == null)
      throw new IllegalStateException(String.format(
        "@NotNull method %s.%s must not return null",
        "com/intellij/j2ee/openapi/impl/LocalDatabaseDriver",
        "getName"
      ));
    return s;
  }

  public void setName(String name) {
    myName = name;
  }

  @NotNull
  public String getFullName() {
    // Unlike getName this uses the raw own name. Direct children of the root and the root itself
    // give just that name; deeper nodes are prefixed by the container's name, e.g. "MySQL /
    // Connector".
    String s = myContainer == null || myContainer.myContainer == null ? myName : (myContainer.getName() + " / " + myName);
    if (s == null)
      throw new IllegalStateException(String.format(
        "@NotNull method %s.%s must not return null",
        "com/intellij/j2ee/openapi/impl/LocalDatabaseDriver",
        "getFullName"
      ));
    return s;
  }

  public String getTopName() {
    // Walks up until the node whose container is the root and returns that node's name; it must
    // not be called on the root, whose container is null.
    if (myContainer.myContainer != null) {
      return myContainer.getTopName();
    }
    return getName();
  }


  @Nullable
  public DataSourceTemplate[] getSubConfigurations() {
    // Returns null rather than an empty array when there are no children.
    return myChildren.isEmpty() ? null : myChildren.toArray(new DataSourceTemplate[myChildren.size()]);
  }

  @NotNull
  public DataSourceInfo createDataSource(@NotNull final Project project, @Nullable final DataSourceInfo copyFrom, @Nullable String newName) {
    if (project == null)
      throw new IllegalArgumentException(String.format(
        "Argument %s for @NotNull parameter of %s.%s must not be null",
        "0", "com/intellij/j2ee/openapi/impl/LocalDatabaseDriver", "createDataSource"
      ));
    LocalDataSource result;
    // A LocalDataSource source is copied as a whole. Any other DatabaseConnectionInfo contributes
    // only its username and password, and other or null input gives null credentials.
    if (copyFrom instanceof LocalDataSource) {
      result = ((LocalDataSource)copyFrom).copy(project, true);
    }
    else {
      result = new LocalDataSource(this, (copyFrom instanceof DatabaseConnectionInfo ? ((DatabaseConnectionInfo)copyFrom).getUsername() : null),
                                   (copyFrom instanceof DatabaseConnectionInfo ? ((DatabaseConnectionInfo)copyFrom).getPassword() : null));
    }
    // Driver defaults are applied only to a brand-new data source, so a copy keeps its own
    // settings.
    if (copyFrom == null) {
      result.getDriverProperties().putAll(myDriverProperties);
      result.setDriverClass(myDriverClass);
      result.setVmOptions(myVmOptions);
      // Auto-sync stays on unless this node's own option map holds "false"; inherited overrides
      // are not consulted here.
      result.setAutoSynchronize(!Boolean.FALSE.toString().equals(myOptions.get(DatabaseDriver.OPTION_AUTO_SYNC)));
    }
    // A null name becomes "", and init runs only after every setting above is in place.
    result.setName(StringUtil.notNullize(newName, ""));
    result.init();

    LocalDataSource source = result;
    if (source == null)
      throw new IllegalStateException(String.format(
        "@NotNull method %s.%s must not return null",
        "com/intellij/j2ee/openapi/impl/LocalDatabaseDriver",
        "createDataSource"
      ));
    return source;
  }

  public String getDriverClass() {
    // Inherits up the chain; null only when no node on the path to the root has a driver class.
    return !StringUtil.isEmpty(myDriverClass) ? myDriverClass
                                              : (myContainer == null ? null : myContainer.getDriverClass());
  }

  public void setDriverClass(String driverClass) {
    myDriverClass = driverClass;
  }

  public Collection<String> getUrlTemplates() {
    // Returns the live list, either this node's own or the nearest ancestor's when its own is
    // empty.
    return myUrlTemplates.isEmpty()
           && (myContainer != null)
           ? myContainer.getUrlTemplates()
           : myUrlTemplates;
  }

  public Collection<String> getSupportedParameters() {
    Collection<String> urlTemplates = getUrlTemplates();
    return urlTemplates.isEmpty() ? Collections.<String>emptySet() :
           parseSampleURL(urlTemplates.iterator().next()).getAvailableProperties();
  }

  public boolean matchesUrl(final String url) {
    // Blank input never matches; a template that yields an invalid regex is skipped rather than
    // failing the whole check.
    if (StringUtil.isEmptyOrSpaces(url)) {
      return false;
    }
    for (String template : myUrlTemplates) {
      try {
        Pattern pattern = Pattern.compile(getRegexFromTemplate(template));
        if (pattern.matcher(url).matches()) {
          return true;
        }
      } catch (PatternSyntaxException e) {
        // bad sample url
      }
    }
    return false;
  }

  public boolean isUrlWellFormed(final String url) {
    // A URL counts as well formed when parsing it and regenerating from the parts gives the same
    // text after trimming spaces and a trailing "/".
    final String normalizedUrl = StringUtil.trimEnd(url.trim(), "/");
    Map<String, String> urlProps = parseUrlProperties(normalizedUrl);
    String generatedUrl = generateUrl(urlProps);
    if (normalizedUrl.equals(generatedUrl)) {
      return true;
    }
    // check with default port
    if (!StringUtil.isEmpty(myDefaultPort) && urlProps.get("port") == null) {
      urlProps.put("port", ""); // clear port
      return normalizedUrl.equals(generateUrl(urlProps));
    }
    return false;
  }

  /**
   * Replaces only the first match of the pattern.
   */
  private static String replacePattern(String value, String pattern, String replacement) {
    Matcher matcher = Pattern.compile(pattern).matcher(value);
    if (matcher.find()) {
      // Joining the strings, rather than calling Matcher.replaceFirst, keeps the backslashes in
      // the regex text literal instead of treating them as replacement escapes.
      return value.substring(0, matcher.start()) + replacement + value.substring(matcher.end());
    }
    return value;
  }

  private static String getRegexFromTemplate(String template) {
    // Brackets must be turned into groups before placeholders are replaced, because the inserted
    // character classes contain "[" and "]" of their own. Other template characters pass through
    // unescaped as regex syntax.
    template = template.replace("[", "(").replace("]", ")?");
    template = replacePattern(template, "\\{host\\}", "([\\w\\d\\-\\.]+)");
    template = replacePattern(template, "\\{server\\}", "([\\w\\d\\-\\.]+)");
    template = replacePattern(template, "\\{port\\}", "(\\d+)");
    // {database} may be empty, while {path} and {file} need at least one character.
    template = replacePattern(template, "\\{database\\}", "(.*)");
    template = replacePattern(template, "\\{path\\}", "(.+)");
    template = replacePattern(template, "\\{file\\}", "(.+)");
    return template;
  }

  public void setURLTemplates(Collection<String> templates) {
    myUrlTemplates.clear();
    myUrlTemplates.addAll(templates);
  }

  public String getDefaultPort() {
    return myDefaultPort;
  }

  public void setDefaultPort(String defaultPort) {
    myDefaultPort = defaultPort;
  }

  @NotNull
  public String generateUrl(Map<String, String> connectParameters) {
    // With no own templates the result is "", even when the container has templates.
    if (myUrlTemplates.isEmpty()) {
      String s = "";
      if (s == null)
        throw new IllegalStateException(String.format(
          "@NotNull method %s.%s must not return null",
          "com/intellij/j2ee/openapi/impl/LocalDatabaseDriver",
          "generateUrl"
        ));
      return s;
    }
    // Only the first own template is used to build URLs.
    MetaURL metaURL = parseSampleURL(myUrlTemplates.get(0));

    StringBuilder url = new StringBuilder();
    for (String component : metaURL.getUrlComponents()) {
      String newComponent = component;
      newComponent = processConnectionParameter(newComponent, connectParameters, "host", "host");
      newComponent = processConnectionParameter(newComponent, connectParameters, "port", "port");
      newComponent = processConnectionParameter(newComponent, connectParameters, "server", "server");
      newComponent = processConnectionParameter(newComponent, connectParameters, "database", "database");
      // The single "database" value fills {database}, {path} and {file} alike, the reverse of the
      // renaming in parseUrlProperties.
      newComponent = processConnectionParameter(newComponent, connectParameters, "database", "path");
      newComponent = processConnectionParameter(newComponent, connectParameters, "database", "file");

      // An optional part still in its brackets either got no value, so it is dropped, or got one,
      // so only its brackets are stripped: "[:{port}]" with port 5432 yields ":5432".
      if (newComponent.startsWith(String.valueOf(URL_OPTIONAL_START))) {
        if (!newComponent.equals(component)) {
          url.append(newComponent.substring(1, newComponent.length() - 1));
        }
      } else {
        url.append(newComponent);
      }
    }
    // Trims the result, so spaces around the built URL are not kept.
    String s2 = url.toString().trim();
    if (s2 == null)
      throw new IllegalStateException(String.format(
        "@NotNull method %s.%s must not return null",
        "com/intellij/j2ee/openapi/impl/LocalDatabaseDriver",
        "generateUrl"
      ));
    return s2;
  }

  private String processConnectionParameter(String component, Map<String,String> connectParameters, String paramName, String componentName) {
    // A missing parameter (null) takes the default below, while an explicit "" does not;
    // isUrlWellFormed relies on this to suppress the default port.
    String paramValue = connectParameters.get(paramName);
    String pattern = makePattern(componentName);
    if (paramValue == null) {
      paramValue = getDefaultParameterValue(paramName);
    }
    // With no value, an optional part holding the placeholder collapses to "", a plain part just
    // loses the placeholder text, and a part without it is unchanged.
    if (StringUtil.isEmpty(paramValue)) {
      if (component.contains(pattern)) {
        if (component.startsWith(String.valueOf(URL_OPTIONAL_START))) {
          return "";
        } else {
          return component.replace(pattern, "");
        }
      } else {
        return component;
      }
    } else {
      // A non-empty value replaces every occurrence of the placeholder in the part.
      return component.replace(pattern, paramValue);
    }
  }

  private static String makePattern(String componentName) {
    return URL_GROUP_START + componentName + URL_GROUP_END;
  }

  private String getDefaultParameterValue(String paramName) {
    // Defaults are "localhost" for host, the default port or "" for port, and "server" for server;
    // every other name has none.
    if ("host".equals(paramName)) {
      return "localhost";
    }
    if ("port".equals(paramName)) {
      return !StringUtil.isEmpty(myDefaultPort) ? myDefaultPort : "";
    }
    if ("server".equals(paramName)) {
      return "server";
    }
    return null;
  }

  public Map<String, String> parseUrlProperties(final String url) {
    // The map may hold keys with null values for optional placeholders absent from the URL.
    Map<String, String> driverProperties = new HashMap<String, String>();
    String templateSrc = null;
    // The first template whose regex matches the whole URL is used; with no match an empty map
    // comes back.
    for (String template : myUrlTemplates) {
      try {
        Pattern pattern = Pattern.compile(getRegexFromTemplate(template));
        if (pattern.matcher(url).matches()) {
          templateSrc = template;
          break;
        }
      } catch (PatternSyntaxException e) {
        // try next
      }
    }
    if (StringUtil.isEmpty(templateSrc)) {
      return driverProperties;
    }
    List<String> matchList = new ArrayList<String>();
    MetaURL metaURL = parseSampleURL(templateSrc);
    // Builds a new regex part by part so that group i+1 lines up with matchList entry i; each
    // placeholder regex has exactly one group.
    StringBuilder regex = new StringBuilder();
    for (String component : metaURL.getUrlComponents()) {
      boolean hasPattern = false;
      if (component.charAt(0) == URL_OPTIONAL_START) {
        matchList.add(null);
      }
      for (String prop : metaURL.getAvailableProperties()) {
        String pattern = makePattern(prop);
        if (component.contains(pattern)) {
          matchList.add(prop);
          String componentRegex = getRegexFromTemplate(component);
          regex.append(componentRegex);
          hasPattern = true;
        }
      }
      if (!hasPattern) {
        // Literal parts are quoted so characters like "." match only themselves here.
        regex.append(Pattern.quote(component));
      }
    }

    try {
      Pattern pattern = Pattern.compile(regex.toString());
      Matcher matcher = pattern.matcher(url);
      if (matcher.matches()) {
        for (int i = 0; i < matchList.size(); i++) {
          String prop = matchList.get(i);
          if (prop != null) {
            String propValue = matcher.group(i + 1);
            // {file} and {path} values are reported under "database", the key generateUrl reads
            // back.
            if (prop.equals("file") || prop.equals("path")) {
              prop = "database";
            }
            driverProperties.put(prop, propValue);
          }
        }
      }
    } catch (PatternSyntaxException e) {
      // bad sample url
    }
    return driverProperties;
  }

  public String getDialect() {
    // Inherits up the chain; null only when no node on the path to the root has a dialect.
    return StringUtil.isNotEmpty(myDialect) ? myDialect
                                            : (myContainer == null ? null : myContainer.getDialect());
  }

  public void setDialect(final String dialect) {
    // Setting the value already in effect, own or inherited, leaves the field alone, so an
    // inherited dialect is not copied onto this node.
    if (Comparing.equal(dialect, getDialect())) {
      return;
    }
    myDialect = dialect;
  }

  public Icon getIcon(@Iconable.IconFlags int flags) {
    // The root falls back to the generic database icon when it has none of its own.
    return myIcon != null ? myIcon
                          : (myContainer == null ? DatabaseIcons.DB : myContainer.getIcon(flags));
  }

  public String getIconName() {
    return StringUtil.isNotEmpty(myIconName) ? myIconName
                                             : (myContainer == null ? null : myContainer.getIconName());
  }

  public Map<String, String> getDriverProperties() {
    return myDriverProperties;
  }

  @Override
  public <T> T getOption(@NotNull KeyWithDefaultValue<T> option) {
    if (option == null)
      throw new IllegalArgumentException(String.format(
        "Argument %s for @NotNull parameter of %s.%s must not be null",
        "0", "com/intellij/j2ee/openapi/impl/LocalDatabaseDriver", "getOption"
      ));
    // The nearest own override wins; the key's default is reached only at the root.
    String value = myOptions.get(option);
    if (value == null && myContainer != null) {
      return myContainer.getOption(option);
    }
    T def = option.getDefaultValue();
    if (value == null) {
      return def;
    }
    // Only options with a Boolean default can be decoded from the stored string; any other kind
    // with a stored value raises AssertionError.
    if (def instanceof Boolean) {
      return (T)Boolean.valueOf(value);
    } else {
      throw new AssertionError(option);
    }
  }

  @Override
  @SuppressWarnings({"unchecked"})
  public <T> void setOption(@NotNull KeyWithDefaultValue<T> option, T value) {
    if (option == null)
      throw new IllegalArgumentException(String.format(
        "Argument %s for @NotNull parameter of %s.%s must not be null",
        "0", "com/intellij/j2ee/openapi/impl/LocalDatabaseDriver", "setOption"
      ));
    // A null value means the key's default. It is compared with the value this node would
    // otherwise inherit: if the container gives true, setting true removes the override and
    // setting false stores "false".
    T val = value == null ? option.getDefaultValue() : value;
    T def = myContainer == null ? option.getDefaultValue() : myContainer.getOption(option);
    if (Comparing.equal(def, val)) {
      myOptions.remove(option);
    } else {
      myOptions.put(option, String.valueOf(val));
    }
  }

  public String getVmOptions() {
    return myVmOptions;
  }

  public void setVmOptions(String vmOptions) {
    myVmOptions = vmOptions;
  }

  public boolean isDownloaded() {
    // With an artifact, the driver counts as downloaded as soon as any classpath root URL points
    // to an existing local file.
    if (StringUtil.isEmpty(myArtifactName)) {
      return true;
    }
    for (SimpleClasspathElement file : myClasspathElements) {
      for (String url : file.getClassesRootUrls()) {
        final File localFile = new File(PathUtil.toPresentableUrl(url));
        if (localFile.exists()) {
          return true;
        }
      }
    }
    return false;
  }

  public void downloadDriver(JComponent parentPanel, @Nullable final Runnable onDone) {
    // The modal task can be cancelled, and resultRef carries the downloaded files from run to
    // onSuccess.
    final String title = IdeBundle.message("progress.download.0.title", StringUtil.capitalize(getArtifactName()) + " files");
    final Ref<List<Pair<File, DownloadableFileDescription>>> resultRef = Ref.create();
    new Task.Modal(null, title, true) {
      public void run(@NotNull final ProgressIndicator indicator) {
        if (indicator == null)
          throw new IllegalArgumentException(String.format(
            "Argument %s for @NotNull parameter of %s.%s must not be null",
            "0", "com/intellij/j2ee/openapi/impl/LocalDatabaseDriver$1", "run"
          ));
        // Picks the file set whose name equals this driver's artifact name; if there is none, run
        // ends with resultRef unset and onSuccess does nothing.
        final List<DownloadableFileSetDescription> versions = DataSourceConfigUtil.getDriverVersionsFetcher().fetchVersions();
        DownloadableFileSetDescription toDownload = null;
        for (DownloadableFileSetDescription artifactFileSet : versions) {
          if (Comparing.equal(artifactFileSet.getName(), myArtifactName)) {
            toDownload = artifactFileSet;
            break;
          }
        }
        if (toDownload == null) {
          return;
        }
        final FileDownloader downloader = DownloadableFileService.getInstance().createDownloader(toDownload);
        while (true) {
          try {
            // Files go to the shared download directory under the config path.
            resultRef.set(downloader.download(new File(getDriverDownloadDirectory())));
          }
          catch (IOException e) {
            // On an I/O error the user may retry, which loops back to the download; declining
            // leaves the loop with resultRef unset.
            final boolean retry = IOExceptionDialog.showErrorDialog(title, e.getMessage());
            if (retry) {
              continue;
            }
          }
          break;
        }
      }

      public void onSuccess() {
        // Nothing changes unless at least one file arrived, and onDone runs only in that case.
        if (!resultRef.isNull()) {
          final List<Pair<File, DownloadableFileDescription>> result = resultRef.get();
          if (!result.isEmpty()) {
            // Clearing first makes this driver count as not downloaded, so configureClassPath
            // includes it along with the other drivers that share the artifact.
            myClasspathElements.clear();
            configureClassPath(myArtifactName, resultRef.get());
            if (onDone != null) {
              onDone.run();
            }
          }
        }
      }
    }.queue();
  }

  private static void configureClassPath(@NotNull final String artifactName, @NotNull final List<Pair<File, DownloadableFileDescription>> downloadedFiles) {
    if (artifactName == null)
      throw new IllegalArgumentException(String.format(
        "Argument %s for @NotNull parameter of %s.%s must not be null",
        "0", "com/intellij/j2ee/openapi/impl/LocalDatabaseDriver", "configureClassPath"
      ));
    if (downloadedFiles == null)
      throw new IllegalArgumentException(String.format(
        "Argument %s for @NotNull parameter of %s.%s must not be null",
        "1", "com/intellij/j2ee/openapi/impl/LocalDatabaseDriver", "configureClassPath"
      ));
    // The linked set fires the event once per driver, in scan order, even though a driver gains
    // one entry for each downloaded file.
    Set<LocalDatabaseDriver> updatedDrivers = new LinkedHashSet<LocalDatabaseDriver>();
    for (DatabaseDriver driver : DatabaseDriverManager.getInstance().getAllDrivers()) {
      if (!(driver instanceof LocalDatabaseDriver)) {
        continue;
      }
      LocalDatabaseDriver localDriver = (LocalDatabaseDriver)driver;
      // Only drivers with the same artifact that still lack its files gain the downloaded paths,
      // so drivers that already have them are left as they are.
      if (!localDriver.isDownloaded() && Comparing.equal(localDriver.getArtifactName(), artifactName)) {
        for (final Pair<File, DownloadableFileDescription> pair : downloadedFiles) {
          localDriver.addToClasspathElement(FileUtil.toSystemIndependentName(pair.first.getPath()));
          updatedDrivers.add(localDriver);
        }
      }
    }
    final LocalDatabaseDriverManager manager = LocalDatabaseDriverManager.getLocalInstance();
    // Each updated driver is announced through the manager's driver event with code 4.
    for (LocalDatabaseDriver driver : updatedDrivers) {
      manager.fireDriverEvent(driver, 4);
    }
  }

  public String getArtifactName() {
    return myArtifactName;
  }

  public List<SimpleClasspathElement> getClasspathElements() {
    // Read-only view; changes go through setClasspathElements or the download path.
    return Collections.unmodifiableList(myClasspathElements);
  }

  public List<LocalDatabaseDriver> getChildren() {
    return myChildren;
  }

  /**
   * Checks the whole subtree below this node, not just its direct children, and only for
   * LocalDatabaseDriver arguments.
   */
  public boolean isChild(DatabaseDriver driver) {
    if (!myChildren.isEmpty()) {
      if (driver instanceof LocalDatabaseDriver) {
        if (myChildren.contains(driver)) {
          return true;
        }
        for (LocalDatabaseDriver child : myChildren) {
          if (child.isChild(driver)) {
            return true;
          }
        }
      }
    }
    return false;
  }

  public LocalDatabaseDriver loadState(@NotNull Element config, boolean predefined) {
    if (config == null)
      throw new IllegalArgumentException(String.format(
        "Argument %s for @NotNull parameter of %s.%s must not be null",
        "0", "com/intellij/j2ee/openapi/impl/LocalDatabaseDriver", "loadState"
      ));
    // The predefined flag can be raised by a later load but never cleared.
    if (!myPredefined) {
      myPredefined = predefined;
    }
    // The root takes a fixed id and name and reads none of its own attributes; only its child
    // "driver" elements are processed.
    if (myContainer == null) {
      myId = "#root";
      myName = "Root driver";
    } else {
      String instantiable = config.getAttributeValue("instantiable");
      // Like the predefined flag, instantiable can only switch on here.
      if (!myInstantiable) {
        myInstantiable = !StringUtil.isEmpty(instantiable) && Boolean.valueOf(instantiable);
      }
      // Missing or empty attributes keep the current values, so user settings can be loaded on top
      // of predefined ones.
      myId = getIfNotNull(config.getAttributeValue("id"), myId);
      myName = getIfNotNull(config.getAttributeValue("name"), myName);
      myDriverClass = getIfNotNull(config.getAttributeValue("driver-class"), myDriverClass);
      myDefaultPort = getIfNotNull(config.getAttributeValue("default-port"), myDefaultPort);
      myDialect = getIfNotNull(config.getAttributeValue("dialect"), myDialect);
      myIconName = getIfNotNull(config.getAttributeValue("icon"), myIconName);
      if (!StringUtil.isEmpty(myIconName)) {
        myIcon = IconLoader.findIcon(myIconName);
      }

      // Templates are appended to those already present instead of replacing them.
      for (Element element : (Iterable<Element>)config.getChildren("url-template")) {
        String template = element.getValue();
        if (!StringUtil.isEmpty(template)) {
          myUrlTemplates.add(template);
        }
      }

      // When several elements appear, the last one wins for vm-options and for the artifact name.
      for (Element element : (Iterable<Element>)config.getChildren("vm-options")) {
        myVmOptions = element.getTextTrim();
      }

      for (Element element : (Iterable<Element>)config.getChildren("artifact")) {
        myArtifactName = element.getAttributeValue("name");
      }

      for (Element element : (Iterable<Element>)config.getChildren("option")) {
        String optionName = element.getAttributeValue("name");
        String value = element.getAttributeValue("value");
        // Option names with no entry in OPTIONS_MAP are ignored.
        KeyWithDefaultValue<?> option = OPTIONS_MAP.get(optionName);
        if (option != null) {
          // Options equal to the inherited value are not stored, matching the behaviour of
          // setOption.
          if (!Comparing.equal(String.valueOf(myContainer.getOption(option)), value)) {
            myOptions.put(option, value);
          }
        }
      }

      // Properties with an empty name are skipped, and a repeated name overwrites the earlier
      // value.
      for (Element element : (Iterable<Element>)config.getChildren("property")) {
        String optionName = element.getAttributeValue("name");
        if (!StringUtil.isEmpty(optionName)) {
          myDriverProperties.put(optionName, element.getAttributeValue("value"));
        }
      }

      for (Element element : (Iterable<Element>)config.getChildren("library")) {
        myClasspathElements.addAll(SimpleClasspathElementFactory.createElements(null, element));
      }
    }

    // Child elements without an id are skipped. A child with a known id is loaded again on top of
    // its current state, and an unknown id creates a new child under this node.
    for (Element element : (Iterable<Element>)config.getChildren("driver")) {
      String driverId = element.getAttributeValue("id");
      if (StringUtil.isEmpty(driverId)) {
        continue;
      }
      LocalDatabaseDriver info = getDriver(driverId);
      if (info == null) {
        info = new LocalDatabaseDriver(this).loadState(element, predefined);
        myChildren.add(info);
      } else {
        info.loadState(element, predefined);
      }
    }
    return this;
  }

  public Element getState(boolean includePredefined) {
    // Id, name and dialect are always written, so a predefined node can still be matched by id
    // when loaded again.
    Element result = new Element("driver");
    result.setAttribute("id", myId);
    result.setAttribute("name", StringUtil.notNullize(myName));
    if (myDialect != null) {
      result.setAttribute("dialect", myDialect);
    }
    // A predefined node without includePredefined writes no class, port, icon, artifact, templates
    // or options; vm-options, properties, libraries and children below are always written.
    if (myPredefined && !includePredefined) {
      // predefined settings are not saved
    } else {
      if (myInstantiable) {
        result.setAttribute("instantiable", Boolean.TRUE.toString());
      }
      if (StringUtil.isNotEmpty(myDriverClass)) {
        result.setAttribute("driver-class", myDriverClass);
      }
      if (StringUtil.isNotEmpty(myDefaultPort)) {
        result.setAttribute("default-port", myDefaultPort);
      }
      if (StringUtil.isNotEmpty(myIconName)) {
        result.setAttribute("icon", myIconName);
      }

      if (StringUtil.isNotEmpty(myArtifactName)) {
        Element artifactElement = new Element("artifact");
        artifactElement.setAttribute("name", myArtifactName);
        result.addContent(artifactElement);
      }
      for (String template : myUrlTemplates) {
        Element tplElement = new Element("url-template");
        tplElement.setText(template);
        result.addContent(tplElement);
      }
      for (KeyWithDefaultValue option : myOptions.keySet()) {
        String value = myOptions.get(option);
        Element e = new Element("option");
        e.setAttribute("name", option.toString());
        e.setAttribute("value", value);
        result.addContent(e);
      }
    }
    if (StringUtil.isNotEmpty(myVmOptions)) {
      Element e = new Element("vm-options");
      e.setText(myVmOptions);
      result.addContent(e);
    }
    for (Map.Entry<String, String> optionEntry : myDriverProperties.entrySet()) {
      Element optionElement = new Element("property");
      optionElement.setAttribute("name", optionEntry.getKey());
      optionElement.setAttribute("value", optionEntry.getValue());
      result.addContent(optionElement);
    }
    for (SimpleClasspathElement cpe : myClasspathElements) {
      final Element libraryElement = new Element("library");
      // A library that fails to serialize is logged, and its element is still added, possibly
      // empty.
      try {
        cpe.serialize(libraryElement);
      }
      catch (IOException e) {
        LOG.warn(e);
      }
      result.addContent(libraryElement);
    }
    // Children are written recursively with the same includePredefined flag.
    for (LocalDatabaseDriver child : myChildren) {
      result.addContent(child.getState(includePredefined));
    }
    return result;
  }

  /**
   * Searches direct children only, unlike findChildDriver; id must not be null.
   */
  LocalDatabaseDriver getDriver(String id) {
    for (LocalDatabaseDriver driver : myChildren) {
      if (id.equals(driver.getId())) {
        return driver;
      }
    }
    return null;
  }

  /**
   * Treats an empty value like null, so an empty XML attribute keeps the current value.
   */
  private static String getIfNotNull(String value, String defaultValue) {
    return StringUtil.isEmpty(value) ? defaultValue : value;
  }

  /**
   * Collects descendants depth-first in pre-order; the subtree of a node that is not instantiable
   * is still visited.
   */
  public void getChildren(final List<LocalDatabaseDriver> drivers, boolean onlyInstantiable) {
    for (LocalDatabaseDriver driver : myChildren) {
      if (!onlyInstantiable || driver.isInstantiable()) {
        drivers.add(driver);
      }
      driver.getChildren(drivers, onlyInstantiable);
    }
  }

  /**
   * Depth-first search that checks each child before its own subtree and returns the first hit.
   */
  public LocalDatabaseDriver findChildDriver(String driverId) {
    for (LocalDatabaseDriver driver : myChildren) {
      if (driver.getId().equals(driverId)) {
        return driver;
      }
      LocalDatabaseDriver child = driver.findChildDriver(driverId);
      if (child != null) {
        return child;
      }
    }
    return null;
  }

  /**
   * Turns a file system path into a URL before building the classpath elements.
   */
  private void addToClasspathElement(String path) {
    myClasspathElements.addAll(SimpleClasspathElementFactory.createElements(new String[]{VfsUtilCore.pathToUrl(path)}));
  }

  /**
   * Replaces the whole list and fires the manager's driver event with code 3.
   */
  public void setClasspathElements(final List<SimpleClasspathElement> classpathElements) {
    myClasspathElements.clear();
    myClasspathElements.addAll(classpathElements);
    LocalDatabaseDriverManager.getLocalInstance().fireDriverEvent(this, 3);
  }

  public void addChild(final LocalDatabaseDriver driver) {
    myChildren.add(driver);
  }

  public void removeChild(final LocalDatabaseDriver driver) {
    myChildren.remove(driver);
  }

  /**
   * The directory is created on demand; if that fails, only a warning is logged and the path is
   * still returned.
   */
  public static String getDriverDownloadDirectory() {
    String configPath = PathManager.getConfigPath();
    File config = new File(configPath + "/jdbc-drivers");
    if (!config.exists() && !config.mkdirs()) {
      LOG.warn("Unable to create directory: " + config.getAbsolutePath());
    }
    return config.getPath();
  }

  /**
   * Round-trips through getState(true) so predefined attributes are carried over too. The copy
   * shares this node's container but is not added to its children.
   */
  public LocalDatabaseDriver copy() {
    LocalDatabaseDriver result = new LocalDatabaseDriver(myContainer);
    return result.loadState(getState(true), myPredefined);
  }

  /**
   * Strings are compared after turning "" into null, so empty and missing values count as equal;
   * the id and icon are not part of the comparison.
   */
  public boolean equalConfiguration(final LocalDatabaseDriver o) {
    if (myInstantiable != o.myInstantiable) return false;
    if (myPredefined != o.myPredefined) return false;

    if (!Comparing.equal(StringUtil.nullize(myName), StringUtil.nullize(o.myName))) return false;
    if (!Comparing.equal(StringUtil.nullize(myArtifactName), StringUtil.nullize(o.myArtifactName))) return false;
    // Child and classpath lists must hold equal elements in the same order.
    if (!myChildren.equals(o.myChildren)) return false;
    if (!myClasspathElements.equals(o.myClasspathElements)) return false;
    if (myContainer != null ? !myContainer.equals(o.myContainer) : o.myContainer != null) return false;
    if (!Comparing.equal(StringUtil.nullize(myDefaultPort), StringUtil.nullize(o.myDefaultPort))) return false;
    if (!Comparing.equal(StringUtil.nullize(myDialect), StringUtil.nullize(o.myDialect))) return false;
    if (!Comparing.equal(StringUtil.nullize(myDriverClass), StringUtil.nullize(o.myDriverClass))) return false;
    if (!myDriverProperties.equals(o.myDriverProperties)) return false;
    if (!myOptions.equals(o.myOptions)) return false;
    if (myUrlTemplates != null ? !myUrlTemplates.equals(o.myUrlTemplates) : o.myUrlTemplates != null) return false;
    if (!Comparing.equal(StringUtil.nullize(myVmOptions), StringUtil.nullize(o.myVmOptions))) return false;

    return true;
  }

  /**
   * Result of parseSampleURL: template parts in order, alternating literal text with placeholder
   * or whole optional parts, plus all placeholder names and those outside brackets.
   */
  private static class MetaURL {
    private List<String> urlComponents = new ArrayList<String>();
    private Set<String> availableProperties = new HashSet<String>();
    private Set<String> requiredProperties = new HashSet<String>();

    public List<String> getUrlComponents() {
      return urlComponents;
    }

    public Set<String> getAvailableProperties() {
      return availableProperties;
    }

    public Set<String> getRequiredProperties() {
      return requiredProperties;
    }
  }

  public static MetaURL parseSampleURL(String sampleURL) {
    MetaURL metaURL = new MetaURL();

    int offsetPos = 0;
    while (true) {
      int divPos = sampleURL.indexOf(URL_GROUP_START, offsetPos);
      if (divPos == -1) {
        // Trailing literal text is kept only when at least two characters remain after the last
        // placeholder.
        if (offsetPos < sampleURL.length() - 1) {
          metaURL.urlComponents.add(sampleURL.substring(offsetPos));
        }
        break;
      }
      int divPos2 = sampleURL.indexOf(URL_GROUP_END, divPos);
      // An unclosed "{" logs an error and stops, keeping the parts found so far.
      if (divPos2 == -1) {
        LOG.error("Bad sample URL: " + sampleURL);
        break;
      }
      String propName = sampleURL.substring(divPos + 1, divPos2);

      boolean isOptional = false;
      // A placeholder is optional when the nearest "[" before it has no "]" in between and the
      // nearest "]" after it has no "[" in between; the whole bracketed span then becomes one
      // part.
      int optDiv1 = sampleURL.lastIndexOf(URL_OPTIONAL_START, divPos);
      int optDiv1c = sampleURL.lastIndexOf(URL_OPTIONAL_END, divPos);
      int optDiv2 = sampleURL.indexOf(URL_OPTIONAL_END, divPos2);
      int optDiv2c = sampleURL.indexOf(URL_OPTIONAL_START, divPos2);
      if (optDiv1 != -1 && optDiv2 != -1) {
        if ((optDiv1c == -1 || optDiv1c < optDiv1) && (optDiv2c == -1 || optDiv2c > optDiv2)) {
          divPos = optDiv1;
          divPos2 = optDiv2;
          isOptional = true;
        }
      }

      // Literal text between the previous part and this one is added only when it is not empty.
      if (divPos > offsetPos) {
        metaURL.urlComponents.add(sampleURL.substring(offsetPos, divPos));
      }
      metaURL.urlComponents.add(sampleURL.substring(divPos, divPos2 + 1));
      metaURL.availableProperties.add(propName);
      if (!isOptional) {
        metaURL.requiredProperties.add(propName);
      }

      // Scanning resumes after the closing brace or bracket, so a second placeholder inside the
      // same optional part is not recorded.
      offsetPos = divPos2 + 1;
    }

    return metaURL;
  }
}
