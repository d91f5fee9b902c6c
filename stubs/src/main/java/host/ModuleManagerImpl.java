// Stands in for the host platform: the stand-in's own machinery, no plug-in API.
package host;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.module.ModuleManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;

/** The project's modules: the one module over its folder (none for the default project). */
public class ModuleManagerImpl extends ModuleManager implements Disposable {
  private final Module[] myModules;

  public ModuleManagerImpl(Project project) {
    if (project.isDefault() || !(project instanceof ProjectImpl)) {
      myModules = Module.EMPTY_ARRAY;
    }
    else {
      ModuleImpl module = new ModuleImpl((ProjectImpl)project);
      Disposer.register(this, module);
      myModules = new Module[]{module};
    }
  }

  @Override
  public Module[] getModules() {
    return myModules.clone();
  }

  @Override
  public Module findModuleByName(String name) {
    for (Module m : myModules) if (m.getName().equals(name)) return m;
    return null;
  }

  @Override
  public Module[] getSortedModules() {
    return getModules();
  }

  @Override
  public void dispose() {
  }
}
