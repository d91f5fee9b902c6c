// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.javaee.model.common;

/** The older name of a framework model element, kept by the host beside the newer one. */
public interface CommonModelElement extends com.intellij.jam.model.common.CommonModelElement {
}
