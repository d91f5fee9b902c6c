// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.openapi.graph.view.hierarchy;

import com.intellij.openapi.graph.view.NodeRealizer;

/** How a group of nodes is drawn: a frame around its members, filled, with its label. */
public class GroupNodeRealizer extends NodeRealizer {
}
