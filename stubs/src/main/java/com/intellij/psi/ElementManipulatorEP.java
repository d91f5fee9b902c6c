// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.psi;

import com.intellij.openapi.application.ApplicationManager;
import host.ComponentManagerImpl;

/** One registration of a manipulator: the element class (or interface) it serves and its class. */
public class ElementManipulatorEP {
  public String forClass;
  public String implementationClass;

  private Class<?> myForClass;
  private ElementManipulator<?> myInstance;

  public synchronized boolean accepts(Object element) {
    if (myForClass == null) myForClass = ComponentManagerImpl.loadClass(forClass);
    return myForClass.isInstance(element);
  }

  public synchronized ElementManipulator<?> getInstance() {
    if (myInstance == null) {
      ComponentManagerImpl application = (ComponentManagerImpl)ApplicationManager.getApplication();
      myInstance = (ElementManipulator<?>)application.instantiate(ComponentManagerImpl.loadClass(implementationClass));
    }
    return myInstance;
  }
}
