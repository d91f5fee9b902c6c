// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.ui.content;

public class ContentManagerAdapter implements ContentManagerListener {
}
