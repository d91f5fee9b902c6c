// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.diagram;

/** A diagram without visibility levels. */
public class EmptyDiagramVisibilityManager implements DiagramVisibilityManager {
}
