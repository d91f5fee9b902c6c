package com.intellij.persistence.diagram;

import com.intellij.diagram.DiagramBuilder;
import com.intellij.diagram.DiagramEdge;
import com.intellij.diagram.DiagramNode;
import com.intellij.ide.DataManager;
import com.intellij.openapi.actionSystem.ActionPlaces;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.graph.base.Edge;
import com.intellij.openapi.graph.base.Node;
import com.intellij.openapi.graph.view.Arrow;
import com.intellij.openapi.graph.view.NodeRealizer;
import com.intellij.openapi.project.Project;
import com.intellij.persistence.diagram.DiagramUnit.Attr;
import com.intellij.persistence.diagram.DiagramUnit.Cls;
import com.intellij.psi.ElementDescriptionLocation;
import host.HostFixture;
import host.ProjectImpl;
import org.junit.jupiter.api.Test;

import javax.swing.JLabel;
import java.awt.Component;
import java.awt.Container;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import static org.junit.jupiter.api.Assertions.*;

/** The ER diagram through the newer diagram API: a model plug-in's concrete provider over the same unit. */
class PersistenceDiagramProviderTest {
  /** What a model plug-in's provider adds: where its unit comes from and what it is called. */
  static class Provider extends PersistenceDiagramProvider<DiagramUnit, Cls, Attr> {
    final UnitInfo<DiagramUnit, Cls, Attr> myUnitInfo = new UnitInfo<>(new DiagramUnit.Support(), new DiagramUnit());

    public String getID() {
      return "Persistence";
    }

    protected Object findInDataContext(DataContext context) {
      return myUnitInfo;
    }

    protected UnitInfo<DiagramUnit, Cls, Attr> resolveUnitInfoByFQN(String fqn, Project project) {
      return "unit".equals(fqn) ? myUnitInfo : null;
    }

    protected String getUnitQualifiedName(UnitInfo<DiagramUnit, Cls, Attr> unitInfo) {
      return "unit";
    }

    protected String getUnitDisplayName(UnitInfo<DiagramUnit, Cls, Attr> unitInfo, ElementDescriptionLocation location) {
      return "unit";
    }
  }

  @Test
  void showsTheUnitAndItsCategoriesMergeEmbeddablesAndSuperclasses() {
    ProjectImpl project = HostFixture.openProject();
    Provider provider = new Provider();
    DiagramBuilder builder = DiagramBuilder.create(project, provider, provider.myUnitInfo, null);
    try {
      builder.initialize();
      assertEquals(Set.of("BaseEntity", "Customer", "Order", "Address"), nodes(builder));
      assertEquals(Set.of("RELATION Customer-Order", "EMBEDDING Customer-Address", "INHERITANCE Customer-BaseEntity",
                          "INHERITANCE Order-BaseEntity"), edges(builder));
      assertEquals(List.of("Customer", "name", "String"), texts(builder, "Customer"));
      Edge relation = builder.getGraph().getEdgeArray()[0];
      for (Edge edge : builder.getGraph().getEdgeArray()) {
        if (builder.getEdgeObject(edge).getRelationship().toString().equals("RELATION")) relation = edge;
      }
      assertEquals(Arrow.STANDARD, builder.getGraph().getRealizer(relation).getSourceArrow());
      assertEquals(Arrow.STANDARD, builder.getGraph().getRealizer(relation).getTargetArrow());

      toggle(builder, "Embeddables");
      toggle(builder, "Superclasses");
      assertEquals(Set.of("Customer", "Order"), nodes(builder));
      assertEquals(Set.of("RELATION Customer-Order"), edges(builder));
      // ids first, then by name; merged items come from the embeddable and the superclass
      assertEquals(List.of("Customer", "id", "Long", "city", "String", "name", "String", "street", "String", "version", "int"),
                   texts(builder, "Customer"));
    }
    finally {
      builder.dispose();
      HostFixture.close(project);
    }
  }

  private static void toggle(DiagramBuilder builder, String category) {
    for (AnAction action : builder.getPresentationModel().getPaperActionGroup().getChildren(null)) {
      if (!category.equals(action.getTemplatePresentation().getText())) continue;
      action.actionPerformed(AnActionEvent.createFromAnAction(action, null, ActionPlaces.UNKNOWN, DataManager.getInstance().getDataContext(builder.getView())));
      return;
    }
    fail(category);
  }

  private static String name(DiagramBuilder builder, Node node) {
    return DiagramUnit.shortName(builder.getNodeName(node));
  }

  private static Set<String> nodes(DiagramBuilder builder) {
    Set<String> result = new TreeSet<>();
    for (Node node : builder.getGraph().getNodeArray()) result.add(name(builder, node));
    return result;
  }

  private static Set<String> edges(DiagramBuilder builder) {
    Set<String> result = new TreeSet<>();
    for (Edge edge : builder.getGraph().getEdgeArray()) {
      DiagramEdge<?> info = builder.getEdgeObject(edge);
      result.add(info.getRelationship() + " " + name(builder, edge.source()) + "-" + name(builder, edge.target()));
    }
    return result;
  }

  private static List<String> texts(DiagramBuilder builder, String name) {
    for (Node node : builder.getGraph().getNodeArray()) {
      if (!name.equals(name(builder, node))) continue;
      NodeRealizer realizer = builder.getGraph().getRealizer(node);
      List<String> texts = new ArrayList<>();
      collect(realizer.getCellRenderer().getNodeCellRendererComponent(builder.getView(), realizer, null, false), texts);
      return texts;
    }
    throw new AssertionError(name);
  }

  private static void collect(Component component, List<String> texts) {
    if (component instanceof JLabel) texts.add(((JLabel)component).getText());
    if (component instanceof Container) {
      for (Component child : ((Container)component).getComponents()) collect(child, texts);
    }
  }
}
