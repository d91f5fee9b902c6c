// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.openapi.graph.view;

import com.intellij.openapi.actionSystem.DataProvider;
import com.intellij.openapi.graph.base.Edge;
import com.intellij.openapi.graph.base.Node;
import com.intellij.openapi.graph.view.hierarchy.GroupNodeRealizer;

import javax.swing.CellRendererPane;
import javax.swing.JComponent;
import javax.swing.ToolTipManager;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

/**
 * Draws a {@link Graph2D}: group frames, then edges (straight lines between the node borders, with
 * their heads and labels), then nodes (their cell renderer's component, or a labelled box). A click
 * selects a node or an edge (with Ctrl, adds to the selection); dragging moves the selected nodes.
 * Its data comes from the data providers added to it. Put it in a scroll pane to show it.
 */
public class Graph2DView extends JComponent implements DataProvider {
  private static final int MARGIN = 20;
  private static final Color SELECTION = new Color(0x33, 0x66, 0xCC);

  private Graph2D myGraph;
  private final List<DataProvider> myDataProviders = new ArrayList<>();
  private final CellRendererPane myRendererPane = new CellRendererPane();
  private Function<Point2D, String> myToolTipSource;
  private boolean myFitContentOnResize;
  private Point myDragStart;

  public Graph2DView() {
    this(new Graph2D());
  }

  public Graph2DView(Graph2D graph) {
    myGraph = graph;
    add(myRendererPane);
    setOpaque(true);
    setBackground(Color.WHITE);
    ToolTipManager.sharedInstance().registerComponent(this);
    // Mouse handling is fixed in these listeners and no view mode is consulted. The platform's
    // view hands mouse input to the view modes added to it, such as an edit mode.
    MouseAdapter mouse = new MouseAdapter() {
      @Override
      public void mousePressed(MouseEvent e) {
        requestFocusInWindow();
        if (e.isPopupTrigger() || e.getButton() != MouseEvent.BUTTON1) {
          selectAt(e, false);
          return;
        }
        selectAt(e, e.isControlDown());
        myDragStart = e.getPoint();
      }

      @Override
      public void mouseDragged(MouseEvent e) {
        if (myDragStart == null) return;
        double dx = e.getX() - myDragStart.x;
        double dy = e.getY() - myDragStart.y;
        myDragStart = e.getPoint();
        for (Node node : myGraph.getNodeArray()) {
          if (!myGraph.isSelected(node)) continue;
          NodeRealizer r = myGraph.getRealizer(node);
          // Dragged nodes are clamped to non-negative coordinates here, because this view only
          // shows graph space from zero onwards. The platform's view also reaches negative world
          // coordinates.
          r.setLocation(Math.max(0, r.getX() + dx), Math.max(0, r.getY() + dy));
        }
        updateView();
      }

      @Override
      public void mouseReleased(MouseEvent e) {
        myDragStart = null;
      }
    };
    addMouseListener(mouse);
    addMouseMotionListener(mouse);
    addComponentListener(new ComponentAdapter() {
      @Override
      public void componentResized(ComponentEvent e) {
        if (myFitContentOnResize) fitContent();
      }
    });
  }

  private void selectAt(MouseEvent e, boolean add) {
    Point2D p = toGraph(e.getPoint());
    Node node = getNodeAt(p.getX(), p.getY());
    Edge edge = node == null ? getEdgeAt(p.getX(), p.getY()) : null;
    boolean alreadySelected = node != null && myGraph.isSelected(node) || edge != null && myGraph.isSelected(edge);
    if (!add && !alreadySelected) myGraph.unselectAll();
    if (node != null) myGraph.setSelected(node, true);
    if (edge != null) myGraph.setSelected(edge, true);
    repaint();
  }

  public Graph2D getGraph2D() {
    return myGraph;
  }

  public void setGraph2D(Graph2D graph) {
    myGraph = graph;
    updateView();
  }

  // ---- data

  public void addDataProvider(DataProvider provider) {
    myDataProviders.add(provider);
  }

