/*
 * Builds an entity-relationship diagram for one persistence unit. Each UnitInfo carries a
 * PersistenceDiagramSupport that answers every question about entities and attributes, and the
 * subclass supplies the hooks that resolve units. On each refresh the data model rebuilds its
 * nodes and edges by walking every entity with its relations, embeddables and superclasses. The
 * enabled categories decide whether embedded and inherited attributes are merged into the owning
 * node or drawn as separate nodes joined by edges. The element manager lists each node's attribute
 * rows, EdgeType and getRelationshipInfo style the edges, and MyDiagram exposes the builder's
 * selection to the support, while edits go through runWithUndo.
 */
package com.intellij.persistence.diagram;

import com.intellij.diagram.AbstractDiagramElementManager;
import com.intellij.diagram.AbstractDiagramNodeContentManager;
import com.intellij.diagram.DiagramAction;
import com.intellij.diagram.DiagramActionsManager;
import com.intellij.diagram.DiagramBuilder;
import com.intellij.diagram.DiagramCategory;
import com.intellij.diagram.DiagramColorManager;
import com.intellij.diagram.DiagramColorManagerBase;
import com.intellij.diagram.DiagramDataModel;
import com.intellij.diagram.DiagramEdge;
import com.intellij.diagram.DiagramEdgeBase;
import com.intellij.diagram.DiagramEdgeCreationPolicy;
import com.intellij.diagram.DiagramElementManager;
import com.intellij.diagram.DiagramNode;
import com.intellij.diagram.DiagramNodeBase;
import com.intellij.diagram.DiagramNodeContentManager;
import com.intellij.diagram.DiagramPresentationModel;
import com.intellij.diagram.DiagramProvider;
import com.intellij.diagram.DiagramRelationshipInfo;
import com.intellij.diagram.DiagramRelationshipInfoAdapter;
import com.intellij.diagram.DiagramRelationshipManager;
import com.intellij.diagram.DiagramVfsResolver;
import com.intellij.diagram.DiagramVisibilityManager;
import com.intellij.diagram.EmptyDiagramVisibilityManager;
import com.intellij.diagram.extras.DiagramExtras;
import com.intellij.diagram.extras.EditEdgeHandler;
import com.intellij.diagram.presentation.DiagramState;
import com.intellij.icons.AllIcons;
import com.intellij.ide.impl.TypeSafeDataProviderAdapter;
import com.intellij.jam.model.common.CommonModelElement;
import com.intellij.openapi.actionSystem.ActionGroup;
import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.actionSystem.Separator;
import com.intellij.openapi.application.ApplicationAdapter;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.graph.base.Edge;
import com.intellij.openapi.graph.base.Node;
import com.intellij.openapi.graph.builder.util.GraphViewUtil;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Comparing;
import com.intellij.openapi.util.ModificationTracker;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.persistence.model.PersistentSuperclass;
import com.intellij.psi.ElementDescriptionLocation;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiNameHelper;
import com.intellij.psi.PsiType;
import com.intellij.ui.JBColor;
import com.intellij.ui.LayeredIcon;
import com.intellij.ui.SimpleColoredText;
import com.intellij.ui.SimpleTextAttributes;
import com.intellij.uml.editors.DiagramNodeEditorManager;
import com.intellij.usageView.UsageViewLongNameLocation;
import com.intellij.util.ArrayUtil;
import com.intellij.util.PairProcessor;
import com.intellij.util.containers.HashMap;
import com.intellij.util.containers.HashSet;
import com.intellij.util.xml.ElementPresentationManager;

import gnu.trove.THashSet;

