package com.intellij.persistence.database.autoconfig;

import com.intellij.javaee.dataSource.DataSource;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.module.ModuleManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Pair;
import com.intellij.persistence.DataSourceInfoProvider;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A provider the config watcher keeps up to date: it finds data sources per module, says which
 * changed files matter to it, and names the notice shown for data sources it adds.
 */
public abstract class DataSourceInfoProviderEx extends DataSourceInfoProvider {
  /**
   * Whether a change of this file can change what the provider finds.
   */
  protected abstract boolean isRelevantFile(@NotNull PsiFile mayBeConfigFile);

  /**
   * Adds the data sources described in the module's files to the result.
   */
  protected abstract void createDataSources(@NotNull Module module,
                                            @NotNull Collection<Pair<PsiElement, DataSourceInfo>> result,
                                            boolean forceAll);

  /**
   * Told of each data source the watcher created or updated from one of this provider's infos.
   */
  public abstract void dataSourceCreated(@Nullable Module module,
                                         @NotNull DataSource dataSource,
                                         @NotNull Pair<PsiElement, DataSourceInfo> pair);

  protected abstract String getNotificationId();

  public abstract String getNotificationTitle();

  public abstract String getNotificationMessage();

  /**
   * What every module of the project describes.
   */
  public Collection<Pair<PsiElement, DataSourceInfo>> getDataSources(Project project) {
    final List<Pair<PsiElement, DataSourceInfo>> result = new ArrayList<Pair<PsiElement, DataSourceInfo>>();
    for (Module module : ModuleManager.getInstance(project).getModules()) {
      createDataSources(module, result, true);
    }
    return result;
  }
}
