// Stands in for the host platform: the stand-in's own machinery, no plug-in API.
package host;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;

import java.util.ArrayList;
import java.util.List;

/** The extensions of an extension point that are of a type, in descriptor order (none while no application runs). */
public class LangExtensions {
  public static <T> List<T> all(String epName, Class<T> type) {
    return all(epName, type, null);
  }

  public static <T> List<T> all(String epName, Class<T> type, Project project) {
    List<T> result = new ArrayList<>();
    Object area = project != null ? project : ApplicationManager.getApplication();
    if (!(area instanceof ComponentManagerImpl)) return result;
    Object[] extensions = ((ComponentManagerImpl)area).getExtensions(epName);
    for (Object extension : extensions) {
      if (type.isInstance(extension)) result.add(type.cast(extension));
    }
    return result;
  }
}
