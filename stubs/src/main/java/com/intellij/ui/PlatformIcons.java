// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.ui;

/** The platform icons that {@link IconManager} hands out. */
public enum PlatformIcons {
  Property, Class, Method, Field, Parameter, Variable, Package, Folder, File
}
