// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.ide.util.treeView;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.util.ActionCallback;

import javax.swing.*;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.tree.*;
import java.util.*;

/**
 * Builds a Swing tree from an {@link AbstractTreeStructure}: each node holds the element's
 * {@link NodeDescriptor} as its user object; children are read from the structure when a node is
 * first expanded and sorted with the comparator. {@link #queueUpdate()} re-reads the structure on
 * the event dispatch thread and changes the nodes in place, so expansion and selection stay.
 */
public class AbstractTreeBuilder implements Disposable {
  private final JTree myTree;
  private final DefaultTreeModel myTreeModel;
  private final AbstractTreeStructure myTreeStructure;
  private final Comparator<? super NodeDescriptor> myComparator;
  private final AbstractTreeUi myUi = new AbstractTreeUi(this);
  private final Set<DefaultMutableTreeNode> myLoaded = Collections.newSetFromMap(new IdentityHashMap<>());
  private final List<ActionCallback> myPendingCallbacks = new ArrayList<>();
  private final TreeWillExpandListener myExpandListener;
  private boolean myUpdateQueued;
  private boolean myStructureUpdateQueued;
  private boolean myDisposed;

  public AbstractTreeBuilder(JTree tree, DefaultTreeModel treeModel, AbstractTreeStructure treeStructure,
                             Comparator<? super NodeDescriptor> comparator) {
    this(tree, treeModel, treeStructure, comparator, true);
  }

  /**
   * updateIfInactive is ignored, so updates run even while the tree is not showing. In the
   * platform, this flag decides whether they do.
   */
  public AbstractTreeBuilder(JTree tree, DefaultTreeModel treeModel, AbstractTreeStructure treeStructure,
                             Comparator<? super NodeDescriptor> comparator, boolean updateIfInactive) {
    myTree = tree;
    myTreeModel = treeModel;
    myTreeStructure = treeStructure;
    myComparator = comparator;
    myTree.setModel(myTreeModel);
    myExpandListener = new TreeWillExpandListener() {
      @Override
      public void treeWillExpand(TreeExpansionEvent event) {
        Object last = event.getPath().getLastPathComponent();
        if (last instanceof DefaultMutableTreeNode) loadChildren((DefaultMutableTreeNode)last);
      }

      @Override
      public void treeWillCollapse(TreeExpansionEvent event) {
      }
    };
    myTree.addTreeWillExpandListener(myExpandListener);
  }

  public JTree getTree() {
    return myTree;
  }

  public DefaultTreeModel getTreeModel() {
    return myTreeModel;
  }

  public AbstractTreeStructure getTreeStructure() {
    return myTreeStructure;
  }

  public AbstractTreeUi getUi() {
    return myUi;
  }

  public boolean isDisposed() {
    return myDisposed;
  }

  @Override
  public void dispose() {
    if (myDisposed) return;
    myDisposed = true;
    myTree.removeTreeWillExpandListener(myExpandListener);
    List<ActionCallback> callbacks;
    synchronized (myPendingCallbacks) {
      callbacks = new ArrayList<>(myPendingCallbacks);
      myPendingCallbacks.clear();
    }
    for (ActionCallback callback : callbacks) callback.setRejected();
  }

  public DefaultMutableTreeNode getRootNode() {
    return (DefaultMutableTreeNode)myTreeModel.getRoot();
  }

  /** Makes the root node from the structure's root element and reads its children. */
  public void initRootNode() {
    Object rootElement = myTreeStructure.getRootElement();
    NodeDescriptor descriptor = myTreeStructure.createDescriptor(rootElement, null);
    descriptor.update();
    DefaultMutableTreeNode root = new DefaultMutableTreeNode(descriptor);
    myLoaded.clear();
    myTreeModel.setRoot(root);
    loadChildren(root);
    myTree.expandPath(new TreePath(root));
  }

  private DefaultMutableTreeNode ensureRoot() {
    DefaultMutableTreeNode root = getRootNode();
    if (root == null || !(root.getUserObject() instanceof NodeDescriptor)) {
      initRootNode();
      root = getRootNode();
    }
    return root;
  }

