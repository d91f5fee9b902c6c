package com.intellij.persistence.diagram;

import com.intellij.ide.DataManager;
import com.intellij.openapi.actionSystem.ActionPlaces;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.graph.base.Edge;
import com.intellij.openapi.graph.base.Node;
import com.intellij.openapi.graph.view.Arrow;
import com.intellij.openapi.graph.view.EdgeLabel;
import com.intellij.openapi.graph.view.EdgeRealizer;
import com.intellij.openapi.graph.view.NodeRealizer;
import com.intellij.persistence.diagram.DiagramUnit.Attr;
import com.intellij.persistence.diagram.DiagramUnit.Cls;
import com.intellij.persistence.diagram.actions.MergeEmbeddedAttributesAction;
import com.intellij.persistence.diagram.actions.MergeInheritedAttributesAction;
import com.intellij.persistence.diagram.actions.ToggleSimpleModeAction;
import com.intellij.ui.LayeredIcon;
import host.HostFixture;
import host.ProjectImpl;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import javax.swing.JComponent;
import javax.swing.JLabel;
import java.awt.Component;
import java.awt.Container;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import static org.junit.jupiter.api.Assertions.*;

/** The ER diagram as the graph builder shows a unit: nodes, edges, attributes, and the paper menu's toggles. */
class PersistenceERGraphBuilderTest {
  private ProjectImpl myProject;
  private DiagramUnit myUnit;
  private PersistenceERGraphBuilder<DiagramUnit, Cls, Attr> myBuilder;

  @BeforeEach
  void open() {
    myProject = HostFixture.openProject();
    myUnit = new DiagramUnit();
    myBuilder = open(myUnit);
  }

  private PersistenceERGraphBuilder<DiagramUnit, Cls, Attr> open(DiagramUnit unit) {
    PersistenceERGraphBuilder<DiagramUnit, Cls, Attr> builder = new PersistenceERGraphBuilder<>(myProject, unit, new DiagramUnit.Support());
    builder.initialize();
    return builder;
  }

  @AfterEach
  void close() {
    myBuilder.dispose();
    HostFixture.close(myProject);
  }

  @Test
  void showsTheUnitsEntitiesWithTheirRelationsAndAttributes() {
    assertEquals(Set.of("BaseEntity", "Customer", "Order", "Address"), nodes());
    assertEquals(Set.of("RELATION Customer.orders-Order.customer", "EMBEDDING Customer.address-Address",
                        "INHERITANCE Customer-BaseEntity", "INHERITANCE Order-BaseEntity"), edges());
    assertEquals(List.of("Customer", "name", "String"), texts("Customer"));
    assertEquals(List.of("BaseEntity", "id", "Long", "version", "int"), texts("BaseEntity"));
  }

  @Test
  void aBidirectionalRelationIsOneEdgeWithArrowsAndMultiplicitiesAtBothEnds() {
    Edge edge = edge(EdgeInfo.EdgeType.RELATION);
    EdgeRealizer realizer = myBuilder.getGraph().getRealizer(edge);
    assertEquals(Arrow.STANDARD, realizer.getTargetArrow());
    assertEquals(Arrow.STANDARD, realizer.getSourceArrow());
    List<String> labels = new ArrayList<>();
    for (EdgeLabel label : realizer.getLabels()) labels.add(label.getText());
    // at Customer's end Order.customer's "1", at Order's end Customer.orders's "*"
    assertEquals(List.of("1", "*"), labels);
    assertTrue(myBuilder.getGraphPresentationModel().getEdgeTooltip(myBuilder.getEdgeObject(edge)).contains("Order.customer"));
  }

  @Test
  void aOneSidedRelationPointsOnlyAtItsTargetAndTakesTheFarLabelFromItsOwnAttribute() {
    DiagramUnit unit = new DiagramUnit();
    unit.customer.attrs.removeIf(a -> a.name.equals("orders"));
    myBuilder.dispose();
    myBuilder = open(unit);
    assertTrue(edges().contains("RELATION Order.customer-Customer"));
    EdgeRealizer realizer = myBuilder.getGraph().getRealizer(edge(EdgeInfo.EdgeType.RELATION));
    assertEquals(Arrow.STANDARD, realizer.getTargetArrow());
    assertNotEquals(Arrow.STANDARD, realizer.getSourceArrow());
    assertEquals("*", realizer.getLabels().get(0).getText());
  }

  @Test
  void mergingInheritedAttributesDropsTheSuperclassIntoItsEntities() {
    toggle(MergeInheritedAttributesAction.class);
    assertEquals(Set.of("Customer", "Order", "Address"), nodes());
    assertFalse(edges().stream().anyMatch(e -> e.startsWith("INHERITANCE")));
    // id first, then by name; the inherited ones carry the inherited overlay
    assertEquals(List.of("Customer", "id", "Long", "name", "String", "version", "int"), texts("Customer"));
    assertTrue(icon("Customer", "id") instanceof LayeredIcon);
    assertFalse(icon("Customer", "name") instanceof LayeredIcon);

    toggle(MergeInheritedAttributesAction.class);
    assertEquals(Set.of("BaseEntity", "Customer", "Order", "Address"), nodes());
  }

