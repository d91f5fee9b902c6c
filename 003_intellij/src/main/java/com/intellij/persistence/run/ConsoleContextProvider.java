package com.intellij.persistence.run;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.configurations.SimpleJavaParameters;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.Project;
import com.intellij.ui.SimpleColoredComponent;

import javax.swing.Icon;

import org.jdom.Element;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A kind of console that a console run configuration can run, such as the JDBC console. The
 * provider makes the context a configuration keeps; the context makes the run context that says
 * how the console process is started.
 */
public interface ConsoleContextProvider {
  @NotNull
  String getId();

  String getDisplayName();

  Icon getIcon();

  ConsoleContext createConsoleContext();

  boolean isAvailable(Project project);

  void setupContextPresentation(Project project, ConsoleContext context, SimpleColoredComponent component);

  /**
   * Lets the user edit the context; true when it was changed.
   */
  boolean editContext(ConsoleContext context, Project project);

  /**
   * What a console run configuration runs against, e.g. a data source; stored with the
   * configuration.
   */
  interface ConsoleContext extends Cloneable {
    Element getState(Project project);

    void loadState(Project project, Element state);

    @NotNull
    ConsoleContextProvider getProvider();

    RunContext createRunContext(ConsoleRunConfiguration configuration) throws ExecutionException;

    ConsoleContext clone();
  }

  /**
   * How the console process is started: its main class, class path and module.
   */
  interface RunContext {
    @Nullable
    Module getModule();

    String getMainClassName();

    @Nullable
    String[] getClassPath();

    /**
     * @return the jar or folder holding the main class
     */
    String getJarPath();

    void tuneParams(SimpleJavaParameters params) throws ExecutionException;
  }
}
