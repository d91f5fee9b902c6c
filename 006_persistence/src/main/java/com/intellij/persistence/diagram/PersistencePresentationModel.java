/*
 * Supplies the look and behaviour of a persistence entity-relationship diagram: node realizers
 * through a renderer that can be swapped between a simple and a full view, edge realizers styled
 * by edge type, HTML tooltips, multiplicity labels, context menus and edit handling. Every
 * callback gets the graph builder by casting the superclass's builder, and gets the diagram
 * support from it, so a builder must be attached before any of them run. Edits go to the support
 * first and fall back to navigating to the view's selected elements. The only mutable state is the
 * current renderer and the mode flag that picks it.
 */
package com.intellij.persistence.diagram;

import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.Anchor;
import com.intellij.openapi.actionSystem.Constraints;
import com.intellij.openapi.actionSystem.DataConstants;
import com.intellij.openapi.actionSystem.DefaultActionGroup;
import com.intellij.openapi.graph.GraphManager;
import com.intellij.openapi.graph.base.Edge;
import com.intellij.openapi.graph.base.Graph;
import com.intellij.openapi.graph.builder.components.BasicGraphPresentationModel;
import com.intellij.openapi.graph.builder.renderer.BasicNodeCellRenderer;
import com.intellij.openapi.graph.builder.util.GraphViewUtil;
import com.intellij.openapi.graph.layout.Layouter;
import com.intellij.openapi.graph.layout.orthogonal.DirectedOrthogonalLayouter;
import com.intellij.openapi.graph.view.Arrow;
import com.intellij.openapi.graph.view.EdgeLabel;
import com.intellij.openapi.graph.view.EdgeRealizer;
import com.intellij.openapi.graph.view.EditMode;
import com.intellij.openapi.graph.view.Graph2DView;
import com.intellij.openapi.graph.view.LineType;
import com.intellij.openapi.graph.view.NodeRealizer;
import com.intellij.openapi.graph.view.PolyLineEdgeRealizer;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.persistence.PersistenceMessages;
import com.intellij.persistence.diagram.actions.MergeEmbeddedAttributesAction;
import com.intellij.persistence.diagram.actions.MergeInheritedAttributesAction;
import com.intellij.persistence.diagram.actions.ToggleSimpleModeAction;
import com.intellij.pom.Navigatable;
import com.intellij.psi.PsiNameHelper;
import com.intellij.psi.PsiType;
import com.intellij.util.OpenSourceUtil;
import com.intellij.util.xml.ui.DomCollectionControl;

import java.awt.Color;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Node data is NodeInfo and edge data is EdgeInfo, both typed over the entity (and attribute)
 * types that the diagram support works with.
 */
public class PersistencePresentationModel<Unit, Entity, Attribute> extends BasicGraphPresentationModel<NodeInfo<Entity>, EdgeInfo<Entity, Attribute>> {
  /**
   * Stays null until the first getNodeRealizer call or the first real mode change; after that, all
   * node realizers share this one instance.
   */
  private BasicNodeCellRenderer myNodeCellRenderer;
  /**
   * Starts true, so the first renderer built is the simple one unless the mode is switched first.
   */
  private boolean mySimpleMode = true;

  public PersistencePresentationModel() {
    // No graph is given here; the builder and its graph come from the superclass later, so
    // getBuilder must not be called during construction.
    super((Graph)null);
  }

  private PersistenceERGraphBuilder<Unit,Entity,Attribute> getBuilder() {
    // Unchecked cast; any other builder type fails with ClassCastException on the first callback.
    return (PersistenceERGraphBuilder<Unit,Entity, Attribute>)super.getGraphBuilder();
  }

  public boolean isSimpleMode() {
    return mySimpleMode;
  }

  public void setSimpleMode(boolean simpleMode) {
    // The renderer is rebuilt only when the mode really changes, so setting the current value
    // keeps the existing instance; only realizers requested after a switch get the new renderer.
    if (mySimpleMode != simpleMode) {
      setNodeRenderer(simpleMode);
      mySimpleMode = simpleMode;
    }
  }

  @Override
  @NotNull
  public NodeRealizer getNodeRealizer(final NodeInfo<Entity> data) {
    // Lazy creation, so the builder is asked for only once a node is actually drawn.
    if (myNodeCellRenderer == null) {
      setNodeRenderer(mySimpleMode);
    }

    return GraphViewUtil.createNodeRealizer("Persistence", myNodeCellRenderer);
  }

