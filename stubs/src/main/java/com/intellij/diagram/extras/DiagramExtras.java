// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.diagram.extras;

import com.intellij.diagram.DiagramBuilder;
import com.intellij.diagram.DiagramCategory;
import com.intellij.diagram.DiagramElementManager;
import com.intellij.diagram.DiagramNode;
import com.intellij.diagram.DiagramNodeContentManager;
import com.intellij.diagram.DiagramProvider;
import com.intellij.diagram.presentation.DiagramState;
import com.intellij.ui.SimpleColoredText;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.util.List;

/** What a diagram adds beyond its nodes and edges: data for actions, edge editing, the node components. */
public abstract class DiagramExtras<T> {
  /** Data for the actions on the selected nodes. */
  @Nullable
  public Object getData(String dataId, List<DiagramNode<T>> nodes, DiagramBuilder builder) {
    return null;
  }

  @Nullable
  public EditEdgeHandler<T> getEditEdgeHandler() {
    return null;
  }

  /**
   * The component a node is drawn as, made in the wrapper: a header with the element's icon and
   * name (in the colour manager's header colour), and the node's items that are in an enabled
   * category (or in none), each with its icon, name and type.
   */
  @NotNull
  public JComponent createNodeComponent(DiagramNode<T> node, DiagramBuilder builder, Point location, JPanel wrapper) {
    DiagramProvider<T> provider = node.getProvider();
    DiagramElementManager<T> elements = provider.getElementManager();
    DiagramState state = builder.getPresentationModel().getPresentation();
    T element = node.getIdentifyingElement();
    wrapper.removeAll();
    wrapper.setLayout(new BorderLayout());
    wrapper.setBorder(BorderFactory.createLineBorder(Color.GRAY));
    JLabel header = new JLabel(text(elements.getItemName(element, state), builder.getDataModel().getNodeName((DiagramNode)node)));
    header.setIcon(elements.getItemIcon(element, state));
    header.setFont(header.getFont().deriveFont(Font.BOLD));
    header.setOpaque(true);
    header.setBackground(provider.getColorManager().getNodeHeaderColor(builder, node));
    header.setBorder(BorderFactory.createEmptyBorder(3, 5, 3, 5));
    wrapper.add(header, BorderLayout.NORTH);
    JPanel items = new JPanel(new GridBagLayout());
    items.setBackground(Color.WHITE);
    DiagramNodeContentManager content = provider.getNodeContentManager();
    for (Object item : elements.getNodeItems(element)) {
      if (!isShown(item, content, state)) continue;
      Icon icon = elements.getItemIcon(item, state);
      items.add(new JLabel(text(elements.getItemName(item, state), String.valueOf(item)), icon, JLabel.LEFT),
                new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1, 0, GridBagConstraints.WEST,
                                       GridBagConstraints.HORIZONTAL, new Insets(1, 4, 1, 4), 0, 0));
      JLabel type = new JLabel(text(elements.getItemType(item), ""), JLabel.RIGHT);
      type.setForeground(Color.GRAY);
      items.add(type, new GridBagConstraints(1, GridBagConstraints.RELATIVE, 1, 1, 0, 0, GridBagConstraints.EAST,
                                             GridBagConstraints.NONE, new Insets(1, 4, 1, 4), 0, 0));
    }
    if (items.getComponentCount() > 0) wrapper.add(items, BorderLayout.CENTER);
    return wrapper;
  }

  private static boolean isShown(Object item, DiagramNodeContentManager content, DiagramState state) {
    boolean inAny = false;
    for (DiagramCategory category : content.getContentCategories()) {
      if (!content.isInCategory(item, category, state)) continue;
      inAny = true;
      if (state.isCategoryEnabled(category)) return true;
    }
    return !inAny;
  }

  private static String text(@Nullable SimpleColoredText text, String fallback) {
    if (text == null) return fallback;
    return String.join("", text.getTexts()).trim();
  }
}
