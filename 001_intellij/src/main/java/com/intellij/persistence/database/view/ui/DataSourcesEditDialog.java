/*
 * Shows a modal dialog for editing data sources and drivers, backed by one DataSourceSettings
 * object that a composite configurable hands to its settings editor. Two static entry points build
 * the settings, optionally seed them with new data sources, then show the dialog. One entry point
 * seeds a single new data source; the other turns data-source descriptions found in files into new
 * data sources and drivers. Pressing OK applies the edits first, then runs driver detection and a
 * refresh for the project.
 */
package com.intellij.persistence.database.view.ui;

import com.intellij.javaee.dataSource.DatabaseDriver;
import com.intellij.javaee.dataSource.DatabaseDriverManager;
import com.intellij.javaee.module.view.dataSource.LocalDataSource;
import com.intellij.openapi.options.SettingsEditorConfigurable;
import com.intellij.openapi.options.ex.SingleConfigurableEditor;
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
  /**
   * Private so that the dialog is only built through the static entry points, after the settings
   * have been filled.
   */
  private DataSourcesEditDialog(@NotNull final DbPsiFacade facade, @NotNull final DataSourceSettings settings) {
    super(facade.getProject(), new DataSourcesCompositeConfigurable(settings));

    setTitle("Data Sources and Drivers");
    setHorizontalStretch(1.3f);
  }

  public static void showDataSourcesEditor(@NotNull final DbPsiFacade facade,
                                           @Nullable final DbDataSourceElement currentDataSource,
                                           boolean addNew) {
    final DataSourceSettings settings = new DataSourceSettings(facade, currentDataSource);
    // When addNew is set, a new data source is added before the dialog opens, with the current
    // data source passed along to addNewDataSource.
    if (addNew) {
      settings.addNewDataSource(currentDataSource);
    }
    final DataSourcesEditDialog dialog = new DataSourcesEditDialog(facade, settings);
    dialog.show();
  }

  public static void showDataSourcesEditor(@NotNull final DbPsiFacade facade,
                                           @NotNull Collection<Pair<PsiElement, DataSourceInfoProvider.DataSourceInfo>> fileDataSources) {
    final DataSourceSettings settings = new DataSourceSettings(facade, null);
    // Data sources are only created when the facade has a DefaultDbPsiManager; without one the
    // dialog opens with no new entries.
    DefaultDbPsiManager manager = ContainerUtil.findInstance(facade.getDbManagers(), DefaultDbPsiManager.class);
    if (manager != null) {
      for (Pair<PsiElement, DataSourceInfoProvider.DataSourceInfo> pair : fileDataSources) {
        final DataSourceInfoProvider.DataSourceInfo info = pair.getSecond();
        String driver = ContainerUtil.getFirstItem(info.getDriverVariants());
        String url = ContainerUtil.getFirstItem(info.getUrlVariants());
        // Only the first driver and first URL variant are used, and an entry lacking either is
        // skipped entirely.
        if (!StringUtil.isEmpty(driver) && !StringUtil.isEmpty(url)) {
          LocalDataSource dataSource = new LocalDataSource(info.getName(),
                                                           driver,
                                                           url,
                                                           ContainerUtil.getFirstItem(info.getUserNameVariants()),
                                                           ContainerUtil.getFirstItem(info.getPasswordVariants()));
          final Collection<String> jars = info.getDriverJarsVariants();
          if (jars != null && !jars.isEmpty()) {
            List<SimpleClasspathElement> classpathElements = new ArrayList<SimpleClasspathElement>();
            for (String jar : jars) {
              // resolve as a local path first, then as a VFS url
              VirtualFile file = LocalFileFinder.findFile(jar);
              if (file == null) {
                file = VirtualFileManager.getInstance().findFileByUrl(jar);
              }
              if (file != null) {
                classpathElements.addAll(SimpleClasspathElementFactory.createElements(file.getUrl()));
              }
              else {
                classpathElements.addAll(SimpleClasspathElementFactory.createElements(jar));
              }
            }
            dataSource.setClasspathElements(classpathElements);
          }
          // Runs after the classpath is set; if no driver is then found, an empty driver class
          // skips this entry.
          dataSource.init();
          if (dataSource.getDatabaseDriver() == null) {
            if (StringUtil.isEmpty(dataSource.getDriverClass())) {
              continue;
            }
            DatabaseDriver databaseDriver = null;
            // Drivers added in earlier iterations are reused by class name, so two entries with
            // the same driver class share one new driver instead of creating two.
            for (DatabaseDriver newDriver : settings.getNewDrivers()) {
              if (dataSource.getDriverClass().equals(newDriver.getDriverClass())) {
                databaseDriver = newDriver;
                break;
              }
            }
            if (databaseDriver == null) {
              // The new driver gets the driver class for two of its arguments, plus the data
              // source URL, and is registered in the settings so later entries find it.
              databaseDriver = DatabaseDriverManager.getInstance().createDriver(null, dataSource.getDriverClass(), dataSource.getDriverClass(), dataSource.getUrl());
              settings.addNewDriver(databaseDriver);
            }
            dataSource.setDatabaseDriver(databaseDriver);
          }
          // Assumes the facade is a DbPsiFacadeImpl; the wrapper is tied to the file element in
          // pair.first.
          DbDataSourceElement element = ((DbPsiFacadeImpl)facade).createDataSourceWrapperElement(dataSource, manager);
          settings.addNewDataSource(element, pair.first);
          // Only the first added data source becomes the current selection, e.g. three entries
          // leave the first one selected.
          if (settings.getNewDataSources().size() == 1) {
            settings.setCurrentDataSource(element);
          }
        }
      }
    }

    final DataSourcesEditDialog dialog = new DataSourcesEditDialog(facade, settings);
    dialog.show();
  }

  public void dispose() {
    super.dispose();
  }

  /**
   * Key under which the dialog's size and position are remembered between openings.
   */
  protected String getDimensionServiceKey() {
    return "#com.intellij.execution.impl.EditConfigurationsDialog";
  }

  public void setOKActionEnabled(final boolean isEnabled) {
    super.setOKActionEnabled(isEnabled);
  }

  protected void doOKAction() {
    // Settings are applied by the superclass first, so detection sees the edited data sources.
    super.doOKAction();
    DataSourceConfigUtil.detectDriverAndRefresh(getProject());
  }

  private static class DataSourcesCompositeConfigurable extends SettingsEditorConfigurable<DataSourceSettings> {

    public DataSourcesCompositeConfigurable(final DataSourceSettings settings) {
      super(new DataSourceSettingsEditor(settings), settings);
    }

    public String getDisplayName() {
      return "Data sources";
    }

    public String getHelpTopic() {
      // Falls back to a fixed topic when the editor reports none for its current page.
      String helpTopic = ((DataSourceSettingsEditor)getEditor()).getHelpTopic();
      if (helpTopic == null) {
        helpTopic = "reference.tools.datasource.properties";
      }
      return helpTopic;
    }

    public boolean isModified() {
      // Modified whenever any sub-editor inside the settings editor reports a change.
      return ((DataSourceSettingsEditor)getEditor()).isAnyEditorModified();
    }
  }
}