  // ---- building ----

  private static Object elementOf(DefaultMutableTreeNode node) {
    Object userObject = node.getUserObject();
    return userObject instanceof NodeDescriptor ? ((NodeDescriptor)userObject).getElement() : null;
  }

  private DefaultMutableTreeNode createNode(Object element, NodeDescriptor parent) {
    NodeDescriptor descriptor = myTreeStructure.createDescriptor(element, parent);
    descriptor.update();
    DefaultMutableTreeNode node = new DefaultMutableTreeNode(descriptor);
    if (!myTreeStructure.isAlwaysLeaf(element)) node.add(new LoadingNode());
    return node;
  }

  private List<DefaultMutableTreeNode> buildChildren(DefaultMutableTreeNode parent, Map<Object, DefaultMutableTreeNode> existing) {
    NodeDescriptor parentDescriptor = (NodeDescriptor)parent.getUserObject();
    Object[] elements = myTreeStructure.getChildElements(parentDescriptor.getElement());
    List<DefaultMutableTreeNode> result = new ArrayList<>(elements.length);
    Set<Object> seen = new HashSet<>();
    for (Object element : elements) {
      if (element == null || !seen.add(element)) continue;
      DefaultMutableTreeNode node = existing == null ? null : existing.get(element);
      if (node != null && elementOf(node) != element) {
        // an equal element that is another object: the node keeps its place and takes the new one
        NodeDescriptor descriptor = myTreeStructure.createDescriptor(element, parentDescriptor);
        descriptor.update();
        node.setUserObject(descriptor);
      }
      if (node == null) node = createNode(element, parentDescriptor);
      result.add(node);
    }
    for (int i = 0; i < result.size(); i++) ((NodeDescriptor)result.get(i).getUserObject()).setIndex(i);
    if (myComparator != null) {
      result.sort((a, b) -> myComparator.compare((NodeDescriptor)a.getUserObject(), (NodeDescriptor)b.getUserObject()));
    }
    return result;
  }

  /**
   * Children are read at once on the calling thread, and isToBuildChildrenInBackground is never
   * asked. The platform builds children on a background thread when that method returns true.
   */
  private void loadChildren(DefaultMutableTreeNode node) {
    if (myDisposed || !(node.getUserObject() instanceof NodeDescriptor) || myLoaded.contains(node)) return;
    myLoaded.add(node);
    if (myTreeStructure.hasSomethingToCommit()) myTreeStructure.commit();
    List<DefaultMutableTreeNode> children = buildChildren(node, null);
    node.removeAllChildren();
    for (DefaultMutableTreeNode child : children) node.add(child);
    myTreeModel.nodeStructureChanged(node);
  }

  // ---- updating ----

  public final ActionCallback queueUpdate() {
    return queueUpdate(true);
  }

  /** Re-reads the structure (or, with false, only the presentations) once the current event is over. */
  public final ActionCallback queueUpdate(boolean withStructure) {
    ActionCallback callback = new ActionCallback();
    if (myDisposed) {
      callback.setRejected();
      return callback;
    }
    boolean schedule;
    synchronized (myPendingCallbacks) {
      myPendingCallbacks.add(callback);
      schedule = !myUpdateQueued;
      myUpdateQueued = true;
      myStructureUpdateQueued |= withStructure;
    }
    // All requests made before the queued run merge into one invokeLater pass, unlike the
    // platform's updater, which collects them in a merging update queue.
    if (schedule) SwingUtilities.invokeLater(this::performUpdate);
    return callback;
  }

  private void performUpdate() {
    List<ActionCallback> callbacks;
    boolean withStructure;
    synchronized (myPendingCallbacks) {
      callbacks = new ArrayList<>(myPendingCallbacks);
      myPendingCallbacks.clear();
      withStructure = myStructureUpdateQueued;
      myUpdateQueued = false;
      myStructureUpdateQueued = false;
    }
    if (myDisposed) {
      for (ActionCallback callback : callbacks) callback.setRejected();
      return;
    }
    try {
      if (withStructure && myTreeStructure.hasSomethingToCommit()) myTreeStructure.commit();
      DefaultMutableTreeNode root = ensureRoot();
      updateNode(root, withStructure);
    }
    finally {
      for (ActionCallback callback : callbacks) callback.setDone();
    }
  }