  @Test
  void mergingEmbeddedAttributesDropsTheEmbeddableIntoTheEntityKeepingItsRelations() {
    myUnit.address.attr("country", "Many To One", "com.acme.Order", myUnit.order, null);
    toggle(MergeEmbeddedAttributesAction.class);
    assertEquals(Set.of("BaseEntity", "Customer", "Order"), nodes());
    assertTrue(edges().contains("RELATION Customer.country-Order"));
    assertFalse(edges().stream().anyMatch(e -> e.startsWith("EMBEDDING")));
    assertEquals(List.of("Customer", "city", "String", "name", "String", "street", "String"), texts("Customer"));
  }

  @Test
  void simpleModeShowsOnlyTheNamesAndKeepsNodesAndEdges() {
    Set<String> edges = edges();
    toggle(ToggleSimpleModeAction.class);
    assertTrue(myBuilder.getGraphPresentationModel().isSimpleMode());
    assertEquals(Set.of("BaseEntity", "Customer", "Order", "Address"), nodes());
    assertEquals(edges, edges());
    assertEquals(List.of("<html><div align=\"center\">base</div><div align=\"center\">entity</div></html>"), texts("BaseEntity"));
  }

  @Test
  void theTogglesAreKeptForTheNextDiagram() {
    toggle(ToggleSimpleModeAction.class);
    toggle(MergeEmbeddedAttributesAction.class);
    myBuilder.dispose();
    myBuilder = open(new DiagramUnit());
    assertTrue(myBuilder.getGraphPresentationModel().isSimpleMode());
    assertTrue(myBuilder.getGraphDataModel().isMergeEmbeddedAttributes());
    assertFalse(myBuilder.getGraphDataModel().isMergeInheritedAttributes());
    assertFalse(nodes().contains("Address"));
  }

  /** Clicks the toggle of the diagram's paper menu, in the diagram's view. */
  private void toggle(Class<? extends AnAction> actionClass) {
    for (AnAction action : myBuilder.getGraphPresentationModel().getPaperActionGroup().getChildren(null)) {
      if (!actionClass.isInstance(action)) continue;
      AnActionEvent event = AnActionEvent.createFromAnAction(action, null, ActionPlaces.UNKNOWN, DataManager.getInstance().getDataContext(myBuilder.getView()));
      action.update(event);
      assertTrue(event.getPresentation().isVisible() && event.getPresentation().isEnabled());
      action.actionPerformed(event);
      return;
    }
    fail(actionClass + " is not in the paper menu");
  }

  private Set<String> nodes() {
    Set<String> result = new TreeSet<>();
    for (Node node : myBuilder.getGraph().getNodeArray()) result.add(myBuilder.getNodeName(node));
    return result;
  }

  private Set<String> edges() {
    Set<String> result = new TreeSet<>();
    for (Edge edge : myBuilder.getGraph().getEdgeArray()) {
      EdgeInfo<Cls, Attr> info = myBuilder.getEdgeObject(edge);
      result.add(info.type + " " + end(myBuilder.getNodeName(edge.source()), info.source) + "-" + end(myBuilder.getNodeName(edge.target()), info.target));
    }
    return result;
  }

  private static String end(String node, Attr attr) {
    return attr == null ? node : node + "." + attr.name;
  }

  private Edge edge(EdgeInfo.EdgeType type) {
    for (Edge edge : myBuilder.getGraph().getEdgeArray()) {
      if (myBuilder.getEdgeObject(edge).type == type) return edge;
    }
    throw new AssertionError(type);
  }

  /** What the node's drawing shows: its labels' texts, in order. */
  private List<String> texts(String node) {
    List<String> result = new ArrayList<>();
    for (JLabel label : labels(node)) result.add(label.getText());
    return result;
  }

  private Object icon(String node, String attribute) {
    for (JLabel label : labels(node)) {
      if (attribute.equals(label.getText())) return label.getIcon();
    }
    throw new AssertionError(attribute);
  }

  private List<JLabel> labels(String name) {
    for (Node node : myBuilder.getGraph().getNodeArray()) {
      if (!name.equals(myBuilder.getNodeName(node))) continue;
      NodeRealizer realizer = myBuilder.getGraph().getRealizer(node);
      JComponent component = realizer.getCellRenderer().getNodeCellRendererComponent(myBuilder.getView(), realizer, null, false);
      List<JLabel> labels = new ArrayList<>();
      collect(component, labels);
      return labels;
    }
    throw new AssertionError(name);
  }

  private static void collect(Component component, List<JLabel> labels) {
    if (component instanceof JLabel) labels.add((JLabel)component);
    if (component instanceof Container) {
      for (Component child : ((Container)component).getComponents()) collect(child, labels);
    }
  }
}
