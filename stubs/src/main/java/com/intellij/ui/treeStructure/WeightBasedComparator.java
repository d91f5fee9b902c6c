// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.ui.treeStructure;

import com.intellij.ide.util.treeView.NodeDescriptor;

import java.util.Comparator;

/** Orders descriptors by weight, then (when asked) by their text, then by their index. */
public class WeightBasedComparator implements Comparator<NodeDescriptor> {
  public static final WeightBasedComparator INSTANCE = new WeightBasedComparator();
  private final boolean myCompareToString;

  public WeightBasedComparator() {
    this(false);
  }

  public WeightBasedComparator(boolean compareToString) {
    myCompareToString = compareToString;
  }

  @Override
  public int compare(NodeDescriptor o1, NodeDescriptor o2) {
    int w = compareWeights(getWeight(o1), getWeight(o2));
    if (w != 0) return w;
    if (myCompareToString) {
      String s1 = String.valueOf(o1);
      String s2 = String.valueOf(o2);
      int c = s1.compareToIgnoreCase(s2);
      if (c != 0) return c;
    }
    return Integer.compare(o1.getIndex(), o2.getIndex());
  }

  protected int compareWeights(int w1, int w2) {
    return Integer.compare(w1, w2);
  }

  protected int getWeight(NodeDescriptor descriptor) {
    return descriptor.getWeight();
  }
}
