/*
 * Shows a dialog for editing data sources and drivers, built on a DataSourceSettings object that
 * the two static entry points fill before showing it. The first entry point works around one given
 * data source and can mark it as new. The second turns detected data source infos, each paired
 * with the PSI element it came from, into new local data sources, creating new drivers by class
 * name when none is resolved. After the base OK handling, driver detection and refresh run for the
 * project. The nested configurable wraps a DataSourceSettingsEditor and reports modification from
 * it.
 */
package com.intellij.persistence.database.view.ui;

import com.intellij.javaee.dataSource.DatabaseDriver;
import com.intellij.javaee.dataSource.DatabaseDriverManager;
import com.intellij.javaee.module.view.dataSource.LocalDataSource;
import com.intellij.openapi.options.SettingsEditorConfigurable;
import com.intellij.openapi.options.ex.SingleConfigurableEditor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileManager;
import com.intellij.persistence.DataSourceInfoProvider;
import com.intellij.persistence.database.autoconfig.DataSourceConfigUtil;
import com.intellij.persistence.database.psi.DbDataSourceElement;
import com.intellij.persistence.database.psi.DbPsiFacade;
import com.intellij.persistence.database.psi.DbPsiFacadeImpl;
import com.intellij.persistence.database.psi.DefaultDbPsiManager;
import com.intellij.psi.PsiElement;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.ui.classpath.SimpleClasspathElement;
import com.intellij.util.ui.classpath.SimpleClasspathElementFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.io.LocalFileFinder;

public class DataSourcesEditDialog extends SingleConfigurableEditor {
  private DataSourcesEditDialog(@NotNull DbPsiFacade psiFacade, @NotNull DataSourceSettings settings) {
    super(psiFacade.getProject(), new DataSourcesCompositeConfigurable(settings));

    setTitle("Data Sources and Drivers");
    setHorizontalStretch(1.3F);
  }

  /**
   * When createNew is true, currentDataSource is also registered as a new data source with no
   * origin; in both cases it starts as the selected one.
   */
  public static void showDataSourcesEditor(
    @NotNull DbPsiFacade dbPsiFacade,
    @Nullable DbDataSourceElement currentDataSource,
    boolean createNew) {
    final DataSourceSettings settings = new DataSourceSettings(dbPsiFacade, currentDataSource);
    if (createNew) {
      settings.addNewDataSource(currentDataSource);
    }
    DataSourcesEditDialog dialog = new DataSourcesEditDialog(dbPsiFacade, settings);
    dialog.show();
  }

