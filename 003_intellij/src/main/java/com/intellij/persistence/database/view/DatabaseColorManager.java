/*
 * Stores color names for database elements in two persistent maps, a per-user workspace one and a
 * project-shared one, and resolves an element's Color through them. Keys are element ids built
 * from the element's name, its ancestors' names and its type. Lookup climbs from the element
 * through its parents, so children inherit the nearest colored ancestor, with local entries
 * beating shared ones at each level. Resolved colors are cached on each element and invalidated by
 * a global counter that is bumped on state load and on every effective change. Before its project
 * closes, local state purges entries for data sources that no longer exist.
 */
package com.intellij.persistence.database.view;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.components.PersistentStateComponent;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.components.State;
import com.intellij.openapi.components.Storage;
import com.intellij.openapi.components.StorageScheme;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.openapi.project.ProjectManagerAdapter;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.persistence.database.psi.DbDataSourceElement;
import com.intellij.persistence.database.psi.DbElement;
import com.intellij.persistence.database.psi.DbProjectElement;
import com.intellij.persistence.database.psi.DbPsiFacade;
import com.intellij.persistence.database.vfs.DatabaseElementVirtualFileImpl;
import com.intellij.ui.FileColorManager;
import com.intellij.util.ArrayUtil;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.containers.HashSet;
import com.intellij.util.containers.hash.HashMap;
import com.intellij.util.xmlb.annotations.MapAnnotation;
import com.intellij.util.xmlb.annotations.OptionTag;
import com.intellij.util.xmlb.annotations.Tag;