  @Override
  public Object getData(String dataId) {
    for (int i = myDataProviders.size() - 1; i >= 0; i--) {
      Object data = myDataProviders.get(i).getData(dataId);
      if (data != null) return data;
    }
    return null;
  }

  /** Where the tooltips come from: the text for a point in graph coordinates. */
  public void setToolTipSource(Function<Point2D, String> source) {
    myToolTipSource = source;
  }

  @Override
  public String getToolTipText(MouseEvent event) {
    return myToolTipSource == null ? null : myToolTipSource.apply(toGraph(event.getPoint()));
  }

  // ---- coordinates and hits

  public Point2D toGraph(Point viewPoint) {
    // Only the fixed margin separates view and graph coordinates; there is no zoom and no view
    // origin. The platform's view also takes its zoom factor and view origin into account when
    // converting.
    return new Point2D.Double(viewPoint.x - MARGIN, viewPoint.y - MARGIN);
  }

  /** The topmost node at a point in graph coordinates. */
  public Node getNodeAt(double x, double y) {
    Node[] nodes = myGraph.getNodeArray();
    for (int i = nodes.length - 1; i >= 0; i--) {
      if (myGraph.getRealizer(nodes[i]).contains(x, y)) return nodes[i];
    }
    return null;
  }

  /** An edge whose line passes within a few pixels of a point in graph coordinates. */
  public Edge getEdgeAt(double x, double y) {
    for (Edge edge : myGraph.getEdgeArray()) {
      Point2D[] ends = ends(edge);
      if (ends != null && java.awt.geom.Line2D.ptSegDist(ends[0].getX(), ends[0].getY(), ends[1].getX(), ends[1].getY(), x, y) < 4) return edge;
    }
    return null;
  }

  // ---- the view

  public void setFitContentOnResize(boolean fit) {
    myFitContentOnResize = fit;
  }

  /** Makes the whole graph fit: the size follows the graph's bounds, scrolled to the top left. */
  public void fitContent() {
    // No zoom is changed here, so a graph larger than the visible area stays partly out of view.
    // The platform's fitContent also adjusts the zoom so that the whole graph's bounds fit.
    revalidate();
    scrollRectToVisible(new Rectangle(0, 0, 1, 1));
    repaint();
  }

  /** Scrolls so that the point (in graph coordinates) is in the middle of the visible part. */
  public void setCenter(double x, double y) {
    Rectangle visible = getVisibleRect();
    scrollRectToVisible(new Rectangle((int)x + MARGIN - visible.width / 2, (int)y + MARGIN - visible.height / 2, visible.width, visible.height));
  }

  public void updateView() {
    revalidate();
    repaint();
  }

  @Override
  public Dimension getPreferredSize() {
    double width = 0;
    double height = 0;
    for (Node node : myGraph.getNodeArray()) {
      NodeRealizer r = myGraph.getRealizer(node);
      width = Math.max(width, r.getX() + r.getWidth());
      height = Math.max(height, r.getY() + r.getHeight());
    }
    return new Dimension((int)width + 2 * MARGIN, (int)height + 2 * MARGIN);
  }

  @Override
  protected void paintComponent(Graphics graphics) {
    Graphics2D g = (Graphics2D)graphics.create();
    try {
      g.setColor(getBackground());
      g.fillRect(0, 0, getWidth(), getHeight());
      g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
      g.translate(MARGIN, MARGIN);
      for (Map.Entry<GroupNodeRealizer, List<Node>> group : myGraph.getGroups().entrySet()) paintGroup(g, group.getKey(), group.getValue());
      for (Edge edge : myGraph.getEdgeArray()) paintEdge(g, edge);
      for (Node node : myGraph.getNodeArray()) paintNode(g, node);
    }
    finally {
      g.dispose();
    }
  }

