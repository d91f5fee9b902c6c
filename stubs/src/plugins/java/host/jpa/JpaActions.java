// Stands in for the host platform: written from the plug-in's callers, plain.
package host.jpa;

import com.intellij.diagram.DiagramBuilder;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.options.ConfigurationException;
import com.intellij.openapi.project.DumbAware;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.openapi.ui.Messages;
import com.intellij.persistence.diagram.PersistenceERGraphBuilder;
import com.intellij.persistence.util.UnitDataSourceSelectionComponent;
import host.GraphWindow;
import host.jpa.JpaModel.Attribute;
import host.jpa.JpaModel.MappedClass;

import javax.swing.JComponent;
import javax.swing.JOptionPane;
import java.util.ArrayList;
import java.util.List;

/** The host's JPA support's actions (Tools, JPA): the ER diagram of a unit, and its data sources. */
public class JpaActions {
  private JpaActions() {
  }

  /** A unit of the project's JPA facets with its facet: the only one, or the one the user picks. */
  private static Object[] chooseUnit(AnActionEvent e) {
    List<Object[]> units = new ArrayList<>();
    List<String> names = new ArrayList<>();
    for (JpaFacet facet : JpaFacet.getFacets(e.getProject())) {
      for (JpaModel.Unit unit : facet.getModel().myUnits) {
        units.add(new Object[]{facet, unit});
        names.add(unit.myName);
      }
    }
    if (units.size() <= 1) return units.isEmpty() ? null : units.get(0);
    Object name = JOptionPane.showInputDialog(null, "Persistence unit:", e.getPresentation().getText(), JOptionPane.QUESTION_MESSAGE,
                                              null, names.toArray(), names.get(0));
    return name == null ? null : units.get(names.indexOf(name));
  }

  private abstract static class UnitAction extends AnAction implements DumbAware {
    @Override
    public void update(AnActionEvent e) {
      e.getPresentation().setEnabled(!JpaFacet.getFacets(e.getProject()).isEmpty());
    }

    @Override
    public void actionPerformed(AnActionEvent e) {
      Object[] chosen = chooseUnit(e);
      if (chosen == null) {
        Messages.showInfoMessage(e.getProject(), "The project declares no persistence unit (META-INF/persistence.xml).", "JPA");
        return;
      }
      perform(e.getProject(), (JpaFacet)chosen[0], (JpaModel.Unit)chosen[1]);
    }

    abstract void perform(Project project, JpaFacet facet, JpaModel.Unit unit);
  }

  /** The unit's ER diagram, drawn by the persistence support's graph builder (with simple mode and the merge toggles). */
  public static class ErDiagram extends UnitAction {
    @Override
    void perform(Project project, JpaFacet facet, JpaModel.Unit unit) {
      PersistenceERGraphBuilder<JpaModel.Unit, MappedClass, Attribute> builder =
        new PersistenceERGraphBuilder<>(project, unit, new JpaDiagramSupport(facet));
      builder.initialize();
      new GraphWindow(project, "ER Diagram: " + unit.myName, builder).setVisible(true);
    }
  }

  /** The unit's ER diagram on the host's diagram API, through the JPA support's diagram provider. */
  public static class ShowDiagram extends UnitAction {
    @Override
    void perform(Project project, JpaFacet facet, JpaModel.Unit unit) {
      JpaDiagramProvider provider = new JpaDiagramProvider();
      DiagramBuilder builder = DiagramBuilder.create(project, provider, provider.getUnitElement(facet, unit), null);
      builder.initialize();
      new GraphWindow(project, provider.getActionName(false) + ": " + unit.myName, builder).setVisible(true);
    }
  }

  /** The facet's units and the data source each works on, in a dialog; OK applies. */
  public static class AssignDataSources extends UnitAction {
    @Override
    void perform(Project project, JpaFacet facet, JpaModel.Unit unit) {
      UnitDataSourceSelectionComponent component = new UnitDataSourceSelectionComponent(facet, true);
      DialogWrapper dialog = new DialogWrapper(project) {
        {
          setTitle("Assign Data Sources");
          init();
        }

        @Override
        protected JComponent createCenterPanel() {
          return component.createComponent();
        }

        @Override
        protected void doOKAction() {
          try {
            component.apply();
            super.doOKAction();
          }
          catch (ConfigurationException ex) {
            setErrorText(ex.getMessage());
          }
        }
      };
      dialog.show();
    }
  }
}
