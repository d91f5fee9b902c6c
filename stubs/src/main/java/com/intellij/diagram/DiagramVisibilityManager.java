// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.diagram;

/** Which levels of visibility (such as public or private members) a diagram shows. */
public interface DiagramVisibilityManager {
}
