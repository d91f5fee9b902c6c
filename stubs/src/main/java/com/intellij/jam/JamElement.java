// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.jam;

/** Marks model elements read from Java annotations (as opposed to XML models). */
public interface JamElement {
}