  public static void showDataSourcesEditor(
    @NotNull DbPsiFacade dbPsiFacade,
    @NotNull Collection<Pair<PsiElement, DataSourceInfoProvider.DataSourceInfo>> dataSourceInfos
  ) {
    final DataSourceSettings settings = new DataSourceSettings(dbPsiFacade, null);
    // If the facade has no DefaultDbPsiManager, no infos are converted and the dialog opens with
    // no new entries and no selection.
    final DefaultDbPsiManager psiManager = ContainerUtil.findInstance(dbPsiFacade.getDbManagers(), DefaultDbPsiManager.class);
    if (psiManager != null) {
      for (Pair<PsiElement, DataSourceInfoProvider.DataSourceInfo> pair : dataSourceInfos) {
        final DataSourceInfoProvider.DataSourceInfo info = pair.second;
        // Only the first variant of the driver class, URL, user name and password is used; an info
        // whose first driver class or URL is null or empty is skipped.
        final String driverClass = ContainerUtil.getFirstItem(info.getDriverVariants());
        final String dataSourceUrl = ContainerUtil.getFirstItem(info.getUrlVariants());
        if (!StringUtil.isEmpty(driverClass) && !StringUtil.isEmpty(dataSourceUrl)) {
          LocalDataSource dataSource = new LocalDataSource(
            info.getName(),
            driverClass,
            dataSourceUrl,
            ContainerUtil.getFirstItem(info.getUserNameVariants()),
            ContainerUtil.getFirstItem(info.getPasswordVariants())
          );
          // Each jar entry is tried as a local path and then as a VFS URL; a file that is found
          // contributes its URL, otherwise the raw string goes to the factory unchanged.
          final Collection<String> driverJarsVariants = info.getDriverJarsVariants();
          if (driverJarsVariants != null && !driverJarsVariants.isEmpty()) {
            final List<SimpleClasspathElement> classpathElements = new ArrayList<SimpleClasspathElement>();
            for (String classpathElement : driverJarsVariants) {
              VirtualFile vFile = LocalFileFinder.findFile(classpathElement);
              if (vFile == null) {
                vFile = VirtualFileManager.getInstance().findFileByUrl(classpathElement);
              }

              if (vFile != null) {
                classpathElements.addAll(SimpleClasspathElementFactory.createElements(vFile.getUrl()));
              }
              else {
                // try to use original classpath element
                classpathElements.addAll(SimpleClasspathElementFactory.createElements(classpathElement));
              }
            }
            dataSource.setClasspathElements(classpathElements);
          }
          dataSource.init();
          // When init leaves no driver, the data source's driver class is matched exactly against
          // drivers created earlier in this call, so infos with the same class share one new
          // driver; an empty class skips the info and adds no data source.
          if (dataSource.getDatabaseDriver() == null) {
            final String overrideDriverClass = dataSource.getDriverClass();
            if (StringUtil.isEmpty(overrideDriverClass)) continue;

            DatabaseDriver newDriver = null;
            for (DatabaseDriver _driver : settings.getNewDrivers()) {
              if (overrideDriverClass.equals(_driver.getDriverClass())) {
                newDriver = _driver;
                break;
              }
            }
            if (newDriver == null) {
              newDriver = DatabaseDriverManager.getInstance().createDriver(null, dataSource.getDriverClass(), dataSource.getDriverClass(), dataSource.getUrl());
              settings.addNewDriver(newDriver);
            }
            dataSource.setDatabaseDriver(newDriver);
          }
          // The new wrapper element is registered with the PSI element it came from as its origin.
          final DbDataSourceElement newDataSource = ((DbPsiFacadeImpl)dbPsiFacade).createDataSourceWrapperElement(dataSource, psiManager);
          settings.addNewDataSource(newDataSource, pair.first);
          // The first data source that is actually added becomes the selection; for example, with
          // three infos where the first has an empty URL, the second is selected.
          if (settings.getNewDataSources().size() == 1) {
            settings.setCurrentDataSource(newDataSource);
          }
        }
      }
    }

    DataSourcesEditDialog dialog = new DataSourcesEditDialog(dbPsiFacade, settings);
    dialog.show();
  }

  @Override
  public void dispose() {
    super.dispose();
  }

  /**
   * A fixed key, so this dialog shares its remembered size and position with anything else that
   * uses the same key.
   */
  @Override
  protected String getDimensionServiceKey() {
    return "#com.intellij.execution.impl.EditConfigurationsDialog";
  }

  @Override
  public void setOKActionEnabled(boolean isEnabled) {
    super.setOKActionEnabled(isEnabled);
  }

  /**
   * Driver detection and refresh run only after the base OK handling has finished.
   */
  protected void doOKAction() {
    super.doOKAction();
    final Project project = getProject();
    DataSourceConfigUtil.detectDriverAndRefresh(project);
  }

  /**
   * The same settings object is handed to both the editor and the base configurable, so both see
   * one shared state.
   */
  private static class DataSourcesCompositeConfigurable extends SettingsEditorConfigurable<DataSourceSettings> {
    public DataSourcesCompositeConfigurable(final DataSourceSettings settings) {
      super(new DataSourceSettingsEditor(settings), settings);
    }

    public String getDisplayName() {
      return "Data sources";
    }

    /**
     * Prefers the editor's current help topic and falls back to a fixed data source properties
     * topic when the editor returns null.
     */
    public String getHelpTopic() {
      String base = ((DataSourceSettingsEditor)getEditor()).getHelpTopic();
      if (base == null) {
        base = "reference.tools.datasource.properties";
      }
      return base;
    }

    /**
     * Reports a change whenever the settings editor says that any of its inner editors is
     * modified.
     */
    @Override
    public boolean isModified() {
      return ((DataSourceSettingsEditor)getEditor()).isAnyEditorModified();
    }
  }
}
