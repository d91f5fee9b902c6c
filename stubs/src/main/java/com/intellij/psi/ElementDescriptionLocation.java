// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.psi;

/** Where an element's description is shown (its kind tells how long the description is). */
public abstract class ElementDescriptionLocation {
}
