// Stands in for the host platform: the stand-in's own machinery, no plug-in API.
package host;

import com.intellij.openapi.module.Module;
import com.intellij.openapi.module.ModuleManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.projectRoots.Sdk;
import com.intellij.openapi.roots.ProjectFileIndex;
import com.intellij.openapi.roots.ProjectRootManager;
import com.intellij.openapi.vfs.VirtualFile;

/** The project's folder is its content root, its module's too; the JDK is the one the host runs on. Roots never change. */
public class ProjectRootManagerImpl extends ProjectRootManager implements ProjectFileIndex {
  private final Project myProject;
  private final Sdk mySdk = SdkImpl.current();

  public ProjectRootManagerImpl(Project project) {
    myProject = project;
  }

  @Override
  public Sdk getProjectSdk() {
    // This is the JDK the host runs on, whereas the platform gives the project's configured SDK,
    // or null.
    return mySdk;
  }

  @Override
  public VirtualFile[] getContentRoots() {
    VirtualFile base = myProject.isDefault() ? null : myProject.getBaseDir();
    return base == null ? new VirtualFile[0] : new VirtualFile[]{base};
  }

  @Override
  public ProjectFileIndex getFileIndex() {
    return this;
  }

  @Override
  public long getModificationCount() {
    // This is fixed at 0, unlike the platform, whose count rises with every roots change.
    return 0;
  }

  @Override
  public VirtualFile getContentRootForFile(VirtualFile file) {
    if (file == null) return null;
    for (VirtualFile root : getContentRoots()) {
      String rootPath = root.getPath();
      String path = file.getPath();
      if (path.equals(rootPath) || path.startsWith(rootPath.endsWith("/") ? rootPath : rootPath + "/")) return root;
    }
    return null;
  }

  @Override
  public Module getModuleForFile(VirtualFile file) {
    if (getContentRootForFile(file) == null) return null;
    Module[] modules = ModuleManager.getInstance(myProject).getModules();
    return modules.length == 0 ? null : modules[0];
  }

  @Override
  public boolean isInContent(VirtualFile file) {
    return getContentRootForFile(file) != null;
  }
}
