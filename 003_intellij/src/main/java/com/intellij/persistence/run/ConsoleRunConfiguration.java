/*
 * Holds a console run configuration's name, VM parameters and console context, and turns them into
 * a run. getState asks the context for a RunContext and wraps it in RunState. RunState.execute
 * lets a Runnable run context act by itself when the runner is a ConsoleRunner; otherwise it
 * builds Java parameters inside a read action and starts a process from them. createJavaParameters
 * merges the user's VM parameters, the run context's main class, jar and class path, the module's
 * class path and the newer of the IDE's JDK and the module or project JDK.
 */
package com.intellij.persistence.run;

import com.intellij.execution.DefaultExecutionResult;
import com.intellij.execution.ExecutionException;
import com.intellij.execution.ExecutionResult;
import com.intellij.execution.Executor;
import com.intellij.execution.RunManagerEx;
import com.intellij.execution.configurations.CommandLineState;
import com.intellij.execution.configurations.ParametersList;
import com.intellij.execution.configurations.RunConfiguration;
import com.intellij.execution.configurations.RunProfileState;
import com.intellij.execution.configurations.SimpleJavaParameters;
import com.intellij.execution.process.OSProcessHandler;
import com.intellij.execution.runners.ExecutionEnvironment;
import com.intellij.execution.runners.ProgramRunner;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.PathManager;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.projectRoots.JdkUtil;
import com.intellij.openapi.projectRoots.Sdk;
import com.intellij.openapi.projectRoots.SimpleJavaSdkType;
import com.intellij.openapi.roots.ModuleRootManager;
import com.intellij.openapi.roots.ProjectRootManager;
import com.intellij.openapi.util.Computable;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.encoding.EncodingProjectManager;
import com.intellij.persistence.database.DatabaseJavaHelper;
import com.intellij.util.SystemProperties;

import icons.DatabaseIcons;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Runs a console process, e.g. the JDBC driver process of a data source, with the VM parameters
 * the user gives. What is run comes from its console context.
 */
public class ConsoleRunConfiguration implements RunConfiguration {
  /**
   * find() is used with this pattern, so only the first digit group and an optional ".digits"
   * after it count; for "1.8.0_40" group 1 is "1" and group 2 is "8".
   */
  private static final Pattern JAVA_VERSION = Pattern.compile("(\\d+)(?:\\.(\\d+))?");

  /**
   * Passed whole to addParametersString when the process is built; clone copies it, and the empty
   * default adds nothing.
   */
  public String VM_PARAMETERS = "";

