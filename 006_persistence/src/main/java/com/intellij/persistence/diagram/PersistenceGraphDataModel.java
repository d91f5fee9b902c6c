/*
 * Builds the nodes, edges and file groups of an entity-relationship diagram from a persistence
 * support object reached through the graph builder. setGraphBuilder must run first: it loads four
 * view options from project properties, and dispose writes them back. updateDataModel walks every
 * entity the support reports, and its relation, embedded and super callbacks either add nodes and
 * edges or fold embedded and inherited targets into the current source node when the merge options
 * are on. Nodes are deduplicated by a short-name-plus-id key, and a rebuild is skipped unless an
 * option changed or the support's modification count moved past the last one seen.
 */
package com.intellij.persistence.diagram;

import com.intellij.ide.util.PropertiesComponent;
import com.intellij.javaee.model.common.CommonModelElement;
import com.intellij.openapi.graph.builder.GraphDataModel;
import com.intellij.openapi.graph.builder.NodesGroup;
import com.intellij.openapi.graph.builder.components.BasicNodesGroup;
import com.intellij.openapi.graph.view.NodeLabel;
import com.intellij.openapi.graph.view.hierarchy.GroupNodeRealizer;
import com.intellij.openapi.util.ModificationTracker;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.persistence.model.PersistentSuperclass;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiNameHelper;
import com.intellij.ui.Gray;
import com.intellij.util.PairProcessor;

import gnu.trove.THashMap;
import gnu.trove.THashSet;

