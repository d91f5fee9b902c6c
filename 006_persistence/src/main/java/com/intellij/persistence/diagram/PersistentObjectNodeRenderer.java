/*
 * Draws an entity node in full mode: a header showing the entity name and icon, then a two-column
 * grid of attributes with name and icon on the left and type on the right. Rows cover the entity's
 * own attributes plus those of each entity listed in the node's embeddedEdges, with overlay icons
 * marking embedded or inherited rows. Id rows are sorted first, then rows sort by name. One shared
 * processor fills a scratch list that is drained into the result after each processAttributes
 * call, while a Ref passes the current embedding's id flag into the processor. A node without an
 * entity is drawn as an error header only.
 */
package com.intellij.persistence.diagram;

import com.intellij.openapi.graph.base.Node;
import com.intellij.openapi.graph.builder.renderer.AbstractColoredNodeCellRenderer;
import com.intellij.openapi.graph.builder.renderer.GradientFilledPanel;
import com.intellij.openapi.graph.view.NodeRealizer;
import com.intellij.openapi.util.Comparing;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.Ref;
import com.intellij.persistence.PersistenceIcons;
import com.intellij.psi.PsiType;
import com.intellij.ui.IdeBorderFactory;
import com.intellij.ui.LayeredIcon;
import com.intellij.util.PairProcessor;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

class PersistentObjectNodeRenderer<Unit, Entity, Attribute> extends AbstractColoredNodeCellRenderer {
  /**
   * Source of the diagram support, node data and node names.
   */
  private final PersistenceERGraphBuilder<Unit,Entity,Attribute> myBuilder;

  public PersistentObjectNodeRenderer(final PersistenceERGraphBuilder<Unit, Entity, Attribute> builder) {
    // The builder's modification tracker is handed to the base renderer.
    super(builder.getModelModificationTracker());
    myBuilder = builder;
  }

