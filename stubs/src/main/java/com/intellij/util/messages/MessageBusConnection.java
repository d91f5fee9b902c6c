// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.util.messages;

import com.intellij.openapi.Disposable;

public interface MessageBusConnection extends Disposable {
  <L> void subscribe(Topic<L> topic, L handler);

  void disconnect();
}
