// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.openapi.graph.view;

/** An edge drawn as a straight line between the borders of its nodes. */
public class PolyLineEdgeRealizer extends EdgeRealizer {
}
