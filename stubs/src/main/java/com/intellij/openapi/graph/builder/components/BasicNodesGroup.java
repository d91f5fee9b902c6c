// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.openapi.graph.builder.components;

import com.intellij.openapi.graph.builder.NodesGroup;
import com.intellij.openapi.graph.view.hierarchy.GroupNodeRealizer;
import org.jetbrains.annotations.Nullable;

/** A group with a name, drawn by a plain frame with the name as its label. */
public class BasicNodesGroup implements NodesGroup {
  private final String myName;
  private boolean myClosed;

  public BasicNodesGroup(String name) {
    myName = name;
  }

  @Override
  public String getGroupName() {
    return myName;
  }

  @Nullable
  @Override
  public GroupNodeRealizer getGroupNodeRealizer() {
    GroupNodeRealizer realizer = new GroupNodeRealizer();
    realizer.getLabel().setText(myName);
    return realizer;
  }

  @Override
  public boolean isClosed() {
    return myClosed;
  }

  @Override
  public void setClosed(boolean closed) {
    myClosed = closed;
  }
}
