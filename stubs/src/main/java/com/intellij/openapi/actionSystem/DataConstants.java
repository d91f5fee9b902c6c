// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.openapi.actionSystem;

/** The older string names of the data keys. */
public interface DataConstants {
  String PROJECT = "project";
  String MODULE = "module";
  String EDITOR = "editor";
  String PSI_FILE = "psi.File";
  String PSI_ELEMENT = "psi.Element";
  String NAVIGATABLE = "Navigatable";
  String NAVIGATABLE_ARRAY = "NavigatableArray";
  String VIRTUAL_FILE = "virtualFile";
  String VIRTUAL_FILE_ARRAY = "virtualFileArray";
  String HELP_ID = "helpId";
  String FILE_EDITOR = "fileEditor";
  String COPY_PROVIDER = "copyProvider";
  String DELETE_ELEMENT_PROVIDER = "deleteElementProvider";
  String CONTEXT_COMPONENT = "contextComponent";
  String PSI_ELEMENT_ARRAY = "psi.Element.array";
  String IDE_VIEW = "IDEView";
}
