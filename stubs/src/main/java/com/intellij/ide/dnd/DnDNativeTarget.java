// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.ide.dnd;

/** A target that also takes drags from outside the program (such as files). */
public interface DnDNativeTarget extends DnDTarget {
}
