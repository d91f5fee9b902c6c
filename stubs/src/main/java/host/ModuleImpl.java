// Stands in for the host platform: the stand-in's own machinery, no plug-in API.
package host;

import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Condition;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;

import java.io.File;
import java.util.Collections;
import java.util.List;

/** The project's one module, named after the project, over the project's folder; it registers nothing of its own. */
public class ModuleImpl extends ComponentManagerImpl implements Module {
  private final ProjectImpl myProject;

  public ModuleImpl(ProjectImpl project) {
    super(project);
    myProject = project;
  }

  @Override
  protected List<PluginDescriptor.ComponentSpec> componentSpecs() {
    // Module components and moduleService extensions are never registered in this stub, unlike the
    // IntelliJ Platform, which creates both for each module.
    return Collections.emptyList();
  }

  @Override
  protected List<PluginDescriptor.ComponentSpec> serviceSpecs() {
    return Collections.emptyList();
  }

  @Override
  protected boolean isProjectArea() {
    return false;
  }

  @Override
  protected String expandStorageMacros(String file) {
    return null;
  }

  @Override
  public String getName() {
    return myProject.getName();
  }

  @Override
  public Project getProject() {
    return myProject;
  }

  @Override
  public VirtualFile getModuleFile() {
    return LocalFileSystem.getInstance().findFileByIoFile(new File(getModuleFilePath()));
  }

  @Override
  public String getModuleFilePath() {
    return myProject.getConfigDirectory().getPath().replace(File.separatorChar, '/') + "/" + getName() + ".iml";
  }

  @Override
  public Condition<?> getDisposed() {
    return o -> isDisposed();
  }

  @Override
  public String toString() {
    return "Module " + getName();
  }
}