  @Override
  @NotNull
  public EdgeRealizer getEdgeRealizer(@Nullable final EdgeInfo<Entity, Attribute> data) {
    return createCustomEdgeRealizer(data);
  }

  @Override
  public String getNodeTooltip(@Nullable final NodeInfo<Entity> data) {
    return getNodeTip(data);
  }

  @Override
  public String getEdgeTooltip(@Nullable final EdgeInfo<Entity, Attribute> data) {
    return getEdgeTip(data);
  }

  @Override
  public boolean editNode(final NodeInfo<Entity> nodeInfo) {
    final PersistenceDiagramSupport<Unit, Entity, Attribute> support = getBuilder().getSupport();
    // The support gets the first chance to handle the edit; if it reports the edit as handled, no
    // navigation happens.
    if (support.processEditNode(getBuilder().getDiagram(), nodeInfo.entity)) return true;

    // Fallback is to navigate to whatever the view exposes as navigatable data; the method reports
    // success only when that array is non-null and non-empty.
    final Navigatable[] navigatables = (Navigatable[])GraphViewUtil.getData(getBuilder().getView(), DataConstants.NAVIGATABLE_ARRAY);
    OpenSourceUtil.navigate(navigatables);
    return navigatables != null && navigatables.length > 0;
  }

  @Override
  public boolean editEdge(final EdgeInfo<Entity, Attribute> edgeInfo) {
    // The support is given only the diagram, not the edge data, and decides from that whether the
    // edit is handled.
    if (getBuilder().getSupport().processEditEdge(getBuilder().getDiagram())) return true;

    final Navigatable[] navigatables = (Navigatable[])GraphViewUtil.getData(getBuilder().getView(), DataConstants.NAVIGATABLE_ARRAY);
    OpenSourceUtil.navigate(navigatables);
    return navigatables != null && navigatables.length > 0;
  }

  @Nullable
  private String getNodeTip(@Nullable final NodeInfo<Entity> info) {
    if (info == null) {
      return null;
    }
    // The full object name is shown as stored, unlike edge tooltips, which shorten names.
    final String className = info.objectName;
    final StringBuilder sb = new StringBuilder();
    sb.append("<html><body>");
    // A node without an entity gets no bold type title, so the tooltip is just the name, e.g.
    // "<html><body>a.b.Order</body></html>".
    if (info.entity != null) {
      final String title = getBuilder().getSupport().getEntityTypeName(info.entity);
      sb.append("<b>").append(title);
      sb.append("</b>").append(" ");
    }
    sb.append(className);
    sb.append("</body></html>");
    return sb.toString();

  }

  @Nullable
  private String getEdgeTip(@Nullable final EdgeInfo<Entity, Attribute> info) {
    if (info == null) {
      return null;
    }
    // If either end attribute is no longer valid, no tooltip is shown.
    if (!PersistenceDiagramImpl.isElementValid(info.source) || !PersistenceDiagramImpl.isElementValid(info.target)) return null;
    final PersistenceDiagramSupport<Unit, Entity, Attribute> support = getBuilder().getSupport();
    // Entity names come from the graph nodes at each end of the edge, not from the attribute data;
    // the asserts expect the edge and both node objects to be registered with the builder.
    final Edge edge = getGraphBuilder().getEdge(info);
    assert edge != null;
    final NodeInfo sourceNode = getGraphBuilder().getNodeObject(edge.source());
    final NodeInfo targetNode = getGraphBuilder().getNodeObject(edge.target());
    assert sourceNode != null && targetNode != null;
    // Only the short name is shown, e.g. "a.b.Order" becomes "Order".
    final String sourceName = PsiNameHelper.getShortClassName(sourceNode.objectName);
    final String targetName = PsiNameHelper.getShortClassName(targetNode.objectName);
    final StringBuilder sb = new StringBuilder();
    sb.append("<html><body>");
    switch (info.type) {
      case EMBEDDING:
      case EMBEDDING_ID:
        // The text runs: bold attribute type, target name, then the source name and attribute
        // joined by a dot.
        sb.append("<b>").append(support.getAttributeTypeName(info.source)).append("</b>").append(" ").append(targetName)
          .append(" ").append(sourceName).append(".").append(support.getAttributeName(info.source));
        break;
      case INHERITANCE:
        sb.append(sourceName).append(" <b>extends</b> ").append(targetName);
        break;
      // A relation shows the bold source attribute type, then a table with one row per side: the
      // source row first, then the target row.
      case RELATION:
        final Attribute sourceAttribute = info.source;
        final Attribute targetAttribute = info.target;
        sb.append("<b>").append(support.getAttributeTypeName(sourceAttribute)).append("</b><br>");
        sb.append("<table>");
        appendRelationAttributeTipText(sb, sourceName, sourceAttribute, support);
        appendRelationAttributeTipText(sb, targetName, targetAttribute, support);
        sb.append("</table>");
        break;
    }
    sb.append("</body></html>");
    return sb.toString();
  }

