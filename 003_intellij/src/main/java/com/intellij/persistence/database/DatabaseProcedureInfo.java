package com.intellij.persistence.database;

import com.intellij.util.containers.ContainerUtil;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * A stored procedure or function. Overloaded routines have one prototype per signature.
 */
public interface DatabaseProcedureInfo extends DatabaseElementInfo {
  /** @return the package (module) holding the routine, or null */
  String getPackage();

  @NotNull
  ProcedureType getProcedureType();

  @NotNull
  List<? extends Prototype> getPrototypes();

  String getRemarks();

  interface Prototype {
    /** @return the parameters in order, without the returned values */
    @NotNull
    List<? extends DatabaseParameterInfo> getParameters();

    /** @return the returned values and result columns */
    @NotNull
    List<? extends DatabaseParameterInfo> getReturnParameters();
  }

  class SimplePrototype<T extends DatabaseParameterInfo> implements Prototype {
    private final List<T> myParameters;
    private final List<T> myReturnParameters;

    public SimplePrototype(@NotNull List<T> parameters, @NotNull List<T> returnParameters) {
      myParameters = parameters;
      myReturnParameters = returnParameters;
    }

    /**
     * Splits the list by parameter type: returned values and results go to the return parameters,
     * everything else keeps its order among the parameters.
     */
    public static <T extends DatabaseParameterInfo> SimplePrototype<T> create(@NotNull List<T> all) {
      List<T> parameters = new ArrayList<T>(all.size());
      List<T> returnParameters = ContainerUtil.newArrayList();
      for (T t : all) {
        if (t.getParameterType().isReturnOrResult()) {
          returnParameters.add(t);
        }
        else {
          parameters.add(t);
        }
      }
      return new SimplePrototype<T>(parameters, returnParameters);
    }

    @NotNull
    public List<T> getParameters() {
      return myParameters;
    }

    @NotNull
    public List<T> getReturnParameters() {
      return myReturnParameters;
    }
  }
}
