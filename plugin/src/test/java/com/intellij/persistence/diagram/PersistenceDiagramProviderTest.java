/*
 * Builds the ER diagram of the fixture's persistence unit through the generic diagram builder and
 * a JPA provider, then checks its nodes, typed edges and one node's label texts before and after
 * switching two paper-menu categories by their shown text. Node names are compared without their
 * packages, using helpers shared with the graph-builder test. The builder and fixture are released
 * in finally, so a failed assertion still disposes them.
 */
package com.intellij.persistence.diagram;

import com.intellij.diagram.DiagramBuilder;
import com.intellij.ide.DataManager;
import com.intellij.openapi.actionSystem.ActionPlaces;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.graph.base.Edge;
import com.intellij.persistence.PersistenceFixture;
import host.jpa.JpaDiagramProvider;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import static com.intellij.persistence.diagram.PersistenceERGraphBuilderTest.nodes;
import static com.intellij.persistence.diagram.PersistenceERGraphBuilderTest.texts;
import static org.junit.jupiter.api.Assertions.*;

/** The ER diagram through the diagram API: a model plug-in's provider of the unit, and its categories. */
class PersistenceDiagramProviderTest {
  @Test
  void showsTheUnitAndItsCategoriesMergeEmbeddablesAndSuperclasses() {
    PersistenceFixture f = new PersistenceFixture();
    JpaDiagramProvider provider = new JpaDiagramProvider();
    DiagramBuilder builder = DiagramBuilder.create(f.project, provider, provider.getUnitElement(f.facet, f.unit), null);
    try {
      builder.initialize();
      assertEquals(Set.of("Address", "BaseEntity", "Customer", "Order", "Product"), nodes(builder));
      assertEquals(Set.of("RELATION Customer-Order", "RELATION Order-Product", "EMBEDDING Customer-Address",
                          "INHERITANCE Customer-BaseEntity", "INHERITANCE Order-BaseEntity", "INHERITANCE Product-BaseEntity"), edges(builder));
      // With embeddables and superclasses drawn as their own nodes, Customer lists only its own
      // attribute.
      assertEquals(List.of("Customer", "name", "String"), texts(builder, "Customer"));
      // Each call flips its category off, so afterwards Address and BaseEntity leave the graph and
      // their attributes move into Customer.
      toggle(builder, "Embeddables");
      toggle(builder, "Superclasses");
      assertEquals(Set.of("Customer", "Order", "Product"), nodes(builder));
      assertEquals(Set.of("RELATION Customer-Order", "RELATION Order-Product"), edges(builder));
      assertEquals(List.of("Customer", "id", "Long", "city", "String", "name", "String", "street", "String", "version", "int"),
                   texts(builder, "Customer"));
    }
    finally {
      builder.dispose();
      f.close();
    }
  }

  /**
   * Performs the first paper-menu action whose template text equals the category, in the view's
   * data context, and fails with the category name when no action matches.
   */
  private static void toggle(DiagramBuilder builder, String category) {
    for (AnAction action : builder.getPresentationModel().getPaperActionGroup().getChildren(null)) {
      if (!category.equals(action.getTemplatePresentation().getText())) continue;
      action.actionPerformed(AnActionEvent.createFromAnAction(action, null, ActionPlaces.UNKNOWN, DataManager.getInstance().getDataContext(builder.getView())));
      return;
    }
    fail(category);
  }

  /**
   * Keys each edge as kind plus stripped source and target names, e.g. "RELATION Customer-Order";
   * the sorted set makes the check ignore graph order.
   */
  private static Set<String> edges(DiagramBuilder builder) {
    Set<String> result = new TreeSet<>();
    for (Edge edge : builder.getGraph().getEdgeArray()) {
      result.add(builder.getEdgeObject(edge).getRelationship() + " " + builder.getNodeName(edge.source()).replaceAll(".*\\.", "") + "-" +
                 builder.getNodeName(edge.target()).replaceAll(".*\\.", ""));
    }
    return result;
  }
}
