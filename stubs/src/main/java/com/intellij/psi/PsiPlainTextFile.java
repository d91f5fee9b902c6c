// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.psi;

/** A file of plain text: one leaf holding all of it. */
public interface PsiPlainTextFile extends PsiFile {
}
