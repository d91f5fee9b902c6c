// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.util.messages;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.util.Disposer;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.util.*;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Delivers each message synchronously to the handlers subscribed to its topic, in subscription order,
 * then to those of the child buses (a project's bus is a child of the application's).
 */
public class MessageBus {
  private final List<Subscription> mySubscriptions = new CopyOnWriteArrayList<>();
  private final Map<Topic<?>, Object> myPublishers = new HashMap<>();
  private final MessageBus myParent;
  private final List<MessageBus> myChildren = new CopyOnWriteArrayList<>();

  public MessageBus() {
    this(null);
  }

  public MessageBus(MessageBus parent) {
    myParent = parent;
    if (parent != null) parent.myChildren.add(this);
  }

  /** Detaches this bus from its parent and drops its subscriptions. */
  public void dispose() {
    if (myParent != null) myParent.myChildren.remove(this);
    mySubscriptions.clear();
  }

  private void deliver(Topic<?> topic, java.lang.reflect.Method method, Object[] args) throws Throwable {
    for (Subscription s : mySubscriptions) {
      if (s.topic != topic) continue;
      try {
        method.invoke(s.handler, args);
      }
      catch (InvocationTargetException e) {
        throw e.getCause();
      }
    }
    // This stub always passes every message on to all child buses. The platform's bus follows the
    // topic's broadcast direction instead, which by default also reaches the children.
    for (MessageBus child : myChildren) child.deliver(topic, method, args);
  }

  private static class Subscription {
    final Topic<?> topic;
    final Object handler;
    final Connection connection;

    Subscription(Topic<?> topic, Object handler, Connection connection) {
      this.topic = topic;
      this.handler = handler;
      this.connection = connection;
    }
  }

  private class Connection implements MessageBusConnection {
    @Override
    public <L> void subscribe(Topic<L> topic, L handler) {
      mySubscriptions.add(new Subscription(topic, handler, this));
    }

    @Override
    public void disconnect() {
      mySubscriptions.removeIf(s -> s.connection == this);
    }

    @Override
    public void dispose() {
      disconnect();
    }
  }

  public MessageBusConnection connect() {
    return new Connection();
  }

  public MessageBusConnection connect(Disposable parent) {
    Connection connection = new Connection();
    Disposer.register(parent, connection);
    return connection;
  }

  @SuppressWarnings("unchecked")
  public synchronized <L> L syncPublisher(Topic<L> topic) {
    return (L)myPublishers.computeIfAbsent(topic, t -> Proxy.newProxyInstance(
      topic.getListenerClass().getClassLoader(), new Class<?>[]{topic.getListenerClass()}, (proxy, method, args) -> {
        if (method.getDeclaringClass() == Object.class) return method.invoke(this, args);
        deliver(topic, method, args);
        return null;
      }));
  }
}
