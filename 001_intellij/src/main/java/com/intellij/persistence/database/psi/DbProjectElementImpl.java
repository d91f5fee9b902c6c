package com.intellij.persistence.database.psi;

import com.intellij.openapi.project.Project;
import com.intellij.util.Processor;
import com.intellij.util.containers.ContainerUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The root element of a project's database tree. Its children are the data sources the facade
 * lists; it has no parent, data source or delegate of its own.
 */
public class DbProjectElementImpl extends DbElementImpl implements DbProjectElement {
  private final Project myProject;

  public DbProjectElementImpl(@NotNull Project project) {
    myProject = project;
  }

  @NotNull
  @Override
  public Project getProject() {
    return myProject;
  }

  @Override
  public String getName() {
    return myProject.getName();
  }

  @NotNull
  @Override
  public DbElementType getType() {
    return DbElementType.PROJECT;
  }

  @Nullable
  @Override
  public DbElement getDbParent() {
    return null;
  }

  @Override
  public DbPsiManager getDbManager() {
    return null;
  }

  @Override
  public boolean processDbChildren(@NotNull Processor<? super DbElement> processor) {
    return ContainerUtil.process(DbPsiFacade.getInstance(myProject).getDataSources(), processor);
  }

  @Override
  public boolean isValid() {
    return !myProject.isDisposed();
  }

  @Override
  public boolean isWritable() {
    return true;
  }

  @Override
  public String getLocationString() {
    return null;
  }
}
