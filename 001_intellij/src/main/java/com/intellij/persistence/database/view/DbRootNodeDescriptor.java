/*
 * Marks the top of a database tree and carries the options object that descendants reach by
 * walking up their parents, so each tree can use its own option set.
 */
package com.intellij.persistence.database.view;

import com.intellij.ide.util.treeView.NodeDescriptor;
import com.intellij.persistence.database.psi.DbElement;

public class DbRootNodeDescriptor extends DbNodeDescriptor {
  private final DatabaseViewOptions myViewOptions;

  public DbRootNodeDescriptor(DbElement element, NodeDescriptor parentDescriptor, DatabaseViewOptions viewOptions) {
    super(element, parentDescriptor);
    myViewOptions = viewOptions;
  }

  @Override
  public DatabaseViewOptions getViewOptions() {
    return myViewOptions;
  }
}