  private void appendRelationAttributeTipText(@NonNls final StringBuilder sb,
                                              final String sourceName,
                                              final Attribute sourceAttribute,
                                              final PersistenceDiagramSupport<Unit, Entity, Attribute> support) {
    // If the attribute is null, the row has only the entity name cell; if its name is empty, a
    // blank second cell is added and no ".name" is appended.
    sb.append("<tr><td>").append(sourceName);
    if (sourceAttribute != null) {
      final String attributeName = support.getAttributeName(sourceAttribute);
      if (!StringUtil.isEmpty(attributeName)) {
        final PsiType type = support.getAttributePsiType(sourceAttribute);
        sb.append(".").append(attributeName);
        // "???" stands in when the support cannot resolve the attribute's type.
        sb.append("</td><td align=right>").append(type == null ? "???" : type.getPresentableText()).append("</td>");
      }
      else {
        sb.append("</td><td></td>");
      }
    }
    // Appends the single closing row tag for every row.
    sb.append("</tr>");
  }

  @NotNull
  protected EdgeRealizer createCustomEdgeRealizer(@Nullable final EdgeInfo<Entity, Attribute> data) {
    final PersistenceDiagramSupport<Unit, Entity, Attribute> support = getBuilder().getSupport();

    final GraphManager graphManager = GraphManager.getGraphManager();
    // A new realizer is made on every call; null data gives a plain line with the library's
    // default arrows.
    final PolyLineEdgeRealizer realizer = graphManager.createPolyLineEdgeRealizer();
    realizer.setLineType(LineType.LINE_1);
    if (data != null) {
      switch (data.type) {
        case RELATION:
          realizer.setLineColor(Color.BLUE.darker());
          // The arrow at the target end depends on the source attribute having a name, and the
          // arrow at the source end on the target attribute, so a two-way relation gets arrows at
          // both ends and a one-way one only at the target.
          if (data.source != null && PersistenceDiagramImpl.isElementValid(data.source) && !StringUtil.isEmpty(support.getAttributeName(data.source))) {
            realizer.setTargetArrow(Arrow.STANDARD);
          }
          if (data.target != null && PersistenceDiagramImpl.isElementValid(data.target) && !StringUtil.isEmpty(support.getAttributeName(data.target))) {
            realizer.setSourceArrow(Arrow.STANDARD);
          }
          break;
        case INHERITANCE:
          realizer.setLineColor(Color.RED.darker());
          realizer.setSourceArrow(Arrow.NONE);
          // Inheritance draws a hollow triangle at the target, which the tooltip names as the type
          // being extended.
          realizer.setTargetArrow(Arrow.WHITE_DELTA);
          break;
        case EMBEDDING:
        case EMBEDDING_ID:
          realizer.setLineColor(Color.GREEN.darker());
          realizer.setTargetArrow(Arrow.NONE);
          // Embedding draws a diamond at the source end only.
          realizer.setSourceArrow(Arrow.DIAMOND);
          break;
      }
    }
    return realizer;
  }

