// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.openapi.application;

public interface ApplicationListener {
  default boolean canExitApplication() {
    return true;
  }

  default void applicationExiting() {
  }

  default void beforeWriteActionStart(Object action) {
  }

  default void writeActionStarted(Object action) {
  }

  default void writeActionFinished(Object action) {
  }
}
