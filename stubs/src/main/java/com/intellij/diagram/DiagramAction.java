// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.diagram;

import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.graph.builder.GraphBuilder;
import org.jetbrains.annotations.Nullable;

/** An action on a diagram. */
public abstract class DiagramAction extends AnAction {
  /** The builder of the diagram view the event comes from. */
  @Nullable
  public static DiagramBuilder getBuilder(AnActionEvent e) {
    Object builder = e.getDataContext().getData(GraphBuilder.DATA_KEY);
    return builder instanceof DiagramBuilder ? (DiagramBuilder)builder : null;
  }
}
