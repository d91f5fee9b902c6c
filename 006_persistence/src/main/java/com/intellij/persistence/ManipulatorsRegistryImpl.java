/*
 * Keeps a table from element classes to factories that build manipulators for them, and merges
 * every matching manipulator into one object with a DOM model merger. The constructor first lets
 * each extension under EP_NAME call back into registerManipulator to fill the table. It then
 * teaches the merger how calls on a merged PersistenceAction run. getManipulator splits an element
 * into its filtered implementations, runs every factory whose key class fits each implementation,
 * keeps results of the requested type and merges them.
 */
package com.intellij.persistence;

import com.intellij.openapi.extensions.Extensions;
import com.intellij.openapi.util.MultiValuesMap;
import com.intellij.persistence.model.manipulators.ManipulatorsRegistry;
import com.intellij.persistence.model.manipulators.PersistenceAction;
import com.intellij.persistence.model.manipulators.PersistenceManipulator;
import com.intellij.util.Consumer;
import com.intellij.util.Function;
import com.intellij.util.ReflectionUtil;
import com.intellij.util.xml.DomService;
import com.intellij.util.xml.JavaMethod;
import com.intellij.util.xml.ModelMerger;
import com.intellij.util.xml.ModelMergerUtil;

import gnu.trove.THashSet;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public class ManipulatorsRegistryImpl implements ManipulatorsRegistry {

  /**
   * Key is the class of element a manipulator serves; values are factories that build a
   * manipulator from such an element.
   */
  private final MultiValuesMap<Class, Function> myManipulatorsMap = new MultiValuesMap<Class, Function>();
  private final ModelMerger myModelMerger = DomService.getInstance().createModelMerger();

  public ManipulatorsRegistryImpl() {
    // Each extension registers its manipulators by calling back into registerManipulator on this
    // registry.
    final Consumer<ManipulatorsRegistry>[] extensions = Extensions.getExtensions(EP_NAME);
    for (Consumer<ManipulatorsRegistry> extension : extensions) {
      extension.consume(this);
    }

    // register PersistenceAction combined
    myModelMerger.addInvocationStrategy(PersistenceAction.class, new ModelMerger.InvocationStrategy<PersistenceAction>() {
      public boolean accepts(final Method method) {
        // Matches void methods declared on PersistenceAction itself; the boolean strategy below
        // covers methods returning boolean.
        return PersistenceAction.class.equals(method.getDeclaringClass()) && void.class.equals(method.getReturnType());
      }

      public Object invokeMethod(final JavaMethod method, final PersistenceAction proxy, final Object[] args,
                                 final List<PersistenceAction> implementations)
        throws IllegalAccessException, InvocationTargetException {
        // Only parts whose presentation is enabled are called; disabled ones are skipped, and the
        // merged void call returns null.
        for (Object implementation : implementations) {
          if (((PersistenceAction)implementation).getPresentation().isEnabled()) {
            method.invoke(implementation, args);
          }
        }
        return null;
      }
    });

    myModelMerger.addInvocationStrategy(PersistenceAction.class, new ModelMerger.InvocationStrategy<PersistenceAction>() {
      public boolean accepts(final Method method) {
        return PersistenceAction.class.equals(method.getDeclaringClass()) && boolean.class.equals(method.getReturnType());
      }

      public Object invokeMethod(final JavaMethod method, final PersistenceAction proxy, final Object[] args,
                                 final List<PersistenceAction> implementations)
        throws IllegalAccessException, InvocationTargetException {
        // Starts true and ANDs in each enabled part's result: parts returning true and false give
        // false, and no enabled part gives true. A null or non-Boolean value counts as false.
        boolean result = true;
        for (Object implementation : implementations) {
          if (((PersistenceAction)implementation).getPresentation().isEnabled()) {
            // The call happens before the AND, so every enabled part is still invoked after one
            // has returned false.
            final Object value = method.invoke(implementation, args);
            result = result && Boolean.TRUE.equals(value);
          }
        }
        return result;
      }
    });

    myModelMerger.addMergingStrategy(PersistenceAction.class, new ModelMerger.MergingStrategy<PersistenceAction>() {
      public PersistenceAction mergeChildren(Class<PersistenceAction> type, List<PersistenceAction> implementations) {
        // Nested PersistenceAction children are merged by the same merger, so they get the same
        // invocation strategies.
        return myModelMerger.mergeModels(type, implementations);
      }
    });
  }

  @Override
  public <N extends PersistenceManipulator> N getManipulator(final Object element, Class<N> manipulatorClass) {
    // A hash set, so manipulators that are equal by their own equals are kept once.
    final THashSet<N> manipulators = new THashSet<N>();
    final List<Object> implementations = ModelMergerUtil.getFilteredImplementations(element);
    for (Object implementation : implementations) {
      getManipulatorsInternal(implementation, manipulatorClass, manipulators);
    }

    // Returns null when no factory produced a manipulator of the requested type.
    return manipulators.isEmpty() ? null : myModelMerger.mergeModels(manipulatorClass, manipulators);
  }

  @Override
  public <T> void registerManipulator(final Class<? extends T> targetClass, final Class<? extends PersistenceManipulator<T>> manipulatorClass) {

    // Factory that builds a manipulator by passing the element to the manipulator class's
    // constructor.
    class MyFactory<T> implements Function<T, PersistenceManipulator<T>> {

      private final Constructor<? extends PersistenceManipulator<T>> myConstructor;

      MyFactory(Class<? extends PersistenceManipulator<T>> clazz) {
        // Takes the first public constructor, which must accept the element as its only argument
        // because fun passes exactly one.
        myConstructor = (Constructor<? extends PersistenceManipulator<T>>)clazz.getConstructors()[0];
      }

      public PersistenceManipulator<T> fun(final T t) {
        try {
          return myConstructor.newInstance(t);
        }
        catch (final InvocationTargetException e) {
          // Unwraps the constructor's own exception so a RuntimeException it threw reaches the
          // caller unchanged; a checked one trips the assertion, or yields null when assertions
          // are off.
          final Throwable cause = e.getTargetException();
          if (cause instanceof RuntimeException) {
            throw (RuntimeException)cause;
          }
          assert false : cause;
          return null;
        }
        catch (final RuntimeException e) {
          // Rethrown here so the general catch below does not treat it as a reflection failure.
          throw e;
        }
        catch (final Exception e) {
          assert false : e;
          return null;
        }
      }

      @Override
      public boolean equals(final Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        final MyFactory myFactory = (MyFactory)o;

        // Equality rests only on the constructor, so registering the same manipulator class twice
        // gives equal factories.
        if (!myConstructor.equals(myFactory.myConstructor)) return false;

        return true;
      }

      @Override
      public int hashCode() {
        return myConstructor.hashCode();
      }
    }

    myManipulatorsMap.put(targetClass, new MyFactory<T>(manipulatorClass));
  }

  @Override
  public PersistenceAction getMergedPersistenceAction(final Collection<PersistenceAction> actions) {
    return myModelMerger.mergeModels(PersistenceAction.class, actions);
  }

  private <T, V extends T> void getManipulatorsInternal(final Object element, final Class<V> manipulatorClass, final Collection<T> manipulators) {
    // Matching uses the runtime class of the implementation, not the declared type.
    final Class thisClass = element.getClass();
    for (Map.Entry<Class, Collection<Function>> entry : myManipulatorsMap.entrySet()) {
      // True when the key is the element's class or a supertype of it, so a manipulator registered
      // for a base type also serves its subtypes.
      if (ReflectionUtil.isAssignable(entry.getKey(), thisClass)) {
        for (Function function : entry.getValue()) {
          // Every matching factory builds a new manipulator; ones not of the requested type are
          // built and then dropped.
          final Object manipulator = function.fun(element);
          if (ReflectionUtil.isAssignable(manipulatorClass, manipulator.getClass())) {
            manipulators.add((T)manipulator);
          }
        }
      }
    }
  }
}