  private void paintGroup(Graphics2D g, GroupNodeRealizer realizer, List<Node> members) {
    Rectangle bounds = null;
    for (Node node : members) {
      if (!myGraph.contains(node)) continue;
      NodeRealizer r = myGraph.getRealizer(node);
      Rectangle rect = new Rectangle((int)r.getX(), (int)r.getY(), (int)r.getWidth(), (int)r.getHeight());
      bounds = bounds == null ? rect : bounds.union(rect);
    }
    if (bounds == null) return;
    bounds.grow(10, 10);
    bounds.y -= 16;
    bounds.height += 16;
    g.setColor(realizer.getFillColor());
    g.fillRect(bounds.x, bounds.y, bounds.width, bounds.height);
    g.setColor(Color.GRAY);
    g.drawRect(bounds.x, bounds.y, bounds.width, bounds.height);
    NodeLabel label = realizer.getLabel();
    FontMetrics metrics = g.getFontMetrics();
    String text = label.getText() == null ? "" : label.getText();
    int textWidth = metrics.stringWidth(text);
    int x = label.getPosition() == NodeLabel.TOP_RIGHT ? bounds.x + bounds.width - textWidth - 4 : bounds.x + 4;
    if (label.getBackgroundColor() != null) {
      g.setColor(label.getBackgroundColor());
      g.fillRect(x - 2, bounds.y, textWidth + 4, metrics.getHeight());
    }
    g.setColor(Color.BLACK);
    g.drawString(text, x, bounds.y + metrics.getAscent());
  }

  private void paintNode(Graphics2D g, Node node) {
    NodeRealizer r = myGraph.getRealizer(node);
    int x = (int)r.getX();
    int y = (int)r.getY();
    int w = (int)r.getWidth();
    int h = (int)r.getHeight();
    boolean selected = myGraph.isSelected(node);
    if (r.getCellRenderer() != null) {
      JComponent component = r.getCellRenderer().getNodeCellRendererComponent(this, r, null, selected);
      component.setSize(w, h);
      layOut(component);
      myRendererPane.paintComponent(g, component, this, x, y, w, h, false);
    }
    else {
      g.setColor(r.getFillColor());
      g.fillRect(x, y, w, h);
      g.setColor(Color.BLACK);
      g.drawRect(x, y, w, h);
      String text = r.getLabel().getText();
      FontMetrics metrics = g.getFontMetrics();
      g.drawString(text, x + (w - metrics.stringWidth(text)) / 2, y + (h + metrics.getAscent()) / 2 - 2);
    }
    if (selected) {
      g.setColor(SELECTION);
      g.setStroke(new BasicStroke(2));
      g.drawRect(x - 2, y - 2, w + 4, h + 4);
      g.setStroke(new BasicStroke(1));
    }
  }

  /** Lays the component's children out (also when it is not shown in a window, as when drawn off screen). */
  private static void layOut(java.awt.Component component) {
    if (!(component instanceof java.awt.Container)) return;
    java.awt.Container container = (java.awt.Container)component;
    container.doLayout();
    for (java.awt.Component child : container.getComponents()) layOut(child);
  }

  /** The points where the edge leaves its source's border and meets its target's. */
  private Point2D[] ends(Edge edge) {
    NodeRealizer s = myGraph.getRealizer(edge.source());
    NodeRealizer t = myGraph.getRealizer(edge.target());
    if (s == null || t == null) return null;
    Point2D sc = new Point2D.Double(s.getCenterX(), s.getCenterY());
    Point2D tc = new Point2D.Double(t.getCenterX(), t.getCenterY());
    if (s == t) {
      Point2D corner = new Point2D.Double(s.getX() + s.getWidth(), s.getY());
      return new Point2D[]{new Point2D.Double(corner.getX() - 10, corner.getY()), new Point2D.Double(corner.getX(), corner.getY() + 10)};
    }
    return new Point2D[]{border(s, tc), border(t, sc)};
  }

  /** Where the line from the realizer's centre towards a point crosses the realizer's border. */
  private static Point2D border(NodeRealizer r, Point2D towards) {
    double cx = r.getCenterX();
    double cy = r.getCenterY();
    double dx = towards.getX() - cx;
    double dy = towards.getY() - cy;
    if (dx == 0 && dy == 0) return new Point2D.Double(cx, cy);
    double sx = dx == 0 ? Double.MAX_VALUE : (r.getWidth() / 2) / Math.abs(dx);
    double sy = dy == 0 ? Double.MAX_VALUE : (r.getHeight() / 2) / Math.abs(dy);
    double s = Math.min(Math.min(sx, sy), 1);
    return new Point2D.Double(cx + dx * s, cy + dy * s);
  }

