// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.lang.properties.psi;

import com.intellij.lang.properties.IProperty;
import com.intellij.psi.PsiNamedElement;

/** The element of a key = value entry; its name is the key. */
public interface Property extends IProperty, PsiNamedElement {
}
