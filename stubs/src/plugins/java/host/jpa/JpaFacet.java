// Stands in for the host platform: written from the plug-in's callers, plain.
package host.jpa;

import com.intellij.facet.Facet;
import com.intellij.facet.FacetManager;
import com.intellij.facet.FacetType;
import com.intellij.ide.util.PropertiesComponent;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.module.ModuleManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.startup.StartupActivity;
import com.intellij.openapi.util.ModificationTracker;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.persistence.facet.PersistenceFacet;
import com.intellij.persistence.model.PersistenceMappings;
import com.intellij.persistence.model.PersistencePackage;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.util.descriptors.ConfigFile;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The host's JPA facet of a module: its model is read from the module's folder when the facet is
 * made; which data source each unit works on is kept in the project's workspace.
 */
public class JpaFacet extends Facet<Object> implements PersistenceFacet {
  private static final String DATA_SOURCE_KEY = "jpa.dataSource.";

  private final JpaModel myModel;
  private long myModificationCount;

  JpaFacet(@NotNull FacetType<?> type, @NotNull Module module, @NotNull JpaModel model) {
    super(type, module, "JPA", null);
    myModel = model;
  }

  /** The JPA facets of the project's modules. */
  @NotNull
  public static List<JpaFacet> getFacets(@Nullable Project project) {
    List<JpaFacet> result = new ArrayList<>();
    if (project == null) return result;
    for (Module module : ModuleManager.getInstance(project).getModules()) {
      for (Facet<?> facet : FacetManager.getInstance(module).getAllFacets()) {
        if (facet instanceof JpaFacet) result.add((JpaFacet)facet);
      }
    }
    return result;
  }

  public JpaModel getModel() {
    return myModel;
  }

  @NotNull
  public List<PersistencePackage> getPersistenceUnits() {
    return new ArrayList<>(myModel.myUnits);
  }

  @NotNull
  public PersistenceMappings getEntityMappings(@NotNull PersistencePackage unit) {
    return myModel.myMappings;
  }

  public PersistenceMappings getAnnotationEntityMappings() {
    return myModel.myMappings;
  }

  public String getDataSourceId(@NotNull PersistencePackage unit) {
    return PropertiesComponent.getInstance(getModule().getProject()).getValue(DATA_SOURCE_KEY + unit.getName().getValue());
  }

  public void setDataSourceId(@NotNull PersistencePackage unit, @Nullable String dataSourceId) {
    PropertiesComponent.getInstance(getModule().getProject()).setValue(DATA_SOURCE_KEY + unit.getName().getValue(), dataSourceId);
    myModificationCount++;
  }

  @NotNull
  public ConfigFile[] getDescriptors() {
    List<ConfigFile> result = new ArrayList<>();
    for (File file : myModel.myDescriptors) {
      VirtualFile vFile = LocalFileSystem.getInstance().findFileByIoFile(file);
      if (vFile == null) continue;
      result.add(new ConfigFile() {
        public VirtualFile getVirtualFile() {
          return vFile;
        }

        public PsiFile getPsiFile() {
          return PsiManager.getInstance(getModule().getProject()).findFile(vFile);
        }
      });
    }
    return result.toArray(new ConfigFile[0]);
  }

  public Object getDescriptorsContainer() {
    return null;
  }

  @NotNull
  public ModificationTracker getModificationTracker() {
    // The count moves only when a data source is assigned. The model is read once, when the facet
    // is made, so edits to persistence.xml or to the mapped classes never change it in this stub,
    // unlike the host's JPA support, which follows such edits.
    return () -> myModificationCount;
  }

  @NotNull
  public Class<? extends PersistencePackage> getPersistenceUnitClass() {
    return JpaModel.Unit.class;
  }

  /** When a project opens: a module whose folder holds a META-INF/persistence.xml gets a JPA facet. */
  public static class Detector implements StartupActivity {
    @Override
    public void runActivity(@NotNull Project project) {
      for (FacetType<?> type : FacetType.EP_NAME.getExtensions()) {
        if (!(type instanceof JpaFacetType)) continue;
        for (Module module : ModuleManager.getInstance(project).getModules()) {
          String path = project.getBasePath();
          if (path == null) continue;
          JpaModel model = new JpaModel(module, new File(path));
          if (model.myDescriptors.isEmpty()) continue;
          FacetManager.ModifiableFacetModel facets = FacetManager.getInstance(module).createModifiableModel();
          facets.addFacet(new JpaFacet(type, module, model));
          facets.commit();
        }
      }
    }
  }
}
