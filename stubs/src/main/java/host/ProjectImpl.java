// Stands in for the host platform: the stand-in's own machinery, no plug-in API.
package host;

import com.intellij.openapi.components.ProjectComponent;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.startup.StartupManager;
import com.intellij.openapi.util.Condition;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;

import java.io.File;
import java.util.List;

/**
 * A project on a folder; its settings live in the folder's .idea directory (directory-based):
 * $PROJECT_CONFIG_DIR$ is .idea, $PROJECT_FILE$ is .idea/misc.xml, $WORKSPACE_FILE$ is
 * .idea/workspace.xml. ProjectManagerImpl opens and closes it.
 */
public class ProjectImpl extends ComponentManagerImpl implements Project {
  private final File myBaseDir;
  private final boolean myDefault;
  private volatile boolean myOpen;

  public ProjectImpl(ApplicationImpl application, File baseDir) {
    this(application, baseDir, false);
  }

  public ProjectImpl(ApplicationImpl application, File baseDir, boolean isDefault) {
    super(application);
    myBaseDir = baseDir.getAbsoluteFile();
    myDefault = isDefault;
  }

  /** Creates the project's components (loading their states); they are told of the open later. */
  void createProjectComponents() {
    createComponents();
  }

  void fireProjectOpened() {
    myOpen = true;
    for (Object component : getComponents()) {
      if (component instanceof ProjectComponent) ((ProjectComponent)component).projectOpened();
    }
  }

  void fireProjectClosed() {
    for (Object component : getComponents()) {
      if (component instanceof ProjectComponent) ((ProjectComponent)component).projectClosed();
    }
    myOpen = false;
  }

  public File getBaseDirectory() {
    return myBaseDir;
  }

  /** The .idea directory that holds the project's settings. */
  public File getConfigDirectory() {
    return new File(myBaseDir, ".idea");
  }

  @Override
  protected String expandStorageMacros(String file) {
    String config = getConfigDirectory().getPath().replace(File.separatorChar, '/');
    if (file.equals("$PROJECT_FILE$")) return config + "/misc.xml";
    if (file.equals("$WORKSPACE_FILE$")) return config + "/workspace.xml";
    if (file.startsWith("$PROJECT_CONFIG_DIR$")) return config + file.substring("$PROJECT_CONFIG_DIR$".length());
    if (file.contains("$")) return null;
    return config + "/" + file;
  }

  @Override
  protected List<PluginDescriptor.ComponentSpec> componentSpecs() {
    return PluginDescriptor.getInstance().projectComponents;
  }

  @Override
  protected List<PluginDescriptor.ComponentSpec> serviceSpecs() {
    return PluginDescriptor.getInstance().projectServices;
  }

  @Override
  protected boolean isProjectArea() {
    return true;
  }

  @Override
  public String getName() {
    return myDefault ? "Default" : myBaseDir.getName();
  }

  @Override
  public VirtualFile getBaseDir() {
    return LocalFileSystem.getInstance().findFileByIoFile(myBaseDir);
  }

  @Override
  public String getBasePath() {
    return myBaseDir.getPath().replace(File.separatorChar, '/');
  }

  @Override
  public VirtualFile getProjectFile() {
    return LocalFileSystem.getInstance().findFileByIoFile(new File(getConfigDirectory(), "misc.xml"));
  }

  @Override
  public String getLocationHash() {
    return getName() + Integer.toHexString(getBasePath().hashCode());
  }

  @Override
  public boolean isOpen() {
    return myOpen;
  }

  @Override
  public boolean isDefault() {
    return myDefault;
  }

  @Override
  public boolean isInitialized() {
    return myOpen && !isDisposed() && StartupManager.getInstance(this).postStartupActivityPassed();
  }

  @Override
  public Condition<?> getDisposed() {
    return o -> isDisposed();
  }

  @Override
  public String toString() {
    return "Project " + getName() + " (" + getBasePath() + ")";
  }
}
