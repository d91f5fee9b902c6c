// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.openapi.application;

import com.intellij.openapi.components.ComponentManager;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.util.Computable;
import com.intellij.openapi.util.Condition;

import java.util.concurrent.Future;

public interface Application extends ComponentManager {
  void invokeLater(Runnable runnable);

  void invokeLater(Runnable runnable, ModalityState state);

  /** Runs later on the event thread, unless the condition says by then that it expired. */
  void invokeLater(Runnable runnable, Condition<?> expired);

  void invokeLater(Runnable runnable, ModalityState state, Condition<?> expired);

  void invokeAndWait(Runnable runnable, ModalityState state);

  void invokeAndWait(Runnable runnable);

  void runReadAction(Runnable action);

  <T> T runReadAction(Computable<T> computation);

  void runWriteAction(Runnable action);

  <T> T runWriteAction(Computable<T> computation);

  Future<?> executeOnPooledThread(Runnable action);

  boolean isDispatchThread();

  boolean isUnitTestMode();

  boolean isHeadlessEnvironment();

  void assertReadAccessAllowed();

  void assertWriteAccessAllowed();

  void assertIsDispatchThread();

  void addApplicationListener(ApplicationListener listener);

  void addApplicationListener(ApplicationListener listener, Disposable parent);

  void removeApplicationListener(ApplicationListener listener);

  AccessToken acquireReadActionLock();

  AccessToken acquireWriteActionLock(Class<?> marker);

  boolean isWriteAccessAllowed();

  boolean isReadAccessAllowed();

  /** Writes every component's state (application and open projects) to its storage. */
  void saveAll();

  /** Saves, disposes the open projects and the application; the start's window closes with it. */
  void exit();

  ModalityState getDefaultModalityState();
}
