// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.execution.configurations;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.process.OSProcessHandler;
import com.intellij.openapi.projectRoots.Sdk;
import com.intellij.util.PathsList;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

/** What a Java process is started with: the JDK, VM parameters, class path, main class, program parameters. */
public class SimpleJavaParameters {
  private Sdk myJdk;
  private final PathsList myClassPath = new PathsList();
  private final ParametersList myVmParameters = new ParametersList();
  private final ParametersList myProgramParameters = new ParametersList();
  private String myMainClass;
  private String myWorkingDirectory;
  private Charset myCharset = Charset.defaultCharset();
  private boolean myUseDynamicClasspath;

  public Sdk getJdk() {
    return myJdk;
  }

  public void setJdk(Sdk jdk) {
    myJdk = jdk;
  }

  public PathsList getClassPath() {
    return myClassPath;
  }

  public ParametersList getVMParametersList() {
    return myVmParameters;
  }

  public ParametersList getProgramParametersList() {
    return myProgramParameters;
  }

  public String getMainClass() {
    return myMainClass;
  }

  public void setMainClass(String mainClass) {
    myMainClass = mainClass;
  }

  public String getWorkingDirectory() {
    return myWorkingDirectory;
  }

  public void setWorkingDirectory(String workingDirectory) {
    myWorkingDirectory = workingDirectory;
  }

  public Charset getCharset() {
    return myCharset;
  }

  public void setCharset(Charset charset) {
    myCharset = charset != null ? charset : Charset.defaultCharset();
  }

  public boolean isDynamicClasspath() {
    return myUseDynamicClasspath;
  }

  /** A long class path goes to the child in a file (java @argfile) instead of the command line. */
  public void setUseDynamicClasspath(boolean useDynamicClasspath) {
    myUseDynamicClasspath = useDynamicClasspath;
  }

  /** The java launcher of the JDK (of the running JVM when no JDK is set). */
  public String getJavaExecutable() {
    // With no JDK set, this stub falls back to the running JVM's launcher, while the platform
    // refuses to start and reports that no JDK is given.
    String home = myJdk != null && myJdk.getHomePath() != null ? myJdk.getHomePath() : System.getProperty("java.home");
    File java = new File(home, "bin" + File.separator + (File.separatorChar == '\\' ? "java.exe" : "java"));
    return java.getPath();
  }

  /** The whole command: launcher, VM parameters, class path, main class, program parameters. */
  public List<String> toCommandLine() throws ExecutionException {
    if (myMainClass == null) throw new ExecutionException("No main class to run");
    List<String> command = new ArrayList<>();
    command.add(getJavaExecutable());
    command.addAll(myVmParameters.getList());
    if (!myClassPath.isEmpty()) {
      String classPath = myClassPath.getPathsString();
      // This stub always passes the class path in a java @argfile, while the platform picks how to
      // pass a long class path from the JDK and the settings.
      if (myUseDynamicClasspath) {
        try {
          File argFile = File.createTempFile("classpath", ".args");
          argFile.deleteOnExit();
          java.nio.file.Files.write(argFile.toPath(), ("-classpath \"" + classPath.replace("\\", "\\\\") + "\"").getBytes(java.nio.charset.StandardCharsets.UTF_8));
          command.add("@" + argFile.getPath());
        }
        catch (IOException e) {
          throw new ExecutionException("Cannot write the class path file: " + e.getMessage(), e);
        }
      }
      else {
        command.add("-classpath");
        command.add(classPath);
      }
    }
    command.add(myMainClass);
    command.addAll(myProgramParameters.getList());
    return command;
  }

  /** Starts the process. */
  public OSProcessHandler createOSProcessHandler() throws ExecutionException {
    List<String> command = toCommandLine();
    ProcessBuilder builder = new ProcessBuilder(command);
    // A working directory that is not a folder is ignored here, while the platform's command line
    // fails to start with an error instead.
    if (myWorkingDirectory != null && new File(myWorkingDirectory).isDirectory()) builder.directory(new File(myWorkingDirectory));
    try {
      return new OSProcessHandler(builder.start(), String.join(" ", command), myCharset);
    }
    catch (IOException e) {
      throw new ExecutionException("Cannot start " + command.get(0) + ": " + e.getMessage(), e);
    }
  }
}
