/*
 * Describes a JDBC driver definition as a node in a tree, with a container and children, plus its
 * class name, URL templates, connection parameters, options and downloadable classpath.
 * OPTIONS_MAP indexes the three option keys by their string form so an option can be found by
 * name. The PARAM_ constants name connection parameters such as host and port, and generateUrl and
 * parseUrlProperties convert between such name-value maps and JDBC URL strings.
 */
package com.intellij.javaee.dataSource;

import com.intellij.openapi.util.KeyWithDefaultValue;
import com.intellij.persistence.database.DataSourceTemplate;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.containers.Convertor;
import com.intellij.util.ui.classpath.SimpleClasspathElement;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;

public interface DatabaseDriver extends DataSourceTemplate {

  /**
   * Option keys with their default values: auth supported true, local false, auto sync true.
   */
  public final static KeyWithDefaultValue<Boolean> OPTION_AUTH_SUPPORTED = KeyWithDefaultValue.create("auth-supported", true);
  public final static KeyWithDefaultValue<Boolean> OPTION_LOCAL = KeyWithDefaultValue.create("local", false);
  public final static KeyWithDefaultValue<Boolean> OPTION_AUTO_SYNC = KeyWithDefaultValue.create("auto-sync", true);

  /**
   * Built once when the interface is initialized, keyed by each key's toString.
   */
  public final static Map<String, KeyWithDefaultValue<?>> OPTIONS_MAP = ContainerUtil.newMapFromValues(
    Arrays.<KeyWithDefaultValue<?>>asList(OPTION_AUTH_SUPPORTED, OPTION_LOCAL, OPTION_AUTO_SYNC).iterator(), 
    new Convertor<KeyWithDefaultValue<?>, String>() {
      @Override
      public String convert(KeyWithDefaultValue<?> o) {
        return o.toString();
      }
    });

  /**
   * Parameter names for the host, port, server, database, path and file parts of a connection.
   */
  public final static String PARAM_SERVER_HOST = "host";
  public final static String PARAM_SERVER_PORT = "port";
  public final static String PARAM_SERVER_NAME = "server";
  public final static String PARAM_DATABASE_NAME = "database";
  public final static String PARAM_DATABASE_PATH = "path";
  public final static String PARAM_DATABASE_FILE = "file";
  
  /** @return the container of this driver */
  DatabaseDriver getContainer();

  boolean isPredefined();

  boolean isInstantiable();

  String getId();

  @Override
  @NotNull String getName();

  /** @return the driver class name */
  String getDriverClass();

  /** @return URL templates supported by this driver */
  Collection<String> getUrlTemplates();

  Collection<String> getSupportedParameters();

  boolean matchesUrl(String url);

  boolean isUrlWellFormed(String url);

  String getDefaultPort();

  /**
   * Generates JDBC URL for the specified parameters
   * @param parameters name-value pairs
   * @return JDBC URL string
   */
  String generateUrl(Map<String, String> parameters);

  /**
   * Parses the specified JDBC URL according to the supported URL templates
   * @param url the source
   * @return a map of name-value pairs
   */
  Map<String, String> parseUrlProperties(String url);

  String getDialect();

  String getIconName();

  Map<String, String> getDriverProperties();

  <T> T getOption(@NotNull final KeyWithDefaultValue<T> key);

  <T> void setOption(@NotNull final KeyWithDefaultValue<T> key, T value);

  String getVmOptions();

  boolean isDownloaded();

  void downloadDriver(JComponent parentComponent, Runnable callback);

  String getArtifactName();

  List<SimpleClasspathElement> getClasspathElements();

  List<? extends DatabaseDriver> getChildren();

  boolean isChild(DatabaseDriver child);
}
