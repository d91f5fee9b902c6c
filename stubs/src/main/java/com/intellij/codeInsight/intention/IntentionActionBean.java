// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.codeInsight.intention;

import com.intellij.openapi.application.ApplicationManager;
import host.BeanBinder;
import host.ComponentManagerImpl;
import host.PluginDescriptor;
import org.w3c.dom.Element;

import java.util.List;

/** One registered intention: {@code <intentionAction><className>...</className><category>...</category></intentionAction>}. */
public class IntentionActionBean implements BeanBinder.ElementAware {
  public String className;
  public String category;
  private IntentionAction myInstance;

  @Override
  public void setElement(Element element) {
    if (className == null) className = childText(element, "className");
    if (category == null) category = childText(element, "category");
  }

  private static String childText(Element element, String tag) {
    List<Element> children = PluginDescriptor.children(element, tag);
    return children.isEmpty() ? null : children.get(0).getTextContent().trim();
  }

  public synchronized IntentionAction getInstance() {
    if (myInstance == null) {
      ComponentManagerImpl application = (ComponentManagerImpl)ApplicationManager.getApplication();
      myInstance = (IntentionAction)application.instantiate(ComponentManagerImpl.loadClass(className));
    }
    return myInstance;
  }
}