import java.awt.Color;
import java.awt.Point;
import java.awt.Shape;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JPanel;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class PersistenceDiagramProvider<Unit, Entity, Attribute> extends DiagramProvider<Object> {
  /**
   * Order matters: index 0 tags attribute rows, and refreshDataModel checks indexes 1 and 2 to
   * decide whether embeddables and superclasses get their own nodes, so reordering changes both
   * lookups.
   */
  private static final DiagramCategory[] CATEGORIES =
    {new DiagramCategory("Properties", AllIcons.Javaee.PersistenceAttribute, true),
     new DiagramCategory("Embeddables", AllIcons.Javaee.PersistenceEmbeddable, true, true),
     new DiagramCategory("Superclasses", AllIcons.Javaee.PersistenceMappedSuperclass, true, true),};


  /**
   * The element manager's findInDataContext forwards here to find the diagram element for the
   * current context.
   */
  protected abstract Object findInDataContext(DataContext context);
  /**
   * Inverse of getUnitQualifiedName, used by the VFS resolver to turn a saved name back into a
   * unit; a null result is passed on as unresolved.
   */
  protected abstract UnitInfo<Unit, Entity, Attribute> resolveUnitInfoByFQN(String fqn, Project project);
  protected abstract String getUnitQualifiedName(UnitInfo<Unit, Entity, Attribute> nodeObject);
  /**
   * Supplies the unit's title and item name; the element manager always asks with the long-name
   * location.
   */
  protected abstract String getUnitDisplayName(UnitInfo<Unit, Entity, Attribute> nodeObject, ElementDescriptionLocation location);

  public String getActionName(boolean appliedToDiagram) {
    return "ER Diagram";
  }

  public DiagramVisibilityManager createVisibilityManager() {
    return myVisibilityManager;
  }

  public DiagramNodeContentManager getNodeContentManager() {
    return myNodeContentManager;
  }

  public DiagramElementManager<Object> getElementManager() {
    return myElementManager;
  }

  public DiagramVfsResolver<Object> getVfsResolver() {
    return myVfsResolver;
  }

  public DiagramColorManager getColorManager() {
    return myColorManager;
  }

  public DiagramRelationshipManager<Object> getRelationshipManager() {
    return myRelationshipManager;
  }

  @Nullable
  public DiagramEdgeCreationPolicy<Object> getEdgeCreationPolicy() {
    return myNodeCreationPolicy;
  }

  /**
   * Edges may be drawn only between nodes backed by an entity; placeholder nodes for unresolved
   * targets have a null entity and are refused at either end.
   */
  private DiagramEdgeCreationPolicy<Object> myNodeCreationPolicy = new DiagramEdgeCreationPolicy<Object>() {
    public boolean acceptSource(@NotNull DiagramNode<Object> source) {
      if (!(source instanceof NodeInfo)) return false;
      if (((NodeInfo)source).entity != null) {
        return true;
      }
      return false;
    }

    public boolean acceptTarget(@NotNull DiagramNode<Object> target) {
      if (!(target instanceof NodeInfo)) return false;
      if (((NodeInfo)target).entity != null) {
        return true;
      }
      return false;
    }

    @Override
    public boolean acceptTargetWithSource(DiagramNode<Object> targetCandidate, DiagramNode<Object> source) {
      return super.acceptTargetWithSource(targetCandidate, source);
    }
  };

  /**
   * Field initializers run before this body, so myElementManager already exists and learns its
   * owning provider here.
   */
  public PersistenceDiagramProvider() {
    myElementManager.setUmlProvider(this);
  }

  /**
   * Wraps the registered "NewGroupPersistence" group so each child runs under runWithUndo; if that
   * id is unregistered or is not a group, no create actions are offered.
   */
  public AnAction[] getCreateNewNodeElementActions() {
    final AnAction group = ActionManager.getInstance().getAction("NewGroupPersistence");
    if (!(group instanceof ActionGroup)) {
      return AnAction.EMPTY_ARRAY;
    }

    final ActionGroup actionGroup = (ActionGroup)group;

    // Children are rebuilt on every getChildren call, so whatever the underlying group currently
    // holds is wrapped each time it is shown.
    ActionGroup wrapper = new ActionGroup() {
      @NotNull
      public AnAction[] getChildren(@Nullable AnActionEvent e) {
        ArrayList<AnAction> result = new ArrayList<AnAction>();
        for (final AnAction action : actionGroup.getChildren(e)) {
          // Separators are passed through unwrapped so the original grouping is kept.
          if (action instanceof Separator) {
            result.add(action);
            continue;
          }
          // update is delegated unchanged, so enablement and text follow the original; only
          // actionPerformed gains undo reporting.
          final AnAction diagramAction = new AnAction() {
            @Override
            public void update(AnActionEvent e) {
              action.update(e);
            }

            @Override
            public void actionPerformed(AnActionEvent e) {
              runWithUndo(DiagramAction.getBuilder(e), new Runnable() {
                public void run() {
                  action.actionPerformed(e);
                }
              });
            }
          };
          // Copies the original's presentation and shortcut set onto the wrapper so it looks and
          // binds like the action it replaces.
          diagramAction.copyFrom(action);
          result.add(diagramAction);
        }

        return result.toArray(new AnAction[result.size()]);
      }
    };

    return new AnAction[]{wrapper};
  }

  // Reports the diagram state captured before the runnable once its first write action starts.
  private static void runWithUndo(final DiagramBuilder builder, final Runnable runnable) {
    // The snapshot must be taken before the runnable runs, since listeners receive this as the
    // previous state.
    final DiagramState oldState = new DiagramState(builder);

    ApplicationAdapter listener = new ApplicationAdapter() {
      public void writeActionStarted(Object action) {
        // The listener unregisters itself on the first write action, so listeners are notified at
        // most once however many writes the runnable performs.
        ApplicationManager.getApplication().removeApplicationListener(this);
        DiagramActionsManager.getInstance(builder.getProject()).notifyUmlListeners(builder, oldState, new PsiFile[0]);
      }
    };
    // Registered before the runnable so its very first write action is seen.
    ApplicationManager.getApplication().addApplicationListener(listener);

    try {
      runnable.run();
    }
    finally {
      // Removed in finally so the listener does not stay registered when the runnable performs no
      // write action or throws.
      ApplicationManager.getApplication().removeApplicationListener(listener);
    }
  }

  public DiagramDataModel<Object> createDataModel(@NotNull final Project project,
                                                  @Nullable final Object element,
                                                  @Nullable final VirtualFile file,
                                                  final DiagramPresentationModel presentationModel) {
    // Edge labels start hidden; RELATION edges still carry their from and to multiplicity labels
    // in the relationship info.
    presentationModel.setShowEdgeLabels(false);
    // The element is expected to be a UnitInfo, since MyDataModel casts it in its constructor.
    return new MyDataModel<Unit, Entity, Attribute>(project, element, presentationModel, this);
  }

  @NotNull
  public DiagramExtras getExtras() {
    return myExtras;
  }

  private final DiagramVisibilityManager myVisibilityManager = new EmptyDiagramVisibilityManager();

  private final DiagramNodeContentManager myNodeContentManager = new AbstractDiagramNodeContentManager() {
    public boolean isInCategory(Object nodeObject, final DiagramCategory category, DiagramState presentation) {
      // Only attribute rows belong to "Properties"; units and nodes fall in no category, so
      // toggling it shows or hides just the rows.
      if (nodeObject instanceof AttributeInfo) {
        return category == CATEGORIES[0];
      }
      return false;
    }

    public DiagramCategory[] getContentCategories() {
      return CATEGORIES;
    }
  };

  private final DiagramElementManager<Object> myElementManager = new AbstractDiagramElementManager<Object>() {
    public Object findInDataContext(DataContext context) {
      return PersistenceDiagramProvider.this.findInDataContext(context);
    }

    public boolean isAcceptableAsNode(Object element) {
      // True for any non-null element.
      return (element instanceof Object);
    }

    public String getElementTitle(Object o) {
      if (o instanceof UnitInfo) {
        return getUnitDisplayName((UnitInfo)o, UsageViewLongNameLocation.INSTANCE);
      }
      // A null or invalid entity yields no title.
      if (o instanceof NodeInfo && isElementValid(((NodeInfo)o).entity)) {
        return ElementPresentationManager.getElementName(((NodeInfo)o).entity);
      }
      return null;
    }

    public SimpleColoredText getItemName(Object element, DiagramState presentation) {
      String name = null;
      if (element instanceof UnitInfo) {
        name = getUnitDisplayName((UnitInfo)element, UsageViewLongNameLocation.INSTANCE);
      }
      else if (element instanceof NodeInfo) {
        // Nodes show only the short name, e.g. "a.b.Order" becomes "Order".
        name = PsiNameHelper.getShortClassName(((NodeInfo)element).objectName);
      }
      else if (element instanceof AttributeInfo) {
        name = ((AttributeInfo)element).name;
      }
      if (name != null) {
        return new SimpleColoredText(name, DEFAULT_TITLE_ATTR);
      }
      return null;
    }


    // Lists a node's own attributes first, then those of each merged embeddable or superclass with
    // an overlay icon, and finally sorts the whole list.
    public Object[] getNodeItems(final Object element) {
      // Units, attribute rows and nodes with a null or invalid entity have no items.
      if (!(element instanceof NodeInfo)) return EMPTY_ARRAY;
      NodeInfo<Unit, Entity, Attribute> nodeInfo = (NodeInfo<Unit, Entity, Attribute>)element;
      if (!isElementValid(nodeInfo.entity)) return EMPTY_ARRAY;

      final PersistenceDiagramSupport<Unit, Entity, Attribute> support = nodeInfo.myUnitInfo.mySupport;
      final List<AttributeInfo> allAttributes = new ArrayList<AttributeInfo>();
      final List<AttributeInfo> newAttributes = new ArrayList<AttributeInfo>();
      // Shared with the processor: while an EMBEDDING_ID embeddable is processed it is true, so
      // every attribute of that embeddable is marked as an id and gets the id icon.
      final Ref<Boolean> forceIdRef = Ref.create(Boolean.FALSE);
      PairProcessor<Attribute, String> processor = new PairProcessor<Attribute, String>() {
        public boolean process(Attribute attribute, String s) {
          final AttributeInfo<Attribute> info = new AttributeInfo<Attribute>();
          info.attribute = attribute;
          info.id = support.isIdAttribute(attribute) || forceIdRef.get();
          info.name = support.getAttributeName(attribute);
          info.icon = support.getAttributeIcon(attribute, forceIdRef.get());
          final PsiType type = support.getAttributePsiType(attribute);
          // "???" stands in when the support reports no type.
          info.type = type == null ? "???" : type.getPresentableText();
          newAttributes.add(info);
          return true;
        }
      };
      support.processAttributes(nodeInfo.entity, processor);
      // newAttributes is a per-source staging list: the node's own batch is moved to allAttributes
      // and cleared, so overlays below touch only merged attributes.
      allAttributes.addAll(newAttributes);
      newAttributes.clear();
      if (nodeInfo.embeddedEdges != null) {
        for (Pair<EdgeType, Entity> pair : nodeInfo.embeddedEdges) {
          // Reset for every merged entity, so only EMBEDDING_ID pairs force id rows.
          forceIdRef.set(pair.first == EdgeType.EMBEDDING_ID);
          support.processAttributes(pair.second, processor);
          allAttributes.addAll(newAttributes);
          // Overlays apply to the batch just collected; embedding and id embedding share one
          // overlay, inheritance has its own.
          for (AttributeInfo info : newAttributes) {
            Icon overlayIcon;
            switch (pair.first) {
              case EMBEDDING:
              case EMBEDDING_ID:
                overlayIcon = AllIcons.Javaee.EmbeddedAttributeOverlay;
                break;
              case INHERITANCE:
                overlayIcon = AllIcons.Javaee.InheritedAttributeOverlay;
                break;
              default:
                overlayIcon = null;
            }
            if (overlayIcon != null) {
              // Two layers: the attribute's own icon underneath, the overlay drawn on top of it.
              final LayeredIcon icon = new LayeredIcon(2);
              icon.setIcon(info.icon, 0);
              icon.setIcon(overlayIcon, 1);
              info.icon = icon;
            }
          }
          newAttributes.clear();
        }
      }

      Collections.sort(allAttributes, new Comparator<AttributeInfo>() {
        @Override
        public int compare(AttributeInfo o1, AttributeInfo o2) {
          // Ids weigh 0 and others 1, e.g. an id against a non-id gives 0 - 1 = -1 so the id sorts
          // first; equal weights fall back to name order, and Comparing.compare tolerates null
          // names.
          final int weightDif = (o1.id ? 0 : 1) - (o2.id ? 0 : 1);
          if (weightDif != 0) return weightDif;
          return Comparing.compare(o1.name, o2.name);
        }
      });
      return ArrayUtil.toObjectArray(allAttributes);
    }

    public SimpleColoredText getItemType(final Object element) {
      // The type is padded with a space on each side and shown grey italic; a null or empty type
      // gives no type text.
      if (element instanceof AttributeInfo && StringUtil.isNotEmpty(((AttributeInfo<Attribute>)element).type)) {
        return new SimpleColoredText(" " + ((AttributeInfo)element).type + " ",
                                     SimpleTextAttributes.GRAY_ITALIC_ATTRIBUTES);
      }
      return null;
    }

    @Override
    public Icon getItemIcon(Object element, DiagramState presentation) {
      if (element instanceof NodeInfo) {
        return ((NodeInfo)element).myUnitInfo.mySupport.getEntityIcon(((NodeInfo)element).entity);
      }
      if (element instanceof AttributeInfo) {
        return ((AttributeInfo)element).icon;
      }
      return super.getItemIcon(element, presentation);
    }

    public String getNodeTooltip(Object o) {
      if (o instanceof NodeInfo && isElementValid(((NodeInfo)o).entity)) {
        // The tooltip is the element's type name followed by its name in single quotes.
        return ElementPresentationManager.getTypeNameForObject(((NodeInfo)o).entity) + " '" + ElementPresentationManager
          .getElementName(((NodeInfo)o).entity) + "'";
      }
      if (o instanceof AttributeInfo) {
        // Attribute rows use their type text as tooltip.
        return ((AttributeInfo)o).type;
      }
      return null;
    }
  };

  private final DiagramColorManager myColorManager = new DiagramColorManagerBase() {
    public Color getEdgeColor(DiagramEdge edge) {
      // The cast holds because the data model only ever adds EdgeInfo edges.
      return ((EdgeInfo)edge).type.getColor();
    }

    @Override
    public Color getNodeHeaderColor(DiagramBuilder builder, @Nullable DiagramNode node) {
      // A red header marks a placeholder node whose entity could not be resolved.
      if (node instanceof NodeInfo && ((NodeInfo)node).entity == null) {
        return JBColor.RED;
      }
      return super.getNodeHeaderColor(builder, node);
    }
  };

  private final DiagramVfsResolver myVfsResolver = new DiagramVfsResolver<Object>() {
    // Nodes use their uniqueId and units their qualified name; anything else maps to an empty
    // string.
    public String getQualifiedName(Object element) {
      if (element instanceof NodeInfo) {
        return ((NodeInfo)element).uniqueId;
      }
      if (element instanceof UnitInfo) {
        return getUnitQualifiedName(((UnitInfo)element));
      }
      return "";
    }

    // Only units are resolved by name; nodes are rebuilt from the unit on refresh.
    public Object resolveElementByFQN(String fqn, Project project) {
      final UnitInfo<Unit, Entity, Attribute> unitInfo = resolveUnitInfoByFQN(fqn, project);
      if (unitInfo != null) {
        return unitInfo;
      }
      return null;
    }
  };

  private final DiagramRelationshipManager<Object> myRelationshipManager = new DiagramRelationshipManager<Object>() {
    // No dependency info is produced here; every edge comes from the data model.
    public DiagramRelationshipInfo getDependencyInfo(Object e1, Object e2, final DiagramCategory category) {
      return null;
    }

    public DiagramCategory[] getContentCategories() {
      return CATEGORIES;
    }
  };


  private final DiagramExtras<Object> myExtras = new DiagramExtras<Object>() {
    @Nullable
    public Object getData(final String dataId, List<DiagramNode<Object>> nodes, DiagramBuilder builder) {
      // Each request builds a fresh MyDiagram over the builder and asks the support's data
      // provider; the cast needs the builder's model to be a MyDataModel.
      return new TypeSafeDataProviderAdapter(((MyDataModel<Unit, Entity, Attribute>)builder.getDataModel()).myUnitInfo.mySupport.createDataProvider(new MyDiagram<Unit, Entity, Attribute>(builder))).getData(dataId);
    }

    public EditEdgeHandler<Object> getEditEdgeHandler() {
      return new EditEdgeHandler<Object>() {
        public boolean doEdit(DiagramEdge<Object> edge, DiagramPresentationModel presentationModel) {
          // Non-EdgeInfo edges are left unedited; otherwise the source node's support performs the
          // edit and reads the selection through MyDiagram.
          if (!(edge instanceof EdgeInfo)) return false;
          EdgeInfo<Unit, Entity, Attribute> info = (EdgeInfo<Unit, Entity, Attribute>)edge;
          return ((NodeInfo<Unit, Entity, Attribute>)info.getSource()).myUnitInfo.mySupport
            .processEditEdge(new MyDiagram<Unit, Entity, Attribute>(presentationModel.getDiagramBuilder()));
        }
      };
    }

    @Override
    @NotNull
    public JComponent createNodeComponent(DiagramNode<Object> node,
                                          DiagramBuilder builder,
                                          Point location,
                                          JPanel wrapper) {
      // The default component is returned without changes.
      JComponent component = super.createNodeComponent(node, builder, location, wrapper);

      return component;
    }
  };

  /**
   * Holds nodes keyed by uniqueId and a set of edges, both rebuilt from scratch by
   * refreshDataModel; the unit never changes after construction.
   */
  private static class MyDataModel<Unit, Entity, Attribute> extends DiagramDataModel<Object> {
    @NonNls
    static final String NULL = "null";
    private final UnitInfo<Unit, Entity, Attribute> myUnitInfo;
    private final Map<String, NodeInfo<Unit, Entity, Attribute>> myNodes = new HashMap<String, NodeInfo<Unit, Entity, Attribute>>();
    private final Collection<DiagramEdge<Object>> myEdges = new HashSet<DiagramEdge<Object>>();
    private final DiagramPresentationModel myPresentationModel;

    MyDataModel(final Project project,
                final Object element,
                DiagramPresentationModel presentationModel,
                PersistenceDiagramProvider<Unit, Entity, Attribute> provider) {
      super(project, provider);
      myPresentationModel = presentationModel;
      myUnitInfo = (UnitInfo<Unit, Entity, Attribute>)element;
    }

    public PersistenceDiagramProvider<Unit, Entity, Attribute> getProvider() {
      return (PersistenceDiagramProvider<Unit, Entity, Attribute>)super.getProvider();
    }

    @NotNull
    public Collection<NodeInfo<Unit, Entity, Attribute>> getNodes() {
      return myNodes.values();
    }

    @NotNull
    public Collection<DiagramEdge<Object>> getEdges() {
      return myEdges;
    }

    @NotNull
    public String getNodeName(final DiagramNode<Object> node) {
      // For NodeInfo the tooltip is its objectName; a null tooltip becomes an empty name.
      return StringUtil.notNullize(node.getTooltip());
    }

    @Nullable
    public DiagramEdge<Object> createEdge(@NotNull final DiagramNode<Object> from,
                                          @NotNull final DiagramNode<Object> to) {
      // The support makes the change under runWithUndo and null is returned, so a new edge appears
      // only once refreshDataModel rebuilds the edge set.
      DiagramBuilder builder = (DiagramBuilder)myPresentationModel.getGraphBuilder();
      runWithUndo(builder, new Runnable() {
        public void run() {
          myUnitInfo.mySupport.processCreateEdge(new MyDiagram<Unit, Entity, Attribute>(builder), ((NodeInfo<Unit, Entity, Attribute>)from).entity,
                                                 ((NodeInfo<Unit, Entity, Attribute>)to).entity);
        }
      });
      return null;
    }

    @Override
    public DiagramNode<Object> addElement(Object element) {
      // Elements cannot be added directly; nodes come only from the unit's entities during
      // refresh.
      return null;
    }

    public void refreshDataModel() {
      // Merging is on when the category is disabled, e.g. with "Superclasses" enabled
      // mergeInheritedAttributes is false and each superclass becomes its own node joined by an
      // INHERITANCE edge.
      DiagramCategory[] categories = myPresentationModel.getPresentation().getEnabledCategories();
      final boolean mergeEmbeddedAttributes = !ArrayUtil.contains(CATEGORIES[1], categories);
      final boolean mergeInheritedAttributes = !ArrayUtil.contains(CATEGORIES[2], categories);

      // Cleared first because createPersitentObjectVertex reuses nodes by id within one pass, and
      // stale nodes would otherwise be reused.
      myNodes.clear();
      myEdges.clear();
      // Guards merged embeddables and superclasses within one entity and is cleared per entity, so
      // an embeddable is expanded once per owner but again for each further owner.
      final THashSet<Object> visited = new THashSet<Object>();
      final PersistenceDiagramSupport<Unit, Entity, Attribute> support = myUnitInfo.mySupport;
      try {
        // Start and finish bracket the whole walk; finish sits in finally so the support's update
        // ends even if processing throws.
        support.startDataModelUpdate(myUnitInfo.myUnit);
        // Holds (entity, attribute) pairs already drawn, including inverse sides, so a
        // bidirectional relation yields one edge; e.g. A.items with inverse B.owner adds (A,
        // items) and (B, owner), and B.owner is skipped when B is walked.
        final THashSet<Pair<Entity, Attribute>> processedRelations = new THashSet<Pair<Entity, Attribute>>();
        // The node currently being filled; all processors attach to it, so relations of merged
        // superclasses and embeddables start at the owner node.
        final Ref<NodeInfo<Unit, Entity, Attribute>> sourceNodeRef = new Ref<NodeInfo<Unit, Entity, Attribute>>();

        final PairProcessor<Attribute, String> relationProcessor = new PairProcessor<Attribute, String>() {
          public boolean process(Attribute attribute, String name) {
            if (!processedRelations.add(Pair.create(sourceNodeRef.get().entity, attribute))) {
              return true;
            }
            final Entity target = support.getAttributeTarget(attribute);
            // A null target gives a placeholder node whose id ends in "#null".
            final NodeInfo<Unit, Entity, Attribute> targetNode = createPersitentObjectVertex(target, name, support);
            final Attribute inverseAttribute = support.getInverseSideAttribute(attribute);
            addEdge(new EdgeInfo<Unit, Entity, Attribute>(EdgeType.RELATION, sourceNodeRef.get(), targetNode, attribute, inverseAttribute));
            if (inverseAttribute != null) {
              processedRelations.add(Pair.create(target, inverseAttribute));
            }
            return true;
          }
        };

        final PairProcessor<Entity, String> superProcessor = new PairProcessor<Entity, String>() {
          public boolean process(final Entity entity, String name) {
            // When merging, the superclass's attributes are listed in the source node and its
            // relations are drawn as the source's own; visited stops the same superclass being
            // walked twice for one entity.
            if (mergeInheritedAttributes && entity != null) {
              sourceNodeRef.get().addEmbeddedInfo(EdgeType.INHERITANCE, entity);
              if (visited.add(entity)) {
                support.processRelated(entity, relationProcessor);
              }
              return true;
            }
            // Otherwise the superclass gets its own node and an INHERITANCE edge, and false is
            // returned to the support instead of true.
            final NodeInfo<Unit, Entity, Attribute> targetNode = createPersitentObjectVertex(entity, name, support);
            addEdge(new EdgeInfo<Unit, Entity, Attribute>(EdgeType.INHERITANCE, sourceNodeRef.get(), targetNode, null, null));
            return false;
          }
        };

        final PairProcessor<Attribute, String> embeddableProcessor = new PairProcessor<Attribute, String>() {
          public boolean process(Attribute attribute, String name) {
            final Entity target = support.getAttributeTarget(attribute);
            // An id embeddable uses EMBEDDING_ID, which later marks all its attributes as ids.
            final EdgeType type = support.isIdAttribute(attribute) ? EdgeType.EMBEDDING_ID : EdgeType.EMBEDDING;
            if (mergeEmbeddedAttributes && target != null) {
              sourceNodeRef.get().addEmbeddedInfo(type, target);
              if (visited.add(target)) {
                // Nested embeddables are fed to this same processor, so they merge into the same
                // owner node at any depth.
                support.processEmbedded(target, this);
                support.processRelated(target, relationProcessor);
              }
              return true;
            }
            // Drawn separately, the embeddable becomes a node with an embedding edge anchored on
            // the owning attribute; a null target becomes a placeholder node.
            final NodeInfo<Unit, Entity, Attribute> targetNode = createPersitentObjectVertex(target, name, support);
            addEdge((new EdgeInfo<Unit, Entity, Attribute>(type, sourceNodeRef.get(), targetNode, attribute, null)));
            return true;
          }
        };
        // The negated merge flags tell the support whether superclasses and embeddables have their
        // own nodes.
        support.processEntities(new PairProcessor<Entity, String>() {
          public boolean process(Entity entity, String name) {
            if (mergeInheritedAttributes && entity instanceof PersistentSuperclass) {
            }
            // Relations, then embeddables, then superclasses are walked for each entity, all
            // against this node.
            sourceNodeRef.set(createPersitentObjectVertex(entity, name, support));
            support.processRelated(entity, relationProcessor);
            support.processEmbedded(entity, embeddableProcessor);
            support.processSuper(entity, superProcessor);
            // Reset so the next entity expands its merged embeddables and superclasses again.
            visited.clear();
            return true;
          }
        }, !mergeInheritedAttributes, !mergeEmbeddedAttributes);
      }
      finally {
        support.finishDataModelUpdate();
      }

    }

    private NodeInfo<Unit, Entity, Attribute> createPersitentObjectVertex(@Nullable Entity object,
                                                                          String defaultName,
                                                                          PersistenceDiagramSupport<Unit, Entity, Attribute> support) {
      // Ids combine short name and support id, e.g. "a.b.Order" with support id "42" gives
      // "Order#42", and a null entity with an empty name gives "null#null"; a repeated id returns
      // the existing node so several edges share one target.
      String objectName = StringUtil.isEmpty(defaultName) ? NULL : defaultName;
      String shortName = PsiNameHelper.getShortClassName(objectName);
      final String uniqueId = shortName + "#" + (object == null ? NULL : support.getUniqueId(object));
      NodeInfo<Unit, Entity, Attribute> existing = myNodes.get(uniqueId);
      if (existing != null) return existing;
      NodeInfo<Unit, Entity, Attribute> info = new NodeInfo<Unit, Entity, Attribute>(getProvider(), myUnitInfo, object, objectName, uniqueId);
      addNode(info);
      return info;
    }

    private void addEdge(final EdgeInfo<Unit, Entity, Attribute> edge) {
      myEdges.add(edge);
    }

    private void addNode(final NodeInfo<Unit, Entity, Attribute> po) {
      // createPersitentObjectVertex checks the map first, so a second node with the same id is
      // never expected here.
      final NodeInfo<Unit, Entity, Attribute> previous = myNodes.put(po.uniqueId, po);
      assert previous == null;
    }

    @NotNull
    public ModificationTracker getModificationTracker() {
      // The support's tracker for this unit decides when the diagram counts as changed.
      return myUnitInfo.mySupport.getModificationTracker(myUnitInfo.myUnit);
    }

    public void dispose() {
    }
  }

  /**
   * A node for one entity, or a placeholder with a null entity; embeddedEdges lists the entities
   * whose attributes are merged into it.
   */
  private static class NodeInfo<Unit, Entity, Attribute> extends DiagramNodeBase<Object> {
    final Entity entity;
    final String objectName;
    final String uniqueId;
    final UnitInfo<Unit, Entity, Attribute> myUnitInfo;
    /**
     * Created lazily; a LinkedHashSet keeps insertion order for getNodeItems and drops repeated
     * (type, entity) pairs.
     */
    Collection<Pair<EdgeType,Entity>> embeddedEdges;

    public NodeInfo(final PersistenceDiagramProvider provider,
                    final UnitInfo<Unit, Entity, Attribute> unitInfo, final Entity entity,
                    String objectName,
                    final String uniqueId) {
      super(provider);
      myUnitInfo = unitInfo;
      assert objectName != null;
      this.entity = entity;
      this.objectName = objectName;
      this.uniqueId = uniqueId;
    }

    public void addEmbeddedInfo(final EdgeType type, final Entity target) {
      // Null targets are ignored so merged entries always have an entity.
      if (target == null) {
        return;
      }
      if (embeddedEdges == null) {
        embeddedEdges = new LinkedHashSet<Pair<EdgeType, Entity>>();
      }
      embeddedEdges.add(Pair.create(type, target));
    }

    @Nullable
    public String getTooltip() {
      return objectName;
    }

    public Icon getIcon() {
      return entity == null ? null : myUnitInfo.mySupport.getEntityIcon(entity);
    }

    @NotNull
    public Object getIdentifyingElement() {
      // Each node identifies itself, so identity is per instance and a refresh produces new
      // identities.
      return this;
    }

  }

  /**
   * Edge kinds; both embedding kinds share a color and arrows, and EMBEDDING_ID differs only in
   * marking merged attributes as ids.
   */
  enum EdgeType {
    RELATION, INHERITANCE, EMBEDDING, EMBEDDING_ID,;

    /**
     * Darkened green for embedding, red for inheritance and blue for relations.
     */
    Color getColor(){
      switch (this) {
        case EMBEDDING:
        case EMBEDDING_ID:
          return JBColor.GREEN.darker();
        case INHERITANCE:
          return JBColor.RED.darker();
        case RELATION:
          return JBColor.BLUE.darker();
        default:
          throw new AssertionError(this);
      }
    }
  }

  /**
   * Edge between two nodes; source and target are the attributes at each end, both null for
   * inheritance and target null for embedding.
   */
  private static class EdgeInfo<Unit, Entity, Attribute> extends DiagramEdgeBase<Object> {
    final EdgeType type;
    final Attribute source;
    final Attribute target;

    public EdgeInfo(EdgeType type,
                    NodeInfo<Unit, Entity, Attribute> sourceNode, NodeInfo<Unit, Entity, Attribute> targetNode,
                    Attribute source, Attribute target) {
      // The relationship info, with arrows and labels, is computed once here from the attributes
      // passed in.
      super(sourceNode, targetNode, getRelationshipInfo(type, source, target, sourceNode.myUnitInfo));
      this.type = type;
      this.source = source;
      this.target = target;
    }

    public Object getSourceAnchor() {
      return source;
    }

    public Object getTargetAnchor() {
      return target;
    }

    public Color getAnchorColor() {
      return type.getColor();
    }

    public String getName() {
      return StringUtil.notNullize(getEdgeTip());
    }

    @Nullable
    private String getEdgeTip() {
      // && binds tighter than ||, so a null attribute is ignored and only a present but invalid
      // one suppresses the tip, leaving getName as an empty string.
      if (source != null && !isElementValid(source) || target != null && !isElementValid(target)) {
        return null;
      }

      final PersistenceDiagramSupport<Unit, Entity, Attribute> support = ((NodeInfo<Unit, Entity, Attribute>)getSource()).myUnitInfo.mySupport;

      final NodeInfo<Unit, Entity, Attribute> sourceNode = (NodeInfo<Unit, Entity, Attribute>)getSource();
      final NodeInfo<Unit, Entity, Attribute> targetNode = (NodeInfo<Unit, Entity, Attribute>)getTarget();
      assert sourceNode != null && targetNode != null;
      String sourceClass = PsiNameHelper.getShortClassName(sourceNode.objectName);
      final String targetClass = PsiNameHelper.getShortClassName(targetNode.objectName);
      StringBuilder sb = new StringBuilder();
      sb.append("<html><body>");

      // Embedding reads "<b>type</b> Target Source.attr", inheritance "Source extends Target", and
      // a relation shows its type over a table row for each side.
      switch (type) {
        case EMBEDDING:
        case EMBEDDING_ID:
          sb.append("<b>").append(support.getAttributeTypeName(source)).append("</b> ");
          sb.append(targetClass).append(" ");
          sb.append(sourceClass).append(".").append(support.getAttributeName(source));
          break;
        case INHERITANCE:
          sb.append(sourceClass).append(" <b>extends</b> ").append(targetClass);
          break;
        case RELATION:
          sb.append("<b>").append(support.getAttributeTypeName(source)).append("</b><br>");
          sb.append("<table>");
          appendRelationAttributeTipText(sb, sourceClass, source, support);
          // A null target attribute, as for a relation without an inverse, gives a row holding
          // only the class name.
          appendRelationAttributeTipText(sb, targetClass, target, support);
          sb.append("</table>");
          break;
      }
      sb.append("</body></html>");
      return sb.toString();
    }

    private void appendRelationAttributeTipText(@NonNls StringBuilder sb,
                                                String sourceClass,
                                                Attribute sourceAttribute,
                                                final PersistenceDiagramSupport<Unit, Entity, Attribute> support) {
      sb.append("<tr><td>").append(sourceClass);
      // A named attribute adds ".name" and a right-aligned type cell; an unnamed one adds an empty
      // cell.
      if (sourceAttribute != null) {
        String sourceName = support.getAttributeName(sourceAttribute);
        if (!StringUtil.isEmpty(sourceName)) {
          final PsiType sourceType = support.getAttributePsiType(sourceAttribute);
          sb.append(".").append(sourceName);
          sb.append("</td><td align=right>").append(sourceType == null ? "???" : sourceType.getPresentableText()).append("</td>");
        }
        else {
          sb.append("</td><td></td>");
        }
      }
      sb.append("</tr>");
    }
  }


  /**
   * Embedding ends in a diamond, inheritance starts with a white delta, and a relation shows an
   * arrow at each end whose attribute is valid and named.
   */
  private static <Unit, Entity, Attribute> DiagramRelationshipInfoAdapter getRelationshipInfo(final EdgeType type,
                                                                                     final Attribute source,
                                                                                     final Attribute target,
                                                                                     final UnitInfo<Unit, Entity, Attribute> unitInfo) {
    switch (type) {
      case EMBEDDING:
      case EMBEDDING_ID:
        return new DiagramRelationshipInfoAdapter(type.name()) {
          public Shape getStartArrow() {
            return DiagramRelationshipInfo.NONE;
          }

          public Shape getEndArrow() {
            return DiagramRelationshipInfo.DIAMOND;
          }
        };
      case INHERITANCE:
        return new DiagramRelationshipInfoAdapter(type.name()) {
          public Shape getStartArrow() {
            return DiagramRelationshipInfo.WHITE_DELTA;
          }
        };
      case RELATION:
        final PersistenceDiagramSupport<Unit, Entity, Attribute> support = unitInfo.mySupport;
        final boolean startArrow = isElementValid(source) && StringUtil.isNotEmpty(support.getAttributeName(source));
        final boolean endArrow = isElementValid(target) && StringUtil.isNotEmpty(support.getAttributeName(target));
        final String startLabel = support.getAttributeMultiplicityLabel(source, target, false);
        // With an inverse attribute the end label is read from the target side; without one it is
        // derived from the source with the last flag set to true.
        final String endLabel = target != null ? support.getAttributeMultiplicityLabel(target, source, false) : support.getAttributeMultiplicityLabel(source, target, true);

        return new DiagramRelationshipInfoAdapter(type.name()) {
          public Shape getStartArrow() {
            return startArrow ? DiagramRelationshipInfo.STANDARD : DiagramRelationshipInfo.NONE;
          }

          public Shape getEndArrow() {
            return endArrow ? DiagramRelationshipInfo.STANDARD : DiagramRelationshipInfo.NONE;
          }

          public String getFromLabel() {
            return startLabel;
          }

          public String getToLabel() {
            return endLabel;
          }
        };
      default:
        throw new AssertionError(type);
    }
  }

  /**
   * One row in a node; id drives both sort order and the forced id icon.
   */
  private static class AttributeInfo<Attribute> {
    Attribute attribute;
    boolean id;
    Icon icon;
    String name;
    String type;
  }

  /**
   * Pairs a unit with its support; the model, nodes and edges reach the support through it.
   */
  protected static class UnitInfo<Unit, Entity, Attribute> {
    public final PersistenceDiagramSupport<Unit, Entity, Attribute> mySupport;
    public final Unit myUnit;

    public UnitInfo(PersistenceDiagramSupport<Unit, Entity, Attribute> support, Unit unit) {
      mySupport = support;
      myUnit = unit;
    }
  }

  /**
   * Null is invalid, a CommonModelElement reports its own validity, and any other non-null object
   * counts as valid.
   */
  static boolean isElementValid(Object attribute) {
    return attribute != null && (!(attribute instanceof CommonModelElement) || ((CommonModelElement)attribute).isValid());
  }

  /**
   * Exposes the builder's selection and unit to the support, reading the data model from the
   * builder on every call.
   */
  private static class MyDiagram<Unit, Entity, Attribute> implements PersistenceDiagram<Unit, Entity,Attribute> {
    private final DiagramBuilder myBuilder;

    public MyDiagram(DiagramBuilder builder) {
      myBuilder = builder;
    }

    @NotNull
    public Project getProject() {
      return myBuilder.getProject();
    }

    @NotNull
    public Unit getUnit() {
      return ((MyDataModel<Unit, Entity, Attribute>)myBuilder.getDataModel()).myUnitInfo.myUnit;
    }

    @Nullable
    public Entity getSelectedEntity() {
      // The processor returns false after the first node, so only the first selected entity is
      // kept.
      final Ref<Entity> ref = new Ref<Entity>();
      processSelectedNodesInner(new PairProcessor<Entity, String>() {
        public boolean process(Entity persistentObject, String s) {
          ref.set(persistentObject);
          return false;
        }
      });
      return ref.get();
    }

    @Nullable
    public Attribute getSelectedAttribute() {
      // Keeps only the first attribute reported, from the edited row or the first selected edge.
      final Ref<Attribute> ref = new Ref<Attribute>();
      processSelectedEdges(new PairProcessor<Entity, Attribute>() {
        public boolean process(Entity persistentObject, Attribute attribute) {
          ref.set(attribute);
          return false;
        }
      });
      return ref.get();
    }

    public boolean processSelectedNodes(PairProcessor<Entity, String> nodeProcessor) {
      // While an attribute row is being edited no node is reported and true is returned without
      // calling the processor.
      final Object value = DiagramNodeEditorManager.getInstance().getCurrentValue();
      if (value instanceof AttributeInfo) {
        return true;
      }
      else {
        return processSelectedNodesInner(nodeProcessor);
      }
    }

    private boolean processSelectedNodesInner(final PairProcessor<Entity, String> nodeProcessor) {
      for (Node n : GraphViewUtil.getSelectedNodes(myBuilder.getGraph())) {
        final Object o = myBuilder.getNodeObject(n);
        if (!(o instanceof NodeInfo)) continue;
        NodeInfo<Unit, Entity, Attribute> info = (NodeInfo<Unit, Entity, Attribute>)o;
        if (!nodeProcessor.process(info.entity, info.objectName)) return false;
      }
      return true;
    }

    public boolean processSelectedEdges(PairProcessor<Entity, Attribute> processor) {
      final Object value = DiagramNodeEditorManager.getInstance().getCurrentValue();
      // An attribute row being edited takes priority and is reported with the first selected
      // entity; otherwise each selected edge reports its source entity and source attribute, null
      // for inheritance.
      if (value instanceof AttributeInfo) {
        ((CommonModelElement)((AttributeInfo)value).attribute).getIdentifyingPsiElement();
        return processor.process(getSelectedEntity(), ((AttributeInfo<Attribute>)value).attribute);
      } else {
        for (Edge e : GraphViewUtil.getSelectedEdges(myBuilder.getGraph())) {
          final Object o = myBuilder.getEdgeObject(e);
          if (!(o instanceof EdgeInfo)) continue;
          EdgeInfo<Unit, Entity, Attribute> info = (EdgeInfo<Unit, Entity, Attribute>)o;
          if (!processor.process(((NodeInfo<Unit, Entity, Attribute>)info.getSource()).entity, info.source)) return false;
        }
        return true;
      }
    }

    public void selectEntity(final Entity entity) {
      Collection<NodeInfo<Unit, Entity, Attribute>> nodes = ((MyDataModel<Unit, Entity, Attribute>)myBuilder.getDataModel()).getNodes();
      for (NodeInfo<Unit, Entity, Attribute> node : nodes) {
        // Matches by identity, and only the first matching node is selected.
        if (node.entity == entity) {
          myBuilder.setSelected(node, true);
          break;
        }
      }
    }
  }

}
