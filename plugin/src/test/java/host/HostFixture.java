package host;

import com.intellij.openapi.application.ApplicationManager;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Tests start the stand-in host as the program's start does: one application per test JVM (its
 * settings in a temporary folder) and projects opened on temporary folders.
 */
public final class HostFixture {
  private HostFixture() {
  }

  public static synchronized ApplicationImpl application() {
    if (ApplicationManager.getApplication() == null) {
      try {
        System.setProperty("host.config.dir", Files.createTempDirectory("host-config").toString());
      }
      catch (IOException e) {
        throw new IllegalStateException(e);
      }
      ApplicationImpl.start(true);
    }
    return (ApplicationImpl)ApplicationManager.getApplication();
  }

  /** Opens a project on a new temporary folder. */
  public static ProjectImpl openProject() {
    try {
      return openProject(Files.createTempDirectory("project").toFile());
    }
    catch (IOException e) {
      throw new IllegalStateException(e);
    }
  }

  public static ProjectImpl openProject(File folder) {
    application();
    return ProjectManagerImpl.getInstanceImpl().openProject(folder);
  }

  /** Saves and closes the project, as closing its window does. */
  public static void close(ProjectImpl project) {
    ProjectManagerImpl.getInstanceImpl().closeProject(project);
  }

  /** The H2 driver jar on the test class path (the tests' stand-in for a jar picked from disk). */
  public static File h2Jar() {
    try {
      return new File(Class.forName("org.h2.Driver").getProtectionDomain().getCodeSource().getLocation().toURI());
    }
    catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }
}