  private void paintEdge(Graphics2D g, Edge edge) {
    EdgeRealizer realizer = myGraph.getRealizer(edge);
    Point2D[] ends = ends(edge);
    if (realizer == null || ends == null) return;
    Point2D from = ends[0];
    Point2D to = ends[1];
    LineType lineType = realizer.getLineType() == null ? LineType.LINE_1 : realizer.getLineType();
    boolean selected = myGraph.isSelected(edge);
    Color color = selected ? SELECTION : realizer.getLineColor();
    g.setColor(color);
    g.setStroke(lineType.isDashed()
                ? new BasicStroke(lineType.getLineWidth(), BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10, new float[]{5, 5}, 0)
                : new BasicStroke(selected ? lineType.getLineWidth() + 1 : lineType.getLineWidth()));
    if (edge.source() == edge.target()) {
      g.drawArc((int)from.getX() - 5, (int)from.getY() - 15, 20, 20, 0, 270);
    }
    else {
      g.drawLine((int)from.getX(), (int)from.getY(), (int)to.getX(), (int)to.getY());
    }
    g.setStroke(new BasicStroke(1));
    paintArrow(g, realizer.getSourceArrow(), from, to, color);
    paintArrow(g, realizer.getTargetArrow(), to, from, color);
    FontMetrics metrics = g.getFontMetrics();
    for (EdgeLabel label : realizer.getLabels()) {
      String text = label.getText();
      if (text == null || text.isEmpty()) continue;
      Point2D at;
      if (label.getPosition() == EdgeLabel.SHEAD) at = along(from, to, 18);
      else if (label.getPosition() == EdgeLabel.THEAD) at = along(to, from, 18);
      else at = new Point2D.Double((from.getX() + to.getX()) / 2, (from.getY() + to.getY()) / 2);
      g.setColor(Color.DARK_GRAY);
      g.drawString(text, (int)at.getX() + 4, (int)at.getY() - 4);
    }
  }

  private static Point2D along(Point2D from, Point2D to, double distance) {
    double length = from.distance(to);
    if (length == 0) return from;
    return new Point2D.Double(from.getX() + (to.getX() - from.getX()) * distance / length,
                              from.getY() + (to.getY() - from.getY()) * distance / length);
  }

  /** Draws the head at the tip, pointing away from the other end. */
  private static void paintArrow(Graphics2D g, Arrow arrow, Point2D tip, Point2D other, Color color) {
    if (arrow == null || arrow == Arrow.NONE) return;
    double length = tip.distance(other);
    if (length == 0) return;
    double ux = (tip.getX() - other.getX()) / length;
    double uy = (tip.getY() - other.getY()) / length;
    double px = -uy;
    double py = ux;
    boolean diamond = arrow == Arrow.DIAMOND || arrow == Arrow.WHITE_DIAMOND;
    double size = diamond ? 8 : 10;
    double half = arrow == Arrow.STANDARD ? 4 : 6;
    Polygon head = new Polygon();
    head.addPoint((int)tip.getX(), (int)tip.getY());
    head.addPoint((int)(tip.getX() - ux * size + px * half), (int)(tip.getY() - uy * size + py * half));
    if (diamond) head.addPoint((int)(tip.getX() - ux * 2 * size), (int)(tip.getY() - uy * 2 * size));
    head.addPoint((int)(tip.getX() - ux * size - px * half), (int)(tip.getY() - uy * size - py * half));
    boolean white = arrow == Arrow.WHITE_DELTA || arrow == Arrow.WHITE_DIAMOND;
    g.setColor(white ? Color.WHITE : color);
    g.fillPolygon(head);
    g.setColor(color);
    g.drawPolygon(head);
  }
}
