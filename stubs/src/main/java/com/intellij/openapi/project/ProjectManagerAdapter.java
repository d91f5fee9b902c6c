// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.openapi.project;

public abstract class ProjectManagerAdapter implements ProjectManagerListener {
}
