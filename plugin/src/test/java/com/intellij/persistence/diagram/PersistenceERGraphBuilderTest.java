/*
 * Opens the fixture unit's ER diagram directly with the graph builder and JPA diagram support,
 * then checks nodes, edges, edge arrows and multiplicity labels, and node contents after
 * performing the paper menu's merge and simple-mode toggles. Each test gets a new fixture and a
 * builder initialized during field setup, and close disposes both after the test. Edges are keyed
 * by type and end node names, with the attribute name appended at each end that carries one. Node
 * contents are read by rendering the node's cell component and collecting its JLabels depth-first.
 * The static nodes and texts helpers are reused by the provider test.
 */
package com.intellij.persistence.diagram;

import com.intellij.ide.DataManager;
import com.intellij.openapi.actionSystem.ActionPlaces;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.graph.base.Edge;
import com.intellij.openapi.graph.base.Node;
import com.intellij.openapi.graph.builder.GraphBuilder;
import com.intellij.openapi.graph.view.Arrow;
import com.intellij.openapi.graph.view.EdgeLabel;
import com.intellij.openapi.graph.view.EdgeRealizer;
import com.intellij.openapi.graph.view.NodeRealizer;
import com.intellij.persistence.PersistenceFixture;
import com.intellij.persistence.diagram.actions.MergeEmbeddedAttributesAction;
import com.intellij.persistence.diagram.actions.MergeInheritedAttributesAction;
import com.intellij.persistence.diagram.actions.ToggleSimpleModeAction;
import com.intellij.ui.LayeredIcon;
import host.jpa.JpaDiagramSupport;
import host.jpa.JpaModel;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import javax.swing.JLabel;
import java.awt.Component;
import java.awt.Container;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import static org.junit.jupiter.api.Assertions.*;

/** The ER diagram of a unit as the graph builder shows it, and its paper menu's toggles. */
class PersistenceERGraphBuilderTest {
  /**
   * Expected edges with nothing merged: a bidirectional relation names both attributes, a
   * one-sided one and an embedding only the source attribute, and inheritance neither.
   */
  private static final Set<String> EDGES = Set.of("RELATION Customer.orders-Order.customer", "RELATION Order.product-Product",
    "EMBEDDING Customer.address-Address", "INHERITANCE Customer-BaseEntity", "INHERITANCE Order-BaseEntity", "INHERITANCE Product-BaseEntity");
  private final PersistenceFixture f = new PersistenceFixture();
  /**
   * Not final because the simple-mode test disposes and reopens the diagram.
   */
  private PersistenceERGraphBuilder<JpaModel.Unit, JpaModel.MappedClass, JpaModel.Attribute> myBuilder = open();

  private PersistenceERGraphBuilder<JpaModel.Unit, JpaModel.MappedClass, JpaModel.Attribute> open() {
    PersistenceERGraphBuilder<JpaModel.Unit, JpaModel.MappedClass, JpaModel.Attribute> builder =
      new PersistenceERGraphBuilder<>(f.project, f.unit, new JpaDiagramSupport(f.facet));
    // The graph is built here; nodes and edges are read only after this call.
    builder.initialize();
    return builder;
  }

  @AfterEach
  void close() {
    myBuilder.dispose();
    f.close();
  }

  @Test
  void showsTheUnitsEntitiesWithTheirRelationsAndAttributes() {
    assertEquals(Set.of("Address", "BaseEntity", "Customer", "Order", "Product"), nodes(myBuilder));
    assertEquals(EDGES, edges());
    // Order shows only its own attribute, since id and version stay on BaseEntity's node until
    // inherited attributes are merged.
    assertEquals(List.of("Order", "total", "BigDecimal"), texts(myBuilder, "Order"));
    assertEquals(List.of("BaseEntity", "id", "Long", "version", "int"), texts(myBuilder, "BaseEntity"));
  }

  @Test
  void aBidirectionalRelationHasArrowsAndMultiplicitiesAtBothEndsAOneSidedOneOnlyAtItsTarget() {
    EdgeRealizer both = realizer("RELATION Customer.orders-Order.customer");
    assertEquals(Arrow.STANDARD, both.getTargetArrow());
    assertEquals(Arrow.STANDARD, both.getSourceArrow());
    // at Customer's end Order.customer's "1", at Order's end Customer.orders's "*"
    assertEquals(List.of("1", "*"), labels(both));
    EdgeRealizer one = realizer("RELATION Order.product-Product");
    assertEquals(Arrow.STANDARD, one.getTargetArrow());
    // A one-sided relation has no standard arrow at its source end.
    assertNotEquals(Arrow.STANDARD, one.getSourceArrow());
    assertEquals("*", labels(one).get(0));
  }

  @Test
  void mergingDropsTheSuperclassAndTheEmbeddableIntoTheirEntities() {
    // Merging inherited attributes removes only BaseEntity; Address stays as its own node until
    // embeddables are merged.
    toggle(MergeInheritedAttributesAction.class);
    assertEquals(Set.of("Address", "Customer", "Order", "Product"), nodes(myBuilder));
    // id first, then by name; the inherited ones carry the inherited overlay
    assertEquals(List.of("Product", "id", "Long", "title", "String", "version", "int"), texts(myBuilder, "Product"));
    // The layered icon marks an inherited attribute; Product's own title keeps a plain icon.
    assertTrue(icon("Product", "id") instanceof LayeredIcon);
    assertFalse(icon("Product", "title") instanceof LayeredIcon);
    toggle(MergeEmbeddedAttributesAction.class);
    assertEquals(Set.of("Customer", "Order", "Product"), nodes(myBuilder));
    // After both merges the embedding and inheritance edges are gone along with their target
    // nodes.
    assertEquals(Set.of("RELATION Customer.orders-Order.customer", "RELATION Order.product-Product"), edges());
    assertEquals(List.of("Customer", "id", "Long", "city", "String", "name", "String", "street", "String", "version", "int"),
                 texts(myBuilder, "Customer"));
    // Toggling both merges back restores the full edge set, so merging can be undone.
    toggle(MergeInheritedAttributesAction.class);
    toggle(MergeEmbeddedAttributesAction.class);
    assertEquals(EDGES, edges());
  }

