/*
 * Draws an entity node of the persistence diagram as a white panel with a black border, with the
 * node name split into words and each word centered on its own HTML line. The builder supplies
 * both the node's info and its name. An entity that is no longer valid gets a bare, empty panel.
 */
package com.intellij.persistence.diagram;

import com.intellij.openapi.graph.base.Node;
import com.intellij.openapi.graph.builder.renderer.BasicNodeCellRenderer;
import com.intellij.openapi.graph.view.Graph2DView;
import com.intellij.openapi.graph.view.NodeRealizer;
import com.intellij.psi.codeStyle.NameUtil;

import java.awt.BorderLayout;
import java.awt.Color;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.LineBorder;

public class SimplePersistentObjectNodeRenderer<Unit, Entity, Attribute> extends BasicNodeCellRenderer {
  private final PersistenceERGraphBuilder<Unit, Entity, Attribute> myBuilder;

  public SimplePersistentObjectNodeRenderer(final PersistenceERGraphBuilder<Unit, Entity, Attribute> builder) {
    super(builder.getModelModificationTracker());
    myBuilder = builder;
  }

  protected JComponent getRendererComponent(final Graph2DView graph2DView,
                                            final NodeRealizer realizer,
                                            final Object focused,
                                            final boolean selected) {
    myBuilder.getSupport();
    final Node node = realizer.getNode();
    final NodeInfo<Entity> nodeInfo = myBuilder.getNodeObject(node);
    // Every node handed to this renderer is expected to have node info registered in the builder.
    assert nodeInfo != null;

    final JPanel wrapper = new JPanel();

    // For an invalid entity, none of the label, border or background is added, so the node appears
    // blank.
    if (PersistenceDiagramImpl.isElementValid(nodeInfo.entity)) {
      final String nodeName = myBuilder.getNodeName(node);
      final String bugaga = ":-_()*.,?!@#$%^&|/\\<>";
      List<String> wordsIn = NameUtil.nameToWordsLowerCase(nodeName);
      final StringBuffer sb = new StringBuffer("<html>");

      for (String s : wordsIn) {
        // skip separator-only words
        if (bugaga.contains(s)) {
          continue;
        }
        sb.append("<div align=\"center\">");
        sb.append(s);
        sb.append("</div>");
      }

      sb.append("</html>");

      final JLabel jLabel = new JLabel(sb.toString());
      wrapper.setBorder(new LineBorder(Color.BLACK));
      wrapper.setBackground(Color.WHITE);
      wrapper.add(jLabel, BorderLayout.CENTER);
    }
    return wrapper;
  }
}