  @Override
  public EdgeLabel[] getEdgeLabels(final EdgeInfo<Entity, Attribute> data, final String objectName) {
    // Labels are only shown when edge labels are enabled, and only for relations.
    if (!isShowEdgeLabels()) return EMPTY_LABELS;

    if (data.type == EdgeInfo.EdgeType.RELATION) {
      PersistenceDiagramSupport<Unit, Entity, Attribute> support = getBuilder().getSupport();
      final EdgeLabel l1 = createLabel(
        data.target != null ? support.getAttributeMultiplicityLabel(data.target, data.source, false) : support.getAttributeMultiplicityLabel(data.source, data.target, true));
      final EdgeLabel l2 = createLabel(support.getAttributeMultiplicityLabel(data.source, data.target, false));
      l1.setModel(EdgeLabel.SIX_POS);
      l2.setModel(EdgeLabel.SIX_POS);

      l1.setPosition(EdgeLabel.SHEAD);
      // Six-position model: l1 sits at the source head and l2 at the target head.
      l2.setPosition(EdgeLabel.THEAD);
      return new EdgeLabel[]{l1, l2};
    }
    return EMPTY_LABELS;
  }

  @Override
  public DefaultActionGroup getNodeActionGroup(final NodeInfo<Entity> data) {
    final DefaultActionGroup group = super.getNodeActionGroup(data);
    // Nodes without an entity get only the base menu.
    if (data.entity == null) return group;

    final AnAction groupAction = ActionManager.getInstance().getAction("NewGroup");
    if (groupAction != null) {
      // The "NewGroup" action is inserted at the top only if it is registered.
      group.add(groupAction, new Constraints(Anchor.FIRST, null));
    }
    final PersistenceDiagramSupport<Unit,Entity,Attribute> support = getBuilder().getSupport();
    group.addSeparator();

    final String text = PersistenceMessages.message("action.title.edit.0", support.getEntityTypeName(data.entity));
    // Added with Anchor.FIRST after "NewGroup", so the edit action ends up above it; the separator
    // added earlier lands after the base items.
    group.add(new AnAction(text, text, DomCollectionControl.EDIT_ICON) {
      public void actionPerformed(AnActionEvent e) {
        editNode(data);
      }
    }, new Constraints(Anchor.FIRST, null));

    return group;
  }

  @Override
  public DefaultActionGroup getEdgeActionGroup(final EdgeInfo<Entity, Attribute> data) {
    final PersistenceDiagramSupport<Unit,Entity,Attribute> support = getBuilder().getSupport();
    final DefaultActionGroup group = super.getEdgeActionGroup(data);
    // The edit item appears only when the edge has a source attribute, and it is appended after a
    // separator at the bottom of the menu.
    if (data.source != null) {
      group.addSeparator();
      final String text = PersistenceMessages.message("action.title.edit.0", support.getAttributeTypeName(data.source));
      group.add(new AnAction(text, text, DomCollectionControl.EDIT_ICON) {
        public void actionPerformed(AnActionEvent e) {
          editEdge(data);
        }
      });
    }

    return group;
  }

  @Override
  public DefaultActionGroup getPaperActionGroup() {
    final DefaultActionGroup group = super.getPaperActionGroup();

    final AnAction groupAction = ActionManager.getInstance().getAction("NewGroup");
    if (groupAction != null) {
      group.add(groupAction, new Constraints(Anchor.FIRST, null));
    }

    // The merge actions and the mode toggle follow the base paper items, each block set off by a
    // separator.
    group.addSeparator();
    group.add(new MergeInheritedAttributesAction());
    group.add(new MergeEmbeddedAttributesAction());
    group.addSeparator();
    group.add(new ToggleSimpleModeAction());

    return group;
  }

  @NotNull
  public Layouter getDefaultLayouter() {
    return GraphManager.getGraphManager().createDirectedOrthogonalLayouter();
  }

  @Override
  public void customizeSettings(final Graph2DView view, final EditMode editMode) {
    super.customizeSettings(view, editMode);
    // Stops the view from refitting its content when resized; the support runs last, so it can
    // override both this and the base settings.
    view.setFitContentOnResize(false);
    getBuilder().getSupport().customizeGraphView(view, editMode);
  }

  public boolean isAutoRotateLabels() {
    // Always true.
    return true;
  }


  private void setNodeRenderer(final boolean simpleMode) {
    // Both renderers get the builder, through which they read node data and support.
    myNodeCellRenderer = 
      simpleMode ? new SimplePersistentObjectNodeRenderer<Unit,Entity,Attribute>(getBuilder()) 
                 : (BasicNodeCellRenderer)new PersistentObjectNodeRenderer<Unit, Entity, Attribute>(getBuilder());
  }
}
