// Stands in for the host platform: the stand-in's own machinery, no plug-in API.
package host;

import com.intellij.openapi.components.ComponentManager;
import com.intellij.openapi.options.Configurable;

/**
 * A settings page registered as applicationConfigurable or projectConfigurable: the class in
 * instance (or implementation, or provider's createConfigurable), its id and display name. The page
 * is created on demand, in the area (application or project) the extension belongs to.
 */
public class ConfigurableEP {
  public String instance;
  public String implementation;
  public String provider;
  public String id;
  public String displayName;
  public String parentId;
  public String groupId;

  private final ComponentManager myArea;

  public ConfigurableEP(ComponentManager area) {
    myArea = area;
  }

  public Configurable createConfigurable() {
    ComponentManagerImpl area = (ComponentManagerImpl)myArea;
    String className = instance != null ? instance : implementation;
    if (className != null) return (Configurable)area.instantiate(ComponentManagerImpl.loadClass(className));
    if (provider != null) {
      Object p = area.instantiate(ComponentManagerImpl.loadClass(provider));
      try {
        return (Configurable)p.getClass().getMethod("createConfigurable").invoke(p);
      }
      catch (ReflectiveOperationException e) {
        throw new IllegalStateException("cannot create the settings page of " + provider, e);
      }
    }
    return null;
  }
}
