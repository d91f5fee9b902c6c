package com.intellij.persistence.run;

import com.intellij.execution.DefaultExecutionResult;
import com.intellij.execution.ExecutionException;
import com.intellij.execution.ExecutionResult;
import com.intellij.execution.Executor;
import com.intellij.execution.configurations.CommandLineState;
import com.intellij.execution.configurations.ParametersList;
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

import java.util.Arrays;

import org.jetbrains.annotations.NotNull;

/**
 * Run state that builds and starts a separate JVM from the run context, unless execute() can run
 * the context in-process.
 */
class ConsoleRunConfiguration$1 extends CommandLineState {
    final ConsoleContextProvider.RunContext runContext;
    final ConsoleRunConfiguration configuration;

    ConsoleRunConfiguration$1(ConsoleRunConfiguration consoleRunConfiguration, ExecutionEnvironment env, ConsoleContextProvider.RunContext _runContext) {
        super(env);
        configuration = consoleRunConfiguration;
        runContext = _runContext;
    }

    /**
     * Called inside a read action from startProcess(). Fails if the project or module was disposed
     * before launch.
     */
    final SimpleJavaParameters createJavaParameters() throws ExecutionException {
        final Module module = runContext.getModule();
        final Project project = configuration.getProject();
        if (project.isDisposed() || module != null && module.isDisposed()) throw new ExecutionException("Execution cancelled");

        final SimpleJavaParameters p = new SimpleJavaParameters();
        p.setCharset(EncodingProjectManager.getInstance(project).getDefaultCharset());
        final ParametersList vmParams = p.getVMParametersList();
        vmParams.addParametersString(configuration.VM_PARAMETERS);
        // Boolean.valueOf is true only for "true", ignoring case. The IDE's own IPv4 preference is
        // passed on to the child JVM.
        final Boolean forceNoIPv6Stack = Boolean.valueOf(System.getProperty("java.net.preferIPv4Stack", "false"));
        if (forceNoIPv6Stack) {
            vmParams.add("-Djava.net.preferIPv4Stack=true");
        }

        Sdk projectJdk = ProjectRootManager.getInstance(project).getProjectSdk();
        // The JDK the IDE itself runs on. It is a temporary SDK used only to compare with the
        // module or project JDK.
        Sdk ideaJdk = new SimpleJavaSdkType().createJdk("tmp", SystemProperties.getJavaHome());

        String[] classPath = runContext.getClassPath();
        if (classPath != null) {
            p.getClassPath().addAll(Arrays.asList(classPath));
        }

        Sdk moduleJdkFinal = null;

        if (module != null) {
            Sdk moduleJdk = ModuleRootManager.getInstance(module).getSdk();
            VirtualFile home = moduleJdk == null ? null : moduleJdk.getHomeDirectory();
            // Falls back to the project JDK when the module has no JDK or its home directory is no
            // longer valid. projectJdk itself may be null.
            moduleJdkFinal = home == null ||!home.isValid() ? projectJdk : moduleJdk;

            final DatabaseJavaHelper javaHelper = DatabaseJavaHelper.getJavaHelper();
            if (javaHelper != null) {
                javaHelper.collectModuleClasspath(module, p.getClassPath());
            }
        } else {
            moduleJdkFinal = projectJdk;
        }

        p.setJdk(ConsoleRunConfiguration.getMaxJdk(ideaJdk, moduleJdkFinal));

        // The child process always starts in the IDE bin directory.
        p.setWorkingDirectory(PathManager.getBinPath());

        p.setMainClass(runContext.getMainClassName());
        // Added first so classes in this jar come before those from the run context or module
        // classpath.
        p.getClassPath().addFirst(runContext.getJarPath());
        // Runs after all defaults are set, so the context can override any of them.
        runContext.tuneParams(p);

        p.setUseDynamicClasspath(JdkUtil.useDynamicClasspath(project));
        return p;
    }

    public ExecutionResult execute(@NotNull Executor executor, @NotNull ProgramRunner runner) throws ExecutionException {
        // A ConsoleRunner with a Runnable context runs in this process; the result is null and no
        // process is started.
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
        // compute() cannot throw a checked exception, so the failure is stored here and rethrown
        // after the read action.
        final Ref<ExecutionException> exRef = Ref.create(null);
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
        // When no exception was stored, createJavaParameters() returned normally and p is not
        // null.
        if (!exRef.isNull()) throw ex;
        OSProcessHandler handler = p.createOSProcessHandler();
        assert handler != null;
        return handler;
    }
}