  @Test
  void simpleModeShowsOnlyTheNamesKeepsNodesAndEdgesAndIsKeptForTheNextDiagram() {
    toggle(ToggleSimpleModeAction.class);
    assertEquals(Set.of("Address", "BaseEntity", "Customer", "Order", "Product"), nodes(myBuilder));
    assertEquals(EDGES, edges());
    // In simple mode a node renders as one HTML label with its name split into words, each
    // centered on its own line.
    assertEquals(List.of("<html><div align=\"center\">base</div><div align=\"center\">entity</div></html>"), texts(myBuilder, "BaseEntity"));
    myBuilder.dispose();
    myBuilder = open();
    // Simple mode is still on in a newly opened builder, so the setting outlives the disposed one.
    assertTrue(myBuilder.getGraphPresentationModel().isSimpleMode());
    // Turns simple mode off again, since it would otherwise carry into the next diagram opened.
    toggle(ToggleSimpleModeAction.class);
  }

  /** Clicks the toggle of the diagram's paper menu, in the diagram's view. */
  private void toggle(Class<? extends AnAction> actionClass) {
    for (AnAction action : myBuilder.getGraphPresentationModel().getPaperActionGroup().getChildren(null)) {
      if (!actionClass.isInstance(action)) continue;
      AnActionEvent event = AnActionEvent.createFromAnAction(action, null, ActionPlaces.UNKNOWN, DataManager.getInstance().getDataContext(myBuilder.getView()));
      // Updating before performing lets the assertion fail the test when the toggle is hidden or
      // disabled in this state, instead of running it anyway.
      action.update(event);
      assertTrue(event.getPresentation().isVisible() && event.getPresentation().isEnabled());
      action.actionPerformed(event);
      return;
    }
    fail(actionClass + " is not in the paper menu");
  }

  private Set<String> edges() {
    Set<String> result = new TreeSet<>();
    for (Edge edge : myBuilder.getGraph().getEdgeArray()) result.add(edge(edge));
    return result;
  }

  private String edge(Edge edge) {
    EdgeInfo<JpaModel.MappedClass, JpaModel.Attribute> info = myBuilder.getEdgeObject(edge);
    // An end without an attribute adds nothing, e.g. inheritance gives "INHERITANCE
    // Customer-BaseEntity".
    String source = myBuilder.getNodeName(edge.source()) + (info.source == null ? "" : "." + info.source);
    return info.type + " " + source + "-" + myBuilder.getNodeName(edge.target()) + (info.target == null ? "" : "." + info.target);
  }

  private EdgeRealizer realizer(String edge) {
    for (Edge e : myBuilder.getGraph().getEdgeArray()) {
      // Returns the first edge with the given key; an absent key raises an AssertionError naming
      // it.
      if (edge(e).equals(edge)) return myBuilder.getGraph().getRealizer(e);
    }
    throw new AssertionError(edge);
  }

  private static List<String> labels(EdgeRealizer realizer) {
    List<String> labels = new ArrayList<>();
    for (EdgeLabel label : realizer.getLabels()) labels.add(label.getText());
    return labels;
  }

  /**
   * Gives the icon of the first label whose text is the attribute name; attribute names and their
   * types are separate labels.
   */
  private Object icon(String node, String attribute) {
    for (JLabel label : labels(myBuilder, node)) {
      if (attribute.equals(label.getText())) return label.getIcon();
    }
    throw new AssertionError(attribute);
  }

  /** The node names, without their packages. */
  static Set<String> nodes(GraphBuilder<?, ?> builder) {
    Set<String> result = new TreeSet<>();
    // The greedy pattern strips everything up to the last dot, e.g. "a.b.Customer" becomes
    // "Customer".
    for (Node node : builder.getGraph().getNodeArray()) result.add(builder.getNodeName(node).replaceAll(".*\\.", ""));
    return result;
  }

  /** What the node's drawing shows: its labels' texts, in order. */
  static List<String> texts(GraphBuilder<?, ?> builder, String node) {
    List<String> result = new ArrayList<>();
    for (JLabel label : labels(builder, node)) result.add(label.getText());
    return result;
  }

  private static List<JLabel> labels(GraphBuilder<?, ?> builder, String name) {
    for (Node node : builder.getGraph().getNodeArray()) {
      // The first node whose stripped name matches wins; a missing name raises an AssertionError.
      if (!builder.getNodeName(node).replaceAll(".*\\.", "").equals(name)) continue;
      NodeRealizer realizer = builder.getGraph().getRealizer(node);
      List<JLabel> labels = new ArrayList<>();
      // Renders the node's component as the view would draw it, unselected, and gathers its labels
      // from that component tree.
      collect(realizer.getCellRenderer().getNodeCellRendererComponent(builder.getView(), realizer, null, false), labels);
      return labels;
    }
    throw new AssertionError(name);
  }

  private static void collect(Component component, List<JLabel> labels) {
    // A JLabel is also a Container, so its children are still walked; parents come before their
    // children, keeping drawing order.
    if (component instanceof JLabel) labels.add((JLabel)component);
    if (component instanceof Container) {
      for (Component child : ((Container)component).getComponents()) collect(child, labels);
    }
  }
}
