package com.intellij.persistence.run;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.Executor;
import com.intellij.execution.RunManagerEx;
import com.intellij.execution.configurations.RunConfiguration;
import com.intellij.execution.configurations.RunProfileState;
import com.intellij.execution.runners.ExecutionEnvironment;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.projectRoots.Sdk;

import icons.DatabaseIcons;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Runs a console process, e.g. the JDBC driver process of a data source, with the VM parameters
 * the user gives. What is run comes from its console context. Its run state is
 * ConsoleRunConfiguration$1, so this class must not get an anonymous class of its own.
 */
public class ConsoleRunConfiguration implements RunConfiguration {
  private static final Pattern JAVA_VERSION = Pattern.compile("(\\d+)(?:\\.(\\d+))?");

  public String VM_PARAMETERS = "";

  private final Project myProject;
  private String myName;
  private ConsoleContextProvider.ConsoleContext myConsoleContext;

  public ConsoleRunConfiguration(@NotNull Project project, String name) {
    myProject = project;
    myName = name;
  }

  /**
   * The console configurations the user keeps in the project's run configurations.
   */
  @NotNull
  public static List<ConsoleRunConfiguration> getConsoleRunConfigurations(@NotNull Project project) {
    List<ConsoleRunConfiguration> result = new ArrayList<ConsoleRunConfiguration>();
    for (RunConfiguration configuration : RunManagerEx.getInstanceEx(project).getAllConfigurationsList()) {
      if (configuration instanceof ConsoleRunConfiguration) {
        result.add((ConsoleRunConfiguration)configuration);
      }
    }
    return result;
  }

  /**
   * A configuration used only to start one console, not kept in the project.
   */
  @NotNull
  public static ConsoleRunConfiguration createTemporaryConfiguration(@NotNull Project project) {
    return new ConsoleRunConfiguration(project, "Default");
  }

  /**
   * @return the JDK with the higher Java version; the first when the second is null or the versions
   * are equal
   */
  public static Sdk getMaxJdk(Sdk jdk1, @Nullable Sdk jdk2) {
    if (jdk1 == null) return jdk2;
    if (jdk2 == null) return jdk1;
    return getFeatureVersion(jdk2.getVersionString()) > getFeatureVersion(jdk1.getVersionString()) ? jdk2 : jdk1;
  }

  /**
   * "1.8.0_40" gives 8, "17.0.2" gives 17; no version gives 0.
   */
  private static int getFeatureVersion(@Nullable String versionString) {
    if (versionString == null) return 0;
    Matcher matcher = JAVA_VERSION.matcher(versionString);
    if (!matcher.find()) return 0;
    int major = Integer.parseInt(matcher.group(1));
    return major == 1 && matcher.group(2) != null ? Integer.parseInt(matcher.group(2)) : major;
  }

  @NotNull
  public Project getProject() {
    return myProject;
  }

  public String getName() {
    return myName;
  }

  public void setName(String name) {
    myName = name;
  }

  public Icon getIcon() {
    return DatabaseIcons.ToolWindowConsole;
  }

  public void setConsoleContext(@Nullable ConsoleContextProvider.ConsoleContext consoleContext) {
    myConsoleContext = consoleContext;
  }

  public RunProfileState getState(@NotNull Executor executor, @NotNull ExecutionEnvironment environment) throws ExecutionException {
    if (myConsoleContext == null) {
      throw new ExecutionException("No console is chosen for '" + myName + "'");
    }
    return new ConsoleRunConfiguration$1(this, environment, myConsoleContext.createRunContext(this));
  }

  /**
   * A copy with its own copy of the console context.
   */
  public ConsoleRunConfiguration clone() {
    ConsoleRunConfiguration result = new ConsoleRunConfiguration(myProject, myName);
    result.VM_PARAMETERS = VM_PARAMETERS;
    result.myConsoleContext = myConsoleContext == null ? null : myConsoleContext.clone();
    return result;
  }

  public String toString() {
    return myName;
  }
}
