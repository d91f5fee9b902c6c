/*
 * Holds the database view's display flags as a per-project service persisted in the workspace
 * file. getState returns the instance itself, so the public fields are what gets saved, and
 * loadState copies saved values back onto it.
 */
package com.intellij.persistence.database.view;

import com.intellij.openapi.components.PersistentStateComponent;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.components.State;
import com.intellij.openapi.components.Storage;
import com.intellij.openapi.project.Project;
import com.intellij.util.xmlb.XmlSerializerUtil;

import org.jetbrains.annotations.NotNull;

@State(
    name = "DatabaseView",
    storages = {
      @Storage(
        file = "$WORKSPACE_FILE$"
      )
    }
)
public class DatabaseViewOptions implements PersistentStateComponent<DatabaseViewOptions> {

  public boolean SHOW_TOOLBAR = true;
  // Read by DbNodeDescriptor to pick bare or qualified names and to decide whether a data source
  // shows its single schema.
  public boolean FLATTEN = false;
  public boolean GROUP_BY_TYPE = true;
  public boolean SORT_CHILDREN = false;
  public boolean SHOW_TABLE_CONSTRAINTS = true;

  public static DatabaseViewOptions getViewOptions(@NotNull Project project) {
    return ServiceManager.getService(project, DatabaseViewOptions.class);
  }

  @Override
  public DatabaseViewOptions getState() {
    return this;
  }

  @Override
  public void loadState(DatabaseViewOptions options){
    // Copies field values into the existing service instance instead of replacing it, so callers
    // holding this object see the loaded values.
    XmlSerializerUtil.copyBean(options, this);
  }
}