  public void tuneNode(final NodeRealizer nodeRealizer, final JPanel wrapper) {
    final PersistenceDiagramSupport<Unit,Entity,Attribute> support = myBuilder.getSupport();
    final NodeInfo<Entity> nodeInfo = myBuilder.getNodeObject(nodeRealizer.getNode());
    assert nodeInfo != null;

    final boolean errorNode;
    final Icon icon;
    final AttributeInfo[] cmpFields;
    if (nodeInfo.entity == null) {
      errorNode = true;
      icon = null;
      cmpFields = null;
    } else {
      // For an invalid entity the method returns before removeAll, leaving the wrapper's previous
      // contents in place.
      if (!PersistenceDiagramImpl.isElementValid(nodeInfo.entity)) return;
      errorNode = false;
      icon = support.getEntityIcon(nodeInfo.entity);

      final List<AttributeInfo> infos = new ArrayList<AttributeInfo>();
      final List<AttributeInfo> attributes = new ArrayList<AttributeInfo>();
      // False for the entity's own attributes; a Ref so the anonymous processor sees the value set
      // for each embedding.
      final Ref<Boolean> id = Ref.create(Boolean.FALSE);
      final PairProcessor<Attribute, String> processor = new PairProcessor<Attribute, String>() {
        public boolean process(final Attribute attribute, final String name) {
          AttributeInfo info = new AttributeInfo();
          // A row counts as id if the support says so or if it comes through an EMBEDDING_ID edge,
          // so every attribute of an embedded id sorts to the top.
          info.id = support.isIdAttribute(attribute) || id.get().booleanValue();
          info.name = support.getAttributeName(attribute);
          // The icon gets only the embedding flag, not the attribute's own id status.
          info.icon = support.getAttributeIcon(attribute, id.get().booleanValue());
          final PsiType type = support.getAttributePsiType(attribute);
          info.type = type == null ? "???" : type.getPresentableText();
          attributes.add(info);
          return true;
        }
      };
      support.processAttributes(nodeInfo.entity, processor);
      // Own attributes are moved out and the scratch list cleared first, so the overlay loop below
      // touches only embedded rows.
      infos.addAll(attributes);
      attributes.clear();
      if (nodeInfo.embeddedEdges != null) {
        for (Pair<EdgeInfo.EdgeType, Entity> pair : nodeInfo.embeddedEdges) {
          // Reset for every pair, so only EMBEDDING_ID pairs set it and INHERITANCE pairs clear
          // it.
          id.set(Boolean.valueOf(pair.first == EdgeInfo.EdgeType.EMBEDDING_ID));
          support.processAttributes(pair.second, processor);
          // Rows are added before their icons are replaced; infos holds the same objects, so the
          // layered icons still show.
          infos.addAll(attributes);
          for (AttributeInfo info : attributes) {
            final Icon overlayIcon;
            switch (pair.first) {
              case EMBEDDING:
              case EMBEDDING_ID:
                overlayIcon = PersistenceIcons.OVR_EMBEDDED_ATTRIBUTE;
                break;
              case INHERITANCE:
                overlayIcon = PersistenceIcons.OVR_INHERITED_ATTRIBUTE;
                break;
              // Other edge types keep the plain attribute icon.
              default:
                overlayIcon = null;
                break;
            }
            if (overlayIcon != null) {
              final LayeredIcon layeredIcon = new LayeredIcon(2);
              layeredIcon.setIcon(info.icon, 0);
              // The overlay sits on layer 1, above the attribute icon on layer 0.
              layeredIcon.setIcon(overlayIcon, 1);
              info.icon = layeredIcon;
            }
          }
          attributes.clear();
        }
      }
      Collections.sort(infos, new Comparator<AttributeInfo>() {
        public int compare(AttributeInfo o1, AttributeInfo o2) {
          // Id rows weigh 0 and others 1, e.g. id against non-id gives 0-1=-1, so the id row comes
          // first; equal weights fall back to the name.
          int weightDif = (o1.id ? 0:1) - (o2.id ? 0:1); 
          if (weightDif != 0) {
            return weightDif;
          }
          return Comparing.compare(o1.name, o2.name);
        }
      });

      // Non-null whenever an entity exists, even if empty, in which case an empty attribute panel
      // is still added.
      cmpFields = infos.toArray(new AttributeInfo[infos.size()]);
    }

    // Components are rebuilt from scratch on each call.
    wrapper.removeAll();

    final Node node = nodeRealizer.getNode();
    final JLabel nameComponent = new JLabel(myBuilder.getNodeName(node));
    nameComponent.setFont(nameComponent.getFont().deriveFont(Font.BOLD));
    nameComponent.setBorder(IdeBorderFactory.createEmptyBorder(3, 3, 3, 3));
    final GradientFilledPanel namePanel = new GradientFilledPanel(new Color(186, 222, 193));
    namePanel.setLayout(new BorderLayout());
    namePanel.add(nameComponent, BorderLayout.WEST);
    namePanel.setBorder(BorderFactory.createLineBorder(Color.WHITE, 2));
    namePanel.setAlignmentX(1.0f);
    // The error header is added without a constraint and has no attribute panel.
    if (errorNode) {
      namePanel.setGradientColor(Color.LIGHT_GRAY);
      wrapper.add(namePanel);
      nameComponent.setForeground(Color.RED);
    } else {
      nameComponent.setIcon(icon);
      namePanel.setGradientColor(new Color(186, 222, 193));
      nameComponent.setForeground(Color.BLACK);

      wrapper.add(namePanel, BorderLayout.NORTH);

      if (cmpFields != null) {
        final JPanel cmpFieldsPanel = new JPanel(new GridBagLayout());
        cmpFieldsPanel.setBorder(IdeBorderFactory.createEmptyBorder(2,5,2,5));
        cmpFieldsPanel.setBackground(new Color(224, 241, 226));
        for (final AttributeInfo attributeInfo : cmpFields) {
          final JLabel attrLabel = new JLabel(attributeInfo.name, attributeInfo.icon, SwingConstants.LEFT);
          final JLabel type = new JLabel(attributeInfo.type, SwingConstants.RIGHT);
          // Label and type each go to the next free row of their own column, 0 or 1, so each name
          // stays paired with its type.
          cmpFieldsPanel.add(attrLabel,
                             new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1, 0, GridBagConstraints.WEST,
                                                    GridBagConstraints.HORIZONTAL, new Insets(2, 2, 2, 2), 0, 0));
          cmpFieldsPanel.add(type, new GridBagConstraints(1, GridBagConstraints.RELATIVE, 1, 1, 1, 0, GridBagConstraints.EAST,
                                                          GridBagConstraints.HORIZONTAL, new Insets(2, 2, 2, 2), 0, 0));
        }
        final Dimension cmpFieldsPanelDim = cmpFieldsPanel.getPreferredSize();
        // Both panels get 20 extra pixels of width, e.g. 140 becomes 160, and the same padding
        // keeps their widths consistent.
        cmpFieldsPanel.setPreferredSize(new Dimension((int)cmpFieldsPanelDim.getWidth() + 20, (int)cmpFieldsPanelDim.getHeight()));
        final Dimension namePanelDim = namePanel.getPreferredSize();
        namePanel.setPreferredSize(new Dimension((int)namePanelDim.getWidth() + 20, (int)namePanelDim.getHeight()));
        wrapper.add(cmpFieldsPanel);
      }
    }
    final Dimension dimension = nameComponent.getPreferredSize();
    // The name label is widened by 25 pixels in both the error and normal cases.
    nameComponent.setPreferredSize(new Dimension((int)dimension.getWidth() + 25, (int)dimension.getHeight()));
  }

  /**
   * One row of the attribute grid; id is used only for sorting.
   */
  private static class AttributeInfo {
    boolean id;
    Icon icon;
    String name;
    String type;
  }
}
