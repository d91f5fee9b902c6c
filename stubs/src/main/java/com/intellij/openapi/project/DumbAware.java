// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.openapi.project;

/** Marks what may run while indexes are being built (the stand-in never builds them, so always). */
public interface DumbAware {
}