  private void updateNode(DefaultMutableTreeNode node, boolean withStructure) {
    NodeDescriptor descriptor = (NodeDescriptor)node.getUserObject();
    if (descriptor.update()) myTreeModel.nodeChanged(node);
    if (!myLoaded.contains(node)) return;
    if (withStructure) updateChildren(node);
    for (int i = 0; i < node.getChildCount(); i++) {
      TreeNode child = node.getChildAt(i);
      if (child instanceof DefaultMutableTreeNode && ((DefaultMutableTreeNode)child).getUserObject() instanceof NodeDescriptor) {
        updateNode((DefaultMutableTreeNode)child, withStructure);
      }
    }
  }

  /** Brings the children of a loaded node in line with the structure, keeping the nodes of elements still there. */
  private void updateChildren(DefaultMutableTreeNode node) {
    Map<Object, DefaultMutableTreeNode> existing = new HashMap<>();
    for (int i = 0; i < node.getChildCount(); i++) {
      DefaultMutableTreeNode child = (DefaultMutableTreeNode)node.getChildAt(i);
      Object element = elementOf(child);
      if (element != null) existing.put(element, child);
    }
    for (DefaultMutableTreeNode child : existing.values()) ((NodeDescriptor)child.getUserObject()).update();
    List<DefaultMutableTreeNode> wanted = buildChildren(node, existing);
    Set<DefaultMutableTreeNode> wantedSet = Collections.newSetFromMap(new IdentityHashMap<>());
    wantedSet.addAll(wanted);
    // a node whose children are all removed collapses; it is expanded again once the new ones are in
    boolean wasExpanded = myTree.isExpanded(new TreePath(node.getPath()));
    boolean wasEmpty = node.getChildCount() == 0;

    for (int i = node.getChildCount() - 1; i >= 0; i--) {
      DefaultMutableTreeNode child = (DefaultMutableTreeNode)node.getChildAt(i);
      if (!wantedSet.contains(child)) {
        forget(child);
        myTreeModel.removeNodeFromParent(child);
      }
    }
    // the kept children are in their old relative order; a changed order is rebuilt with expansion kept
    List<DefaultMutableTreeNode> kept = new ArrayList<>();
    for (int i = 0; i < node.getChildCount(); i++) kept.add((DefaultMutableTreeNode)node.getChildAt(i));
    List<DefaultMutableTreeNode> wantedKept = new ArrayList<>();
    for (DefaultMutableTreeNode n : wanted) if (n.getParent() == node) wantedKept.add(n);
    if (!kept.equals(wantedKept)) {
      List<TreePath> expanded = new ArrayList<>();
      Enumeration<TreePath> e = myTree.getExpandedDescendants(new TreePath(node.getPath()));
      if (e != null) while (e.hasMoreElements()) expanded.add(e.nextElement());
      TreePath[] selection = myTree.getSelectionPaths();
      node.removeAllChildren();
      for (DefaultMutableTreeNode n : wanted) node.add(n);
      myTreeModel.nodeStructureChanged(node);
      for (TreePath path : expanded) myTree.expandPath(path);
      if (selection != null) myTree.setSelectionPaths(selection);
      return;
    }
    for (int i = 0; i < wanted.size(); i++) {
      DefaultMutableTreeNode n = wanted.get(i);
      if (n.getParent() != node) myTreeModel.insertNodeInto(n, node, i);
    }
    // a hidden root has to be expanded to show its first children (a leaf root cannot be expanded)
    boolean hiddenRoot = node.getParent() == null && !myTree.isRootVisible();
    if ((wasExpanded || hiddenRoot) && node.getChildCount() > 0) {
      // an expanded node without children is shown shut, though the tree counts it open: it is opened anew
      if (wasExpanded && wasEmpty) myTree.collapsePath(new TreePath(node.getPath()));
      myTree.expandPath(new TreePath(node.getPath()));
    }
  }

