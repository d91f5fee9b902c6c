// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.codeInspection;

/** An inspection of the languages that have a UAST view (Java, Kotlin). */
public abstract class AbstractBaseUastLocalInspectionTool extends LocalInspectionTool {
}