import java.awt.Color;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PersistenceGraphDataModel<Unit, Entity, Attribute> extends GraphDataModel<NodeInfo<Entity>, EdgeInfo<Entity, Attribute>> implements
  ModificationTracker {
  /**
   * Placeholder used both as the class name when none is given and as the id part of a node key
   * when the entity is null.
   */
  @NonNls static final String NULL = "null";
  @NonNls private static final String PROPERTY_GROUP_OBJECTS = "Persistence.ERD.GroupObjects";
  @NonNls private static final String PROPERTY_SIMPLE_MODE = "Persistence.ERD.SimpleMode";
  @NonNls private static final String PROPERTY_MERGE_INHERITED = "Persistence.ERD.MergeInherited";
  @NonNls private static final String PROPERTY_MERGE_EMBEDDED = "Persistence.ERD.MergeEmbedded";
  /**
   * Keyed by the node's uniqueId, such as "Order#7", so each key maps to at most one node per
   * rebuild.
   */
  private final Map<String, NodeInfo<Entity>> myNodes = new THashMap<String, NodeInfo<Entity>>();
  private final Set<EdgeInfo<Entity, Attribute>> myEdges = new THashSet<EdgeInfo<Entity, Attribute>>();
  /**
   * One group per containing file; clearAll does not empty this map, so groups and their state
   * outlive rebuilds.
   */
  private final Map<PsiFile, NodesGroup> myGroups = new THashMap<PsiFile, NodesGroup>();
  private final HashMap<NodeInfo, String> myNodeNames = new HashMap<NodeInfo, String>();
  private PersistenceERGraphBuilder<Unit, Entity, Attribute> myBuilder;
  /**
   * Starts at -1 and rises by one on each real rebuild, so the first rebuild reports 0 through
   * getModificationCount.
   */
  private long myModelModificationCount = -1;
  /**
   * Support modification count seen at the last rebuild, compared against the current count to
   * decide whether to rebuild.
   */
  private long myCurModelModificationCount = -1;
  /**
   * Set by the option setters to force the next updateDataModel to rebuild even if the support
   * count has not moved.
   */
  private boolean myRecalculateModel;
  private boolean myGroupObjects;
  private boolean myMergeInheritedAttributes;
  private boolean myMergeEmbeddedAttributes;

  public boolean isGroupObjects() {
    return myGroupObjects;
  }

  /**
   * Raises the recalculation flag only when the value actually changes; the two merge setters
   * below follow the same rule.
   */
  public void setGroupObjects(final boolean groupObjects) {
    if (myGroupObjects != groupObjects) {
      myGroupObjects = groupObjects;
      myRecalculateModel = true;
    }
  }

  public boolean isMergeInheritedAttributes() {
    return myMergeInheritedAttributes;
  }

  public void setMergeInheritedAttributes(final boolean mergeInheritedAttributes) {
    if (myMergeInheritedAttributes != mergeInheritedAttributes) {
      myMergeInheritedAttributes = mergeInheritedAttributes;
      myRecalculateModel = true;
    }
  }

  public boolean isMergeEmbeddedAttributes() {
    return myMergeEmbeddedAttributes;
  }

  public void setMergeEmbeddedAttributes(final boolean mergeEmbeddedAttributes) {
    if (myMergeEmbeddedAttributes != mergeEmbeddedAttributes) {
      myMergeEmbeddedAttributes = mergeEmbeddedAttributes;
      myRecalculateModel = true;
    }
  }

  void setGraphBuilder(final PersistenceERGraphBuilder<Unit, Entity, Attribute> builder) {
    // The builder may be attached only once; the options loaded after it go through the setters,
    // so they also mark the model for recalculation.
    assert myBuilder == null : "already initialized";
    myBuilder = builder;
    final PropertiesComponent properties = PropertiesComponent.getInstance(myBuilder.getProject());
    setGroupObjects(properties.isTrueValue(PROPERTY_GROUP_OBJECTS));
    myBuilder.getGraphPresentationModel()
      .setSimpleMode(properties.isValueSet(PROPERTY_SIMPLE_MODE) && properties.isTrueValue(PROPERTY_SIMPLE_MODE));
    setMergeInheritedAttributes(properties.isTrueValue(PROPERTY_MERGE_INHERITED));
    setMergeEmbeddedAttributes(properties.isTrueValue(PROPERTY_MERGE_EMBEDDED));
  }

  /**
   * Groups are kept on purpose, while nodes, edges and names are rebuilt from scratch.
   */
  private void clearAll() {
    myNodes.clear();
    myEdges.clear();
    myNodeNames.clear();
  }

  @NotNull
  public Collection<NodeInfo<Entity>> getNodes() {
    return myNodes.values();
  }

  @NotNull
  public Collection<EdgeInfo<Entity, Attribute>> getEdges() {
    return myEdges;
  }

  @NotNull
  public NodeInfo<Entity> getSourceNode(final EdgeInfo<Entity, Attribute> edgeInfo) {
    return edgeInfo.sourceNode;
  }

  @NotNull
  public NodeInfo<Entity> getTargetNode(final EdgeInfo<Entity, Attribute> edgeInfo) {
    return edgeInfo.targetNode;
  }

  @NotNull
  public String getNodeName(final NodeInfo nodeInfo) {
    // Returns the short class name stored by addNode for this node.
    return myNodeNames.get(nodeInfo);
  }

  @NotNull
  public String getEdgeName(final EdgeInfo edgeInfo) {
    return "";
  }

  @Override
  public NodesGroup getGroup(final NodeInfo nodeInfo) {
    PsiFile psiFile = null;
    if (isGroupObjects()) {
      final Object entity = nodeInfo.entity;
      if (entity instanceof CommonModelElement) {
        psiFile = ((CommonModelElement)entity).getContainingFile();
      }
    }

    if (psiFile != null) {
      return myGroups.get(psiFile);
    }
    else {
      return super.getGroup(nodeInfo);
    }
  }

  public long getModificationCount() {
    return myModelModificationCount;
  }


  /**
   * Hands the request to the support only when both nodes carry an entity, and returns null in
   * every case, so no edge is added to this model here.
   */
  public EdgeInfo<Entity, Attribute> createEdge(@NotNull final NodeInfo<Entity> from, @NotNull final NodeInfo<Entity> to) {
    if (from.entity != null && to.entity != null) {
      final PersistenceDiagramImpl<Unit, Entity, Attribute> diagram = myBuilder.getDiagram();
      myBuilder.getSupport().processCreateEdge(diagram, from.entity, to.entity);
    }
    return null;
  }

  private void addEdge(final EdgeInfo<Entity, Attribute> edge) {
    myEdges.add(edge);
  }

  private void addNode(final NodeInfo<Entity> nodeInfo, final String shortName) {
    final NodeInfo<Entity> previous = myNodes.put(nodeInfo.uniqueId, nodeInfo);
    // createPersitentObjectVertex returns an existing node before calling this, so a key collision
    // here means two entities produced the same key.
    assert previous == null;
    myNodeNames.put(nodeInfo, shortName);
    setupNodeGroup(nodeInfo);
  }

  private void setupNodeGroup(final NodeInfo<Entity> nodeInfo) {
    PsiFile psiFile = null;
    if (isGroupObjects()) {
      final Object entity = nodeInfo.entity;
      if (entity instanceof CommonModelElement) {
        psiFile = ((CommonModelElement)entity).getContainingFile();
      }
    }

    // A group is created for a file only on the first node seen from it; later nodes from that
    // file reuse the entry.
    if (psiFile != null && !myGroups.containsKey(psiFile)) {
      final String name = psiFile.getName();
      final BasicNodesGroup group = new BasicNodesGroup(name) {
        @Nullable
        public GroupNodeRealizer getGroupNodeRealizer() {
          final GroupNodeRealizer groupNodeRealizer = super.getGroupNodeRealizer();
          groupNodeRealizer.setFillColor(Gray._239);
          final NodeLabel nodeLabel = groupNodeRealizer.getLabel();
          nodeLabel.setText("      " + getGroupName());
          nodeLabel.setBackgroundColor(Color.GRAY);
          nodeLabel.setModel(NodeLabel.INTERNAL);
          nodeLabel.setPosition(NodeLabel.TOP_RIGHT);
          return groupNodeRealizer;
        }
      };
      // New groups start closed.
      group.setClosed(true);
      myGroups.put(psiFile, group);
    }
  }

  public void updateDataModel() {
    // Committing documents first lets the support read model state that matches the current editor
    // text.
    PsiDocumentManager.getInstance(myBuilder.getProject()).commitAllDocuments();
    final PersistenceDiagramSupport<Unit, Entity, Attribute> support = myBuilder.getSupport();
    final long count = support.getModificationTracker(myBuilder.getUnit()).getModificationCount();

    // nothing changed since the last rebuild
    if (!myRecalculateModel && count >= 0 && count <= myCurModelModificationCount) {
      return;
    }

    myCurModelModificationCount = count;
    myModelModificationCount++;
    myRecalculateModel = false;
    clearAll();

    try {
      support.startDataModelUpdate(myBuilder.getUnit());
      // Records (entity, attribute) pairs already drawn; when A.b has an inverse B.a, the pair (B,
      // a) is added too, so visiting B later does not draw the same relation a second time.
      final THashSet<Pair<Entity, Attribute>> processedRelations = new THashSet<Pair<Entity, Attribute>>();
      // Holds the node of the entity currently being processed; the three processors attach edges
      // and merged info to it, including relations pulled in from merged superclasses or
      // embeddables.
      final Ref<NodeInfo<Entity>> sourceNodeRef = new Ref<NodeInfo<Entity>>();
      final PairProcessor<Attribute,String> relationProcessor = new PairProcessor<Attribute, String>() {
        public boolean process(final Attribute attribute, final String name) {
          if (!processedRelations.add(Pair.create(sourceNodeRef.get().entity, attribute))) {
            return true;
          }

          final Entity target = support.getAttributeTarget(attribute);
          // A null target still produces a node, keyed by its short name and "null".
          final NodeInfo<Entity> targetNode = createPersitentObjectVertex(target, name, support);
          final Attribute inverse = support.getInverseSideAttribute(attribute);
          addEdge(new EdgeInfo<Entity, Attribute>(EdgeInfo.EdgeType.RELATION, sourceNodeRef.get(), targetNode, attribute, inverse));
          if (inverse != null) {
            processedRelations.add(Pair.create(target, inverse));
          }
          return true;
        }
      };
      final PairProcessor<Entity,String> superProcessor = new PairProcessor<Entity, String>() {
        public boolean process(final Entity superEntity, final String name) {
          if (isMergeInheritedAttributes()) {
            // Merging records the superclass on the source node and draws the superclass's
            // relations as if they belonged to the source entity.
            sourceNodeRef.get().addEmbeddedInfo(EdgeInfo.EdgeType.INHERITANCE, superEntity);
            support.processRelated(superEntity, relationProcessor);
            return true;
          }
          else {
            // Without merging, the superclass gets its own node and an inheritance edge with no
            // attribute and no inverse.
            final NodeInfo<Entity> targetNode = createPersitentObjectVertex(superEntity, name, support);
            addEdge(new EdgeInfo<Entity, Attribute>(EdgeInfo.EdgeType.INHERITANCE, sourceNodeRef.get(), targetNode, null, null));
            return false;
          }
        }
      };
      final PairProcessor<Attribute,String> embeddableProcessor = new PairProcessor<Attribute, String>() {
        public boolean process(final Attribute attribute, final String name) {
          final Entity target = support.getAttributeTarget(attribute);
          // Id attributes are marked EMBEDDING_ID so they can be told apart from plain embedded
          // values.
          final EdgeInfo.EdgeType type = support.isIdAttribute(attribute) ? EdgeInfo.EdgeType.EMBEDDING_ID : EdgeInfo.EdgeType.EMBEDDING;
          // Merging needs a non-null target; otherwise a separate node and edge are made even when
          // the merge option is on.
          if (isMergeEmbeddedAttributes() && target != null) {
            sourceNodeRef.get().addEmbeddedInfo(type, target);
            support.processRelated(target, relationProcessor);
            return true;
          }
          else {
            final NodeInfo<Entity> targetNode = createPersitentObjectVertex(target, name, support);
            addEdge(new EdgeInfo<Entity, Attribute>(type, sourceNodeRef.get(), targetNode, attribute, null));
            return true;
          }
        }
      };
      support.processEntities(new PairProcessor<Entity, String>() {
        public boolean process(final Entity entity, final String className) {
          if (!isMergeInheritedAttributes() || !(entity instanceof PersistentSuperclass)) {
          }
          // Set before the three processors run, because each of them reads it as the edge source.
          sourceNodeRef.set(createPersitentObjectVertex(entity, className, support));
          support.processRelated(entity, relationProcessor);
          support.processEmbedded(entity, embeddableProcessor);
          support.processSuper(entity, superProcessor);
          return true;
        }
      }, !isMergeInheritedAttributes(), !isMergeEmbeddedAttributes());
    }
    finally {
      // Runs even when a processor throws, so a started update is always paired with this call.
      support.finishDataModelUpdate();
    }
  }

  private NodeInfo<Entity> createPersitentObjectVertex(@Nullable final Entity object,
                                                       String className,
                                                       final PersistenceDiagramSupport<Unit, Entity, Attribute> support) {
    // Example: "com.foo.Order" with support id "7" gives short name "Order" and key "Order#7"; an
    // empty name becomes "null".
    className = StringUtil.isEmpty(className) ? NULL : className;
    final String shortName = PsiNameHelper.getShortClassName(className);
    final String uniqueId = shortName + "#" + (object == null ? NULL : support.getUniqueId(object));
    // Reusing an existing node keeps entities reached from several relations, or reached again as
    // a superclass, on one node.
    final NodeInfo<Entity> existingNode = myNodes.get(uniqueId);
    if (existingNode != null) {
      return existingNode;
    }
    final NodeInfo<Entity> info = new NodeInfo<Entity>(object, className, uniqueId);
    addNode(info, shortName);
    return info;
  }

  public void dispose() {
    // Stores each option as a string, which setGraphBuilder reads back with isTrueValue the next
    // time a diagram is opened.
    final PropertiesComponent properties = PropertiesComponent.getInstance(myBuilder.getProject());
    properties.setValue(PROPERTY_GROUP_OBJECTS, String.valueOf(isGroupObjects()));
    properties.setValue(PROPERTY_SIMPLE_MODE, String.valueOf(myBuilder.getGraphPresentationModel().isSimpleMode()));
    properties.setValue(PROPERTY_MERGE_INHERITED, String.valueOf(isMergeInheritedAttributes()));
    properties.setValue(PROPERTY_MERGE_EMBEDDED, String.valueOf(isMergeEmbeddedAttributes()));
  }

}