  private void forget(DefaultMutableTreeNode node) {
    myLoaded.remove(node);
    for (int i = 0; i < node.getChildCount(); i++) {
      if (node.getChildAt(i) instanceof DefaultMutableTreeNode) forget((DefaultMutableTreeNode)node.getChildAt(i));
    }
  }

  boolean isReady() {
    synchronized (myPendingCallbacks) {
      return !myDisposed && !myUpdateQueued;
    }
  }

  /** Done once no update is pending. */
  public ActionCallback getReady(Object requestor) {
    if (myDisposed) return new ActionCallback.Rejected();
    if (isReady()) return new ActionCallback.Done();
    return queueUpdate(false);
  }

  // ---- finding and selecting ----

  /** The node of the element, reading children along the element's parent chain; null when it is not in the tree. */
  public DefaultMutableTreeNode getNodeForElement(Object element) {
    if (element == null || myDisposed) return null;
    DefaultMutableTreeNode root = ensureRoot();
    List<Object> chain = new ArrayList<>();
    Object rootElement = elementOf(root);
    for (Object e = element; e != null; e = myTreeStructure.getParentElement(e)) {
      chain.add(0, e);
      if (e.equals(rootElement)) break;
    }
    if (chain.isEmpty() || !chain.get(0).equals(rootElement)) return null;
    DefaultMutableTreeNode node = root;
    for (int i = 1; i < chain.size() && node != null; i++) {
      loadChildren(node);
      DefaultMutableTreeNode next = null;
      for (int j = 0; j < node.getChildCount(); j++) {
        DefaultMutableTreeNode child = (DefaultMutableTreeNode)node.getChildAt(j);
        if (chain.get(i).equals(elementOf(child))) { next = child; break; }
      }
      node = next;
    }
    return node;
  }

  public void select(Object element) {
    select(new Object[]{element}, null);
  }

  public void select(Object element, Runnable onDone) {
    select(new Object[]{element}, onDone);
  }

  /** Selects the nodes of the elements (expanding their parents) and then runs onDone. */
  public void select(Object[] elements, Runnable onDone) {
    Runnable runnable = () -> {
      if (myDisposed) return;
      List<TreePath> paths = new ArrayList<>();
      for (Object element : elements) {
        DefaultMutableTreeNode node = getNodeForElement(element);
        if (node == null) continue;
        TreePath path = new TreePath(node.getPath());
        if (path.getParentPath() != null) myTree.expandPath(path.getParentPath());
        paths.add(path);
      }
      if (!paths.isEmpty()) {
        myTree.setSelectionPaths(paths.toArray(new TreePath[0]));
        myTree.scrollPathToVisible(paths.get(0));
      }
      if (onDone != null) onDone.run();
    };
    if (SwingUtilities.isEventDispatchThread()) runnable.run();
    else SwingUtilities.invokeLater(runnable);
  }

  public void expand(Object element, Runnable onDone) {
    DefaultMutableTreeNode node = getNodeForElement(element);
    if (node != null) myTree.expandPath(new TreePath(node.getPath()));
    if (onDone != null) onDone.run();
  }

  public Set<Object> getSelectedElements() {
    Set<Object> result = new LinkedHashSet<>();
    TreePath[] paths = myTree.getSelectionPaths();
    if (paths == null) return result;
    for (TreePath path : paths) {
      Object last = path.getLastPathComponent();
      if (last instanceof DefaultMutableTreeNode) {
        Object element = elementOf((DefaultMutableTreeNode)last);
        if (element != null) result.add(element);
      }
    }
    return result;
  }

  public <T> Set<T> getSelectedElements(Class<T> elementClass) {
    Set<T> result = new LinkedHashSet<>();
    for (Object element : getSelectedElements()) {
      if (elementClass.isInstance(element)) result.add(elementClass.cast(element));
    }
    return result;
  }

  /** The child a node shows until its real children are read. */
  public static class LoadingNode extends DefaultMutableTreeNode {
    public LoadingNode() {
      super("loading...", false);
    }
  }
}
