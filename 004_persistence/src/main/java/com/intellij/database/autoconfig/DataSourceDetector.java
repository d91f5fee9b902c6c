package com.intellij.database.autoconfig;

import com.intellij.javaee.dataSource.DataSource;
import com.intellij.javaee.dataSource.DataSourceManager;
import com.intellij.openapi.application.ApplicationNamesInfo;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.module.ModuleUtilCore;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Comparing;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.persistence.database.autoconfig.DataSourceInfoProviderEx;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The newer form of a data-source info provider: a detector hands each data source it finds to a
 * builder, one setting at a time, and commits it. It stands on the program's extension point like
 * every provider, so its data sources join the Import list, and the config watcher keeps them up to
 * date when the files describing them change.
 */
public abstract class DataSourceDetector extends DataSourceInfoProviderEx {
  /**
   * Hands each data source described in the project's files to the builder.
   */
  public abstract void collectDataSources(@NotNull Project project, @NotNull Builder builder);

  @Override
  public Collection<Pair<PsiElement, DataSourceInfo>> getDataSources(Project project) {
    final List<Pair<PsiElement, DataSourceInfo>> result = new ArrayList<Pair<PsiElement, DataSourceInfo>>();
    collectDataSources(project, new Builder(result));
    return result;
  }

  /**
   * A file matters when a data source is found in it.
   */
  @Override
  protected boolean isRelevantFile(@NotNull PsiFile mayBeConfigFile) {
    for (Pair<PsiElement, DataSourceInfo> pair : getDataSources(mayBeConfigFile.getProject())) {
      final PsiElement origin = pair.first;
      if (origin != null && Comparing.equal(origin.getContainingFile(), mayBeConfigFile)) return true;
    }
    return false;
  }

  /**
   * The data sources found in the module's files. Without forceAll (the config watcher) only those
   * the project already has by name: imported data sources are kept up to date, none is added
   * unasked; Import Data Sources lists them all.
   */
  @Override
  protected void createDataSources(@NotNull Module module,
                                   @NotNull Collection<Pair<PsiElement, DataSourceInfo>> result,
                                   boolean forceAll) {
    final DataSourceManager manager = DataSourceManager.getInstance(module.getProject());
    for (Pair<PsiElement, DataSourceInfo> pair : getDataSources(module.getProject())) {
      if (pair.first != null && module.equals(ModuleUtilCore.findModuleForPsiElement(pair.first)) &&
          (forceAll || manager.getDataSourceByName(pair.second.getName()) != null)) {
        result.add(pair);
      }
    }
  }

  @Override
  public void dataSourceCreated(@Nullable Module module,
                                @NotNull DataSource dataSource,
                                @NotNull Pair<PsiElement, DataSourceInfo> pair) {
  }

  @Override
  protected String getNotificationId() {
    return getClass().getSimpleName();
  }

  @Override
  public String getNotificationTitle() {
    return "Database Drivers Required";
  }

  @Override
  public String getNotificationMessage() {
    return "<html><body><font face=\"verdana\">\n" +
           "   <font size=\"3\">Additional drivers are required for " + ApplicationNamesInfo.getInstance().getProductName() + "<br>\n" +
           "   to connect to the database<br>\n" +
           "   <a href=\"create\">Download drivers</a><br>\n" +
           "</font></font></body></html>";
  }

  /**
   * The connection settings a builder takes.
   */
  public enum Property {
    DRIVER_CLASS, URL, USERNAME, PASSWORD
  }

  /**
   * Gathers the settings of one data source at a time; commit adds it to what the detector found
   * (when it has a URL) and starts the next one afresh.
   */
  public static class Builder {
    private final Collection<Pair<PsiElement, DataSourceInfo>> myResult;
    private final Map<Property, List<String>> myValues = new EnumMap<Property, List<String>>(Property.class);
    private String myName;
    private String myComment;
    private PsiElement myOrigin;

    public Builder(@NotNull Collection<Pair<PsiElement, DataSourceInfo>> result) {
      myResult = result;
    }

    @NotNull
    public Builder withName(@Nullable String name) {
      myName = name;
      return this;
    }

    @NotNull
    public Builder withDriverClass(@Nullable String driverClass) {
      return with(Property.DRIVER_CLASS, driverClass);
    }

    @NotNull
    public Builder withUrl(@Nullable String url) {
      return with(Property.URL, url);
    }

    @NotNull
    public Builder withUser(@Nullable String user) {
      return with(Property.USERNAME, user);
    }

    @NotNull
    public Builder withPassword(@Nullable String password) {
      return with(Property.PASSWORD, password);
    }

    /**
     * Where the data source was found, e.g. "Tomcat.Resource".
     */
    @NotNull
    public Builder withComment(@Nullable @NonNls String comment) {
      myComment = comment;
      return this;
    }

    /**
     * The element that describes the data source.
     */
    @NotNull
    public Builder withOrigin(@Nullable PsiElement origin) {
      myOrigin = origin;
      return this;
    }

    /**
     * Adds a value of the setting; each value is a variant, the first one preferred. Null or blank
     * values are left out.
     */
    @NotNull
    public Builder with(@NotNull Property property, @Nullable String value) {
      if (!StringUtil.isEmptyOrSpaces(value)) {
        List<String> values = myValues.get(property);
        if (values == null) {
          values = new ArrayList<String>();
          myValues.put(property, values);
        }
        values.add(value);
      }
      return this;
    }

    public void commit(@Nullable @NonNls String comment, @Nullable PsiElement origin) {
      withComment(comment).withOrigin(origin).commit();
    }

    public void commit() {
      final List<String> urls = values(Property.URL);
      if (!urls.isEmpty()) {
        myResult.add(Pair.<PsiElement, DataSourceInfo>create(myOrigin, new DefaultDataSourceInfo(
          myComment, myName, values(Property.DRIVER_CLASS), urls, values(Property.USERNAME), values(Property.PASSWORD), null)));
      }
      myValues.clear();
      myName = null;
      myComment = null;
      myOrigin = null;
    }

    @NotNull
    private List<String> values(@NotNull Property property) {
      final List<String> values = myValues.get(property);
      return values == null ? new ArrayList<String>() : values;
    }
  }
}
