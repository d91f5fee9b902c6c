package com.intellij.persistence;

import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Finds data sources described in a project's files (the program's extension point). Each found
 * data source comes with the element that describes it; Import Data Sources lists them all and the
 * config watcher keeps the ones of watched providers up to date.
 */
public abstract class DataSourceInfoProvider {
  public static final ExtensionPointName<DataSourceInfoProvider> EP_NAME =
    ExtensionPointName.create("com.intellij.persistence.dataSourceInfoProvider");

  public abstract Collection<Pair<PsiElement, DataSourceInfo>> getDataSources(Project project);

  /**
   * One variant per value; null or blank values give no variant. No URL, no data source: null.
   */
  @Nullable
  protected static DataSourceInfo getInfo(@NonNls String type,
                                          String name,
                                          @Nullable String driverClass,
                                          @Nullable String url,
                                          @Nullable String userName,
                                          @Nullable String password) {
    return getInfo(type, name, variants(driverClass), variants(url), variants(userName), variants(password));
  }

  /**
   * The variants of each setting as found, first one preferred. No URL variant, no data source:
   * null.
   */
  @Nullable
  protected static DataSourceInfo getInfo(@NonNls String type,
                                          String name,
                                          @Nullable Collection<String> driverVariants,
                                          @Nullable Collection<String> urlVariants,
                                          @Nullable Collection<String> userNameVariants,
                                          @Nullable Collection<String> passwordVariants) {
    if (urlVariants == null || urlVariants.isEmpty()) return null;
    return new DefaultDataSourceInfo(type, name, driverVariants, urlVariants, userNameVariants, passwordVariants,
                                     Collections.<String>emptyList());
  }

  @NotNull
  private static List<String> variants(@Nullable String value) {
    return StringUtil.isEmptyOrSpaces(value) ? Collections.<String>emptyList() : Collections.singletonList(value);
  }

  /**
   * A data source as found in a file: its name and, for each connection setting, the values that
   * may hold it.
   */
  public interface DataSourceInfo {
    String getName();

    @NotNull
    Collection<String> getDriverVariants();

    @NotNull
    Collection<String> getUrlVariants();

    @NotNull
    Collection<String> getUserNameVariants();

    @NotNull
    Collection<String> getPasswordVariants();

    /**
     * Each variant is a class path of driver files joined with File.pathSeparator.
     */
    @NotNull
    Collection<String> getDriverJarsVariants();
  }

  public static class DefaultDataSourceInfo implements DataSourceInfo {
    private final String myType;
    private final String myName;
    private final Collection<String> myDriverVariants;
    private final Collection<String> myUrlVariants;
    private final Collection<String> myUserNameVariants;
    private final Collection<String> myPasswordVariants;
    private final Collection<String> myDriverJarsVariants;

    public DefaultDataSourceInfo(@NonNls String type,
                                 String name,
                                 @Nullable Collection<String> driverVariants,
                                 @Nullable Collection<String> urlVariants,
                                 @Nullable Collection<String> userNameVariants,
                                 @Nullable Collection<String> passwordVariants,
                                 @Nullable Collection<String> driverJarsVariants) {
      myType = type;
      myName = name;
      myDriverVariants = copy(driverVariants);
      myUrlVariants = copy(urlVariants);
      myUserNameVariants = copy(userNameVariants);
      myPasswordVariants = copy(passwordVariants);
      myDriverJarsVariants = copy(driverJarsVariants);
    }

    @NotNull
    private static Collection<String> copy(@Nullable Collection<String> values) {
      return values == null ? Collections.<String>emptyList() : Collections.unmodifiableList(new ArrayList<String>(values));
    }

    /**
     * Where the data source was found, e.g. "tomcat.resource" or "jdbc.properties".
     */
    public String getType() {
      return myType;
    }

    public String getName() {
      return myName;
    }

    @NotNull
    public Collection<String> getDriverVariants() {
      return myDriverVariants;
    }

    @NotNull
    public Collection<String> getUrlVariants() {
      return myUrlVariants;
    }

    @NotNull
    public Collection<String> getUserNameVariants() {
      return myUserNameVariants;
    }

    @NotNull
    public Collection<String> getPasswordVariants() {
      return myPasswordVariants;
    }

    @NotNull
    public Collection<String> getDriverJarsVariants() {
      return myDriverJarsVariants;
    }

    @Override
    public String toString() {
      return myName + " " + myUrlVariants;
    }
  }
}