  private final Project myProject;
  private String myName;
  /**
   * Null until setConsoleContext is called; getState throws an ExecutionException while it is
   * null.
   */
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
    // Filters every configuration the run manager holds down to the ones of this class.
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
    // Both null gives null. Example: jdk1 "17.0.2" (17) and jdk2 "1.8.0_40" (8) give jdk1, and
    // equal versions also keep jdk1.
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
    // A JDK with no version string or no digits counts as 0, so it loses to any JDK whose version
    // can be read.
    if (!matcher.find()) return 0;
    int major = Integer.parseInt(matcher.group(1));
    // "1.8" gives 8 because the leading 1 is dropped, while "17.0.2" gives 17; a bare "1" has no
    // second group and gives 1.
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
    // A new run context is made on each call, so every run works from the context as it stands at
    // that moment.
    return new RunState(this, environment, myConsoleContext.createRunContext(this));
  }

  /**
   * A copy with its own copy of the console context.
   */
  public ConsoleRunConfiguration clone() {
    ConsoleRunConfiguration result = new ConsoleRunConfiguration(myProject, myName);
    result.VM_PARAMETERS = VM_PARAMETERS;
    // The context is cloned so that editing the copy leaves the original's context unchanged.
    result.myConsoleContext = myConsoleContext == null ? null : myConsoleContext.clone();
    return result;
  }

  public String toString() {
    return myName;
  }

  static class RunState extends CommandLineState {
    final ConsoleContextProvider.RunContext runContext;
    final ConsoleRunConfiguration configuration;

    RunState(ConsoleRunConfiguration consoleRunConfiguration, ExecutionEnvironment env, ConsoleContextProvider.RunContext _runContext) {
        super(env);
        configuration = consoleRunConfiguration;
        runContext = _runContext;
    }

    final SimpleJavaParameters createJavaParameters() throws ExecutionException {
        final Module module = runContext.getModule();
        final Project project = configuration.getProject();
        // Building the command line reads project and module settings, so a disposed project, or a
        // disposed module when one is given, stops the run here; a null module is allowed.
        if (project.isDisposed() || module != null && module.isDisposed()) throw new ExecutionException("Execution cancelled");

        final SimpleJavaParameters p = new SimpleJavaParameters();
        p.setCharset(EncodingProjectManager.getInstance(project).getDefaultCharset());
        final ParametersList vmParams = p.getVMParametersList();
        vmParams.addParametersString(configuration.VM_PARAMETERS);
        // Carries the IDE's own IPv4 preference into the child process; only the text "true" (any
        // case) turns it on.
        final Boolean forceNoIPv6Stack = Boolean.valueOf(System.getProperty("java.net.preferIPv4Stack", "false"));
        if (forceNoIPv6Stack) {
            vmParams.add("-Djava.net.preferIPv4Stack=true");
        }

        Sdk projectJdk = ProjectRootManager.getInstance(project).getProjectSdk();
        // The IDE's running Java home becomes a throwaway Sdk so that it can be compared with the
        // project's JDK by version.
        Sdk ideaJdk = new SimpleJavaSdkType().createJdk("tmp", SystemProperties.getJavaHome());

        String[] classPath = runContext.getClassPath();
        // A null class path adds nothing here; the jar and the module class path are still added
        // below.
        if (classPath != null) {
            p.getClassPath().addAll(Arrays.asList(classPath));
        }

        Sdk moduleJdkFinal = null;

        if (module != null) {
            Sdk moduleJdk = ModuleRootManager.getInstance(module).getSdk();
            VirtualFile home = moduleJdk == null ? null : moduleJdk.getHomeDirectory();
            // The module's JDK is used only when its home directory exists and is valid; otherwise
            // the project JDK is used, and it may be null.
            moduleJdkFinal = home == null ||!home.isValid() ? projectJdk : moduleJdk;

            final DatabaseJavaHelper javaHelper = DatabaseJavaHelper.getJavaHelper();
            if (javaHelper != null) {
                javaHelper.collectModuleClasspath(module, p.getClassPath());
            }
        } else {
            moduleJdkFinal = projectJdk;
        }

        // ideaJdk is passed first, so it wins on equal versions and when the module or project JDK
        // is null.
        p.setJdk(ConsoleRunConfiguration.getMaxJdk(ideaJdk, moduleJdkFinal));

        p.setWorkingDirectory(PathManager.getBinPath());

        p.setMainClass(runContext.getMainClassName());
        // addFirst puts the run context's jar ahead of every other entry, so classes found there
        // load from it first.
        p.getClassPath().addFirst(runContext.getJarPath());
        // Called last so the run context sees, and may change, everything set above.
        runContext.tuneParams(p);

        p.setUseDynamicClasspath(JdkUtil.useDynamicClasspath(project));
        return p;
    }

    public ExecutionResult execute(@NotNull Executor executor, @NotNull ProgramRunner runner) throws ExecutionException {
        // With a ConsoleRunner and a Runnable run context no process starts: the context runs
        // itself and no execution result is returned.
        if (runner instanceof ConsoleRunner && runContext instanceof Runnable) {
            ((Runnable)runContext).run();
            return null;
        } else {
            OSProcessHandler handler = startProcess();
            return new DefaultExecutionResult(null, handler, AnAction.EMPTY_ARRAY);
        }
    }
    @NotNull
    protected OSProcessHandler startProcess() throws ExecutionException {
        final Ref<ExecutionException> exRef = Ref.create(null);
        // createJavaParameters reads the project model and so runs in a read action; a Computable
        // cannot throw a checked exception, so the ExecutionException is kept in exRef.
        final SimpleJavaParameters p = ApplicationManager.getApplication().runReadAction(new Computable<SimpleJavaParameters>() {
                                                                                             public SimpleJavaParameters compute() {
                                                                                                 try {
                                                                                                     return createJavaParameters();
                                                                                                 } catch (ExecutionException e) {
                                                                                                     exRef.set(e);
                                                                                                     return null;
                                                                                                 }
                                                                                             }
                                                                                         });
        ExecutionException ex = exRef.get();
        // Rethrown once the read action has ended; when nothing was stored, p holds the
        // parameters.
        if (!exRef.isNull()) throw ex;
        OSProcessHandler handler = p.createOSProcessHandler();
        assert handler != null;
        return handler;
    }
  }
}
