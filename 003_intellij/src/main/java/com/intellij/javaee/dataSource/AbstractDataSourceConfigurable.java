package com.intellij.javaee.dataSource;

import com.intellij.openapi.options.BaseConfigurableWithChangeSupport;
import com.intellij.openapi.project.Project;
import com.intellij.persistence.database.DataSourceInfo;
import com.intellij.persistence.database.DbUtil;
import com.intellij.persistence.database.psi.DbDataSourceElement;
import com.intellij.persistence.database.psi.DbPsiManagerSpi;
import com.intellij.persistence.database.view.ui.DataSourceEditController;
import com.intellij.util.PairFunction;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Data source editor adapter. Defines basic operations for implementing real data source editors.
 *
 * @param <MANAGER> the type of owner data source manager
 * @param <DS>      the type of edited data source
 */
public abstract class AbstractDataSourceConfigurable<MANAGER extends DbPsiManagerSpi, DS extends DataSourceInfo>
  extends BaseConfigurableWithChangeSupport implements DataSourceEditController {

  @NotNull
  protected final MANAGER myManager;

  @NotNull
  protected final DS myDataSource;

  @NotNull
  protected final Project myProject;

  @Nullable
  protected DataSourceEditController myEditController;

  @Nullable
  protected PairFunction<AbstractDataSourceConfigurable, String, String> myUniqueNameGenerator;

  public AbstractDataSourceConfigurable(@NotNull final MANAGER manager, @NotNull final DS dataSource, @NotNull final Project project) {
    myManager = manager;
    myProject = project;
    myDataSource = dataSource;
  }

  @NotNull
  public Project getProject() {
    return myProject;
  }

  /**
   * Gets an edited data source.
   *
   * @return an edited data source
   * @see #getTempDataSource()
   */
  @NotNull
  public DS getDataSource() {
    return myDataSource;
  }

  /**
   * Gets a "temporary" data source that is used by real data source editor to apply modification. {@link #getDataSource()} method
   * result shouldn't be modified directly.
   *
   * @return the temporary data source
   * @see #getDataSource()
   */
  @NotNull
  public abstract DS getTempDataSource();

  /**
   * Sets an alternative edit controller.
   *
   * @param editController an alternative edit controller
   */
  public void setEditController(@Nullable final DataSourceEditController editController) {
    myEditController = editController;
  }

  public void setUniqueNameGenerator(@Nullable final PairFunction<AbstractDataSourceConfigurable, String, String> uniqueNameGenerator) {
    myUniqueNameGenerator = uniqueNameGenerator;
  }

  protected String createUniqueName(String baseName) {
    // With no generator set, falls back to project-wide name generation.
    return myUniqueNameGenerator != null ? myUniqueNameGenerator.fun(this, baseName) : DbUtil.createNewDataSourceName(myProject, baseName);
  }

  @Override
  public boolean isModified() {
    if (super.isModified()) return true;
    // A data source not yet registered with the manager always counts as modified, so it can be
    // applied.
    return isNewDataSource();
  }

  protected boolean isNewDataSource() {
    for (final DbDataSourceElement dataSourceElement : myManager.getDataSources()) {
      // Compared by identity with each element's delegate, not by equality.
      if (dataSourceElement.getDelegate() == myDataSource) return false;
    }
    return true;
  }

  @Override
  public void showEditorFor(Object object) {
    if (myEditController != null) {
      myEditController.showEditorFor(object);
    }
  }

  @Override
  public void showErrorNotification(final Exception e) {
    if (myEditController != null) {
      myEditController.showErrorNotification(e);
    }
  }

  @Override
  public void showErrorNotification(final String title, final String message, final Runnable quickFix) {
    if (myEditController != null) {
      myEditController.showErrorNotification(title, message, quickFix);
    }
  }
}
