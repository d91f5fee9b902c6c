// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.execution.rmi;

import org.jetbrains.annotations.Nullable;

import java.lang.reflect.*;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Shows an object served over RMI (a remote interface such as RemoteConnection) as a local interface
 * of the same shape (such as java.sql.Connection): each call goes to the remote method of the same
 * name and parameters; remote objects it returns are shown as the local return type in turn. A call
 * the remote side lacks is unsupported; RMI failures come out as the local method's exceptions.
 */
public class RemoteUtil {
  private static final Map<Method, Method> ourRemoteMethods = new ConcurrentHashMap<>();

  /** The remote object as the local interface (the object itself when it already is one). */
  @SuppressWarnings("unchecked")
  @Nullable
  public static <T> T castToLocal(@Nullable Object remote, Class<? extends T> localClass) {
    if (remote == null) return null;
    if (localClass.isInstance(remote)) return (T)remote;
    return (T)Proxy.newProxyInstance(localClass.getClassLoader(), new Class<?>[]{localClass}, new Handler(remote, localClass));
  }

  /** The remote object behind a local view, when it is of the remote class (else null). */
  @Nullable
  public static <T> T castToRemote(@Nullable Object local, Class<T> remoteClass) {
    if (local == null) return null;
    if (Proxy.isProxyClass(local.getClass()) && Proxy.getInvocationHandler(local) instanceof Handler) {
      Object remote = ((Handler)Proxy.getInvocationHandler(local)).myRemote;
      return remoteClass.isInstance(remote) ? remoteClass.cast(remote) : null;
    }
    return remoteClass.isInstance(local) ? remoteClass.cast(local) : null;
  }

  /** A value a remote call returned, as the class the caller expects: a remote object is shown as it. */
  @SuppressWarnings("unchecked")
  public static <T> T handleRemoteResult(Object value, Class<? super T> clazz, Object requestor) {
    if (value instanceof Remote && clazz.isInterface() && !clazz.isInstance(value)) return (T)castToLocal(value, clazz);
    return (T)value;
  }

  private static class Handler implements InvocationHandler {
    private final Object myRemote;
    private final Class<?> myLocalClass;

    Handler(Object remote, Class<?> localClass) {
      myRemote = remote;
      myLocalClass = localClass;
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
      if (method.getDeclaringClass() == Object.class) {
        switch (method.getName()) {
          case "equals":
            Object other = args[0];
            return proxy == other || other != null && Proxy.isProxyClass(other.getClass())
                                     && Proxy.getInvocationHandler(other) instanceof Handler
                                     && ((Handler)Proxy.getInvocationHandler(other)).myRemote.equals(myRemote);
          case "hashCode":
            return myRemote.hashCode();
          case "toString":
            return myLocalClass.getSimpleName() + "(" + myRemote + ")";
          default:
            return method.invoke(myRemote, args);
        }
      }
      Method remoteMethod = findRemoteMethod(method);
      if (remoteMethod == null) return unsupported(proxy, method, args);
      Object[] remoteArgs = args == null ? null : new Object[args.length];
      if (args != null) {
        Class<?>[] types = remoteMethod.getParameterTypes();
        for (int i = 0; i < args.length; i++) {
          Object remoteArg = types[i].isInstance(args[i]) ? args[i] : castToRemote(args[i], types[i]);
          remoteArgs[i] = remoteArg != null ? remoteArg : args[i];
        }
      }
      Object result;
      try {
        result = remoteMethod.invoke(myRemote, remoteArgs);
      }
      catch (InvocationTargetException e) {
        throw translate(method, e.getCause());
      }
      Class<?> returnType = method.getReturnType();
      if (result instanceof Remote && returnType.isInterface() && !returnType.isInstance(result)) return castToLocal(result, returnType);
      return result;
    }

    /** The remote method of the same name whose parameters take the local method's arguments. */
    private Method findRemoteMethod(Method method) {
      Method cached = ourRemoteMethods.get(method);
      if (cached != null && cached.getDeclaringClass().isInstance(myRemote)) return cached;
      Class<?>[] localTypes = method.getParameterTypes();
      for (Method candidate : remoteInterfaceMethods()) {
        if (!candidate.getName().equals(method.getName()) || candidate.getParameterCount() != localTypes.length) continue;
        Class<?>[] remoteTypes = candidate.getParameterTypes();
        boolean matches = true;
        for (int i = 0; i < localTypes.length && matches; i++) {
          matches = remoteTypes[i] == localTypes[i] || remoteTypes[i].isAssignableFrom(localTypes[i])
                    || Remote.class.isAssignableFrom(remoteTypes[i]) && localTypes[i].isInterface();
        }
        if (matches) {
          ourRemoteMethods.put(method, candidate);
          return candidate;
        }
      }
      return null;
    }

    /** The methods of the remote interfaces the object implements. */
    private java.util.List<Method> remoteInterfaceMethods() {
      java.util.List<Method> result = new java.util.ArrayList<>();
      for (Class<?> c = myRemote.getClass(); c != null; c = c.getSuperclass()) {
        for (Class<?> type : c.getInterfaces()) {
          if (Remote.class.isAssignableFrom(type)) result.addAll(java.util.Arrays.asList(type.getMethods()));
        }
      }
      return result;
    }

    private static Object unsupported(Object proxy, Method method, Object[] args) throws Throwable {
      if (method.getName().equals("isWrapperFor") && args != null && args.length == 1) return ((Class<?>)args[0]).isInstance(proxy);
      if (method.getName().equals("unwrap") && args != null && args.length == 1 && ((Class<?>)args[0]).isInstance(proxy)) return proxy;
      String message = method.getDeclaringClass().getSimpleName() + "." + method.getName() + " is not supported by the driver process";
      if (declares(method, SQLException.class)) throw new SQLFeatureNotSupportedException(message);
      throw new UnsupportedOperationException(message);
    }

    /** What the remote call threw, as an exception the local method may throw. */
    private static Throwable translate(Method method, Throwable t) {
      if (t instanceof RuntimeException || t instanceof Error) return t;
      for (Class<?> type : method.getExceptionTypes()) {
        if (type.isInstance(t)) return t;
      }
      String message = t instanceof RemoteException && t.getCause() != null ? t.getCause().toString() : t.toString();
      if (declares(method, SQLException.class)) return new SQLException("Driver process: " + message, "08006", t);
      return new IllegalStateException("Driver process: " + message, t);
    }

    private static boolean declares(Method method, Class<? extends Throwable> exception) {
      for (Class<?> type : method.getExceptionTypes()) {
        if (type.isAssignableFrom(exception)) return true;
      }
      return false;
    }
  }
}
