// Stands in for the host platform: written from the plug-in's callers, plain.
package host.jpa;

import com.intellij.openapi.options.Configurable;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.ComboBox;
import com.intellij.persistence.database.DbUIUtil;
import com.intellij.persistence.database.psi.DbDataSourceElement;
import com.intellij.persistence.database.psi.DbPsiFacade;
import com.intellij.persistence.model.PersistencePackage;
import com.intellij.persistence.util.UnitSettingMapConfigurable;
import org.jetbrains.annotations.NotNull;

import java.util.List;

/** The JPA facet's settings page (Settings, JPA): each persistence unit and the data source it works on. */
public class JpaDataSourcesConfigurable extends UnitSettingMapConfigurable<JpaFacet, DbDataSourceElement> {
  public JpaDataSourcesConfigurable(JpaFacet facet) {
    super(facet);
  }

  private DbPsiFacade facade() {
    return DbPsiFacade.getInstance(myFacet.getModule().getProject());
  }

  @Override
  protected void configureValueEditorCombo(ComboBox comboBox) {
    DbUIUtil.configureDataSourceComboBox(comboBox, facade().getDataSources());
  }

  @Override
  protected void customizeValueRenderer(ComboBox comboBox, DbDataSourceElement value) {
  }

  @NotNull
  @Override
  protected String getValueColumnName() {
    return "Data Source";
  }

  @Override
  protected DbDataSourceElement getSettingValue(PersistencePackage unit) {
    String id = myFacet.getDataSourceId(unit);
    return id == null ? null : facade().findDataSource(id);
  }

  @Override
  protected void setSettingValue(PersistencePackage unit, DbDataSourceElement value) {
    myFacet.setDataSourceId(unit, value == null ? null : value.getUniqueId());
  }

  public String getDisplayName() {
    return "JPA";
  }

  public String getHelpTopic() {
    return null;
  }

  /** The page of the project's JPA facet; none when the project has no JPA facet. */
  public static class Provider {
    private final Project myProject;

    public Provider(Project project) {
      myProject = project;
    }

    public Configurable createConfigurable() {
      List<JpaFacet> facets = JpaFacet.getFacets(myProject);
      return facets.isEmpty() ? null : new JpaDataSourcesConfigurable(facets.get(0));
    }
  }
}
