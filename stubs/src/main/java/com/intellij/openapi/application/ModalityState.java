// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.openapi.application;

import java.awt.Component;

public class ModalityState {
  public static final ModalityState NON_MODAL = new ModalityState();

  public static ModalityState defaultModalityState() {
    return NON_MODAL;
  }

  public static ModalityState current() {
    return NON_MODAL;
  }

  public static ModalityState any() {
    return NON_MODAL;
  }

  public static ModalityState stateForComponent(Component component) {
    return NON_MODAL;
  }
}
