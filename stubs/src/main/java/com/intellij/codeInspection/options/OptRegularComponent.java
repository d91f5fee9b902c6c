// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.codeInspection.options;

/** A control of an inspection's options page. */
public interface OptRegularComponent {
}