import java.awt.Color;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DatabaseColorManager<T extends DatabaseColorManager.SharedColors> implements PersistentStateComponent<T> {

  /**
   * Per-element cache slot holding the last resolved Color and the counter value it was computed
   * under.
   */
  private static Key<CachedColor> COLOR_KEY = Key.create("COLOR_KEY");

  /**
   * Global generation counter; incrementing it invalidates every cached color across all projects.
   */
  private static long ourModCount;

  protected T myState;

  @State(
    name = "DatabaseLocalColorSettings",
    storages = {@Storage(file = "$WORKSPACE_FILE$")}
  )
  private static class Local extends DatabaseColorManager<LocalColors> implements PersistentStateComponent<LocalColors> {
    // Workspace-stored state; the listener is registered against the project so it stays attached
    // only for that project's lifetime.
    public Local(Project project) {
      myState = new LocalColors();
      ProjectManager.getInstance().addProjectManagerListener(project, new ProjectManagerAdapter() {
        @Override
        public boolean canCloseProject(Project project) {
          // Stale colors are purged from both maps before closing; returning true never vetoes the
          // close.
          cleanupColors(project);
          return true;
        }
      });
    }
  }

  @State(
    name = "DatabaseColorSettings",
    storages = {
      @Storage(file = "$PROJECT_FILE$"),
      @Storage(file = "$PROJECT_CONFIG_DIR$/databaseColors.xml", scheme = StorageScheme.DIRECTORY_BASED)
    }
  )
  private static class Shared extends DatabaseColorManager<SharedColors> implements PersistentStateComponent<SharedColors> {
    // Project-stored state, shared through the project file or the directory-based config.
    public Shared() {
      myState = new SharedColors();
    }
  }

  /**
   * The display flags below are persisted alongside the inherited color map but are not read in
   * this class.
   */
  public static class LocalColors extends SharedColors {
    @OptionTag("use-colors")      public boolean useColors = true;
    @OptionTag("in-editor-tabs")  public boolean inEditorTabs = true;
    @OptionTag("in-database-view") public boolean inDatabaseView = true;
    @OptionTag("use-in-console") public boolean useInConsole = true;
  }

  public static class SharedColors {
    /**
     * Element id to color name; names are turned into Colors through FileColorManager.
     */
    @Tag("colors")
    @MapAnnotation(surroundWithTag = false)
    public Map<String, String> colors = new HashMap<String, String>();
  }

  public static DatabaseColorManager<LocalColors> getLocalColorManager(@NotNull Project project) {
    return ServiceManager.getService(project, Local.class);
  }

  public static DatabaseColorManager<SharedColors> getSharedColorManager(@NotNull Project project) {
    return ServiceManager.getService(project, Shared.class);
  }

  @NotNull
  @Override
  public T getState() {
    return myState;
  }

  @Override
  public void loadState(T state) {
    myState = state;
    // Freshly loaded state may change any color, so every cached value is invalidated.
    ourModCount++;
  }

  public static Color getColorImpl(VirtualFile file) {
    // A console file takes its data source's color; an element file takes the color of the element
    // it resolves to.
    if (file instanceof DatabaseElementVirtualFileImpl.Console) {
      return getColor(((DatabaseElementVirtualFileImpl.Console)file).getDataSource());
    }
    else if (file instanceof DatabaseElementVirtualFileImpl) {
      return getColor(((DatabaseElementVirtualFileImpl)file).findElement());
    }
    return null;
  }

  private static class CachedColor {
    Color color;
    long modCount;
  }

  @Nullable
  public static Color getColor(@Nullable DbElement element) {
    if (element == null) {
      return null;
    }

    CachedColor info = COLOR_KEY.get(element);
    // An entry computed under an older counter value is discarded and recomputed.
    if (info != null && info.modCount != ourModCount) {
      info = null;
    }
    if (info == null) {
      String colorName = getColorName(element, null);
      info = new CachedColor();
      info.modCount = ourModCount;
      // A missing or unknown color name is cached as a null color until the counter next changes.
      if (colorName != null) {
        Color c = FileColorManager.getInstance(element.getProject()).getColor(colorName);
        if (c != null) {
          info.color = c;
        }
      }
      COLOR_KEY.set(element, info);
    }
    return info.color;
  }

  public static void setColorName(@NotNull DbElement element, @Nullable String colorName, boolean recursively, boolean isShared) {
    ApplicationManager.getApplication().assertWriteAccessAllowed();

    DatabaseColorManager<LocalColors> localColorManager = DatabaseColorManager.getLocalColorManager(element.getProject());
    LocalColors local = localColorManager.getState();
    SharedColors shared = DatabaseColorManager.getSharedColorManager(element.getProject()).getState();

    String elementId = getElementId(element);

    boolean changed = false;
    // Removing the element from both maps first guarantees it ends up in at most one of them.
    changed |= shared.colors.remove(elementId) != null;
    changed |= local.colors.remove(elementId) != null;

    if (colorName != null) {
      Ref<Boolean> sharedRef = Ref.create(null);
      // If nothing was removed and the element already inherits this same name from the same kind
      // of map, no explicit entry is stored, keeping the inheritance intact.
      boolean doNotChange = !changed && colorName.equals(getColorName(element, sharedRef)) && isShared == Boolean.TRUE.equals(sharedRef.get());
      if (!doNotChange) {
        changed = true;
        (isShared ? shared : local).colors.put(elementId, colorName);
      }
    }

    if (recursively) {
      // Clears explicit colors of all descendants so they inherit the newly set color.
      changed |= clearChildren(elementId, shared.colors);
      changed |= clearChildren(elementId, local.colors);
    }

    if (changed) {
      ourModCount++;
    }
  }

  private static boolean clearChildren(String elementId, Map<String, String> colors) {
    boolean changed = false;
    // For id "users/public/ds1:T", the search key becomes "users/public/ds1:".
    String id = elementId.substring(0, elementId.lastIndexOf(':') + 1);
    for (String s : ArrayUtil.toStringArray(colors.keySet())) {
      int idx = s.indexOf(id);
      // A child key such as "id/users/public/ds1:C" contains the search key right after a '/', so
      // it is removed; the element's own key matches at index 0 and is kept.
      if (idx > 0 && s.charAt(idx - 1) == '/') {
        changed |= colors.remove(s) != null;
      }
    }
    return changed;
  }

  @Nullable
  public static String getColorName(@Nullable DbElement element, Ref<Boolean> sharedRef) {
    ApplicationManager.getApplication().assertReadAccessAllowed();

    if (element == null) {
      return null;
    }

    LocalColors local = DatabaseColorManager.getLocalColorManager(element.getProject()).getState();
    SharedColors shared = DatabaseColorManager.getSharedColorManager(element.getProject()).getState();

    if (shared.colors.isEmpty() && local.colors.isEmpty()) {
      return null;
    }

    // Walks up through the parents until some level has an entry; the first match wins.
    while (element != null){
      String elementId = getElementId(element);
      boolean isShared;
      String s = local.colors.get(elementId);
      // A local entry overrides a shared one at the same level; isShared reports which map
      // supplied the result.
      isShared = s == null;
      if (s == null) {
        s = shared.colors.get(elementId);
        isShared = s != null;
      }
      if (s != null) {
        if (sharedRef != null) {
          sharedRef.set(isShared);
        }
        return s;
      }
      element = element.getDbParent();
    }

    return null;
  }

  private static String getElementId(@NotNull DbElement element) {
    // The element's name comes first, then "/" plus each ancestor's name, then ":" and the type
    // name, so a table users in schema public of data source ds1 yields "users/public/ds1:"
    // followed by the table's type name.
    return getElementId(element.getDbParent(), new StringBuilder(getElementName(element))).append(":").append(element.getType().getName()).toString();
  }

  @NotNull
  private static StringBuilder getElementId(DbElement element, @NotNull StringBuilder sb) {
    // Recursion stops at the project element or at the top, so project names never appear in ids.
    if (element == null || element instanceof DbProjectElement) {
      return sb;
    }
    return getElementId(element.getDbParent(), sb.append("/").append(getElementName(element)));
  }

  private static String getElementName(DbElement element) {
    // Data sources are identified by their unique id, so renaming one does not break its key;
    // other names are escaped.
    return element instanceof DbDataSourceElement ? ((DbDataSourceElement)element).getUniqueId() : DatabaseElementVirtualFileImpl.escape(element.getName());
  }

  private static void cleanupColors(Project project) {
    Map<String, String> local = getLocalColorManager(project).getState().colors;
    Map<String, String> shared = getSharedColorManager(project).getState().colors;
    if (local.isEmpty() && shared.isEmpty()) {
      return;
    }

    // Unique ids of the project's current data sources act as the roots a surviving key must
    // mention.
    Set<String> existingRoots = new HashSet<String>();
    for (DbDataSourceElement element : DbPsiFacade.getInstance(project).getDataSources()) {
      ContainerUtil.addIfNotNull(existingRoots, getElementName(element));
    }

    cleanupColors(local, existingRoots);
    cleanupColors(shared, existingRoots);
  }

  private static void cleanupColors(Map<String, String> colors, Set<String> roots) {
    // Iterates over a copy of the keys so entries can be removed during the loop.
    for (String s : ArrayUtil.toStringArray(colors.keySet())) {
      boolean remove = true;
      for (String root : roots) {
        // Any substring match keeps the entry; with no data sources left, every entry is removed.
        if (s.contains(root)) {
          remove = false;
          break;
        }
      }
      if (remove) {
        colors.remove(s);
      }
    }
  }
}
