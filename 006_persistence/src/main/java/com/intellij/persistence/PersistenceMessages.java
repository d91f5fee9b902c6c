package com.intellij.persistence;

/**
 * The older name of the persistence bundle: PersistenceMessages.message(...) reads the same
 * messages/PersistenceBundle.properties as PersistenceBundle.
 */
public class PersistenceMessages extends PersistenceBundle {
  private PersistenceMessages() {
  }
}
