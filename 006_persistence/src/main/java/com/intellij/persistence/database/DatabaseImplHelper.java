package com.intellij.persistence.database;

import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.LabeledComponent;
import com.intellij.openapi.ui.TextFieldWithBrowseButton;
import com.intellij.util.PathsList;

/**
 * What the database support asks of the Java support: a class chooser on a text field, and a
 * module's class path. DatabaseJavaHelper is the same helper as a service.
 */
public interface DatabaseImplHelper {
  void setupPsiClassField(Project project, LabeledComponent<TextFieldWithBrowseButton> field);

  void collectModuleClasspath(Module module, PathsList classPath);
}
