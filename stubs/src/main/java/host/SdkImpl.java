// Stands in for the host platform: the stand-in's own machinery, no plug-in API.
package host;

import com.intellij.openapi.projectRoots.Sdk;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** A JDK on a home folder; its version is read from the folder's release file. */
public class SdkImpl implements Sdk {
  private final String myName;
  private final String myHomePath;

  public SdkImpl(String name, String homePath) {
    myName = name;
    myHomePath = homePath == null ? null : homePath.replace(File.separatorChar, '/');
  }

  /** The JDK that runs the host. */
  public static SdkImpl current() {
    return new SdkImpl("java " + System.getProperty("java.specification.version"), System.getProperty("java.home"));
  }

  @Override
  public String getName() {
    return myName;
  }

  @Override
  public String getHomePath() {
    return myHomePath;
  }

  @Override
  public VirtualFile getHomeDirectory() {
    return myHomePath == null ? null : LocalFileSystem.getInstance().findFileByIoFile(new File(myHomePath));
  }

  @Override
  public String getVersionString() {
    if (myHomePath == null) return null;
    File release = new File(myHomePath, "release");
    try {
      for (String line : Files.readAllLines(release.toPath(), StandardCharsets.UTF_8)) {
        if (line.startsWith("JAVA_VERSION=")) return "java version " + line.substring("JAVA_VERSION=".length()).replace("\"", "");
      }
    }
    catch (Exception ignored) {
    }
    return new File(myHomePath).equals(new File(System.getProperty("java.home"))) ? "java version " + System.getProperty("java.version") : null;
  }

  @Override
  public String toString() {
    return myName + " (" + myHomePath + ")";
  }
}
