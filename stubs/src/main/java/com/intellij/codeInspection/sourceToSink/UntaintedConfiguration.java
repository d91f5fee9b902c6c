// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.codeInspection.sourceToSink;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * What the taint analysis takes as safe or unsafe: annotations marking unsafe and safe values, the
 * annotation a fix adds, methods (class names with method name patterns) and fields (class names
 * with field names) whose values are safe, whether calls of methods of the class path (outer) and of
 * the file (inner) are as safe as their qualifier and arguments, classes whose values are safe, and
 * whether private methods' parameters and private or final fields are safe.
 */
public final class UntaintedConfiguration {
  private final List<String> myTaintedAnnotations;
  private final List<String> myUntaintedAnnotations;
  private final String myFirstAnnotation;
  private final List<String> myMethodClass;
  private final List<String> myMethodNames;
  private final List<String> myFieldClass;
  private final List<String> myFieldNames;
  private final boolean myProcessOuterMethodAsQualifierAndArguments;
  private final boolean myProcessInnerMethodAsQualifierAndArguments;
  private final List<String> mySkipClasses;
  private final boolean myParameterOfPrivateMethodIsUntainted;
  private final boolean myPrivateOrFinalFieldSafe;

  public UntaintedConfiguration(@NotNull List<String> taintedAnnotations,
                                @NotNull List<String> untaintedAnnotations,
                                @Nullable String firstAnnotation,
                                @NotNull List<String> methodClass,
                                @NotNull List<String> methodNames,
                                @NotNull List<String> fieldClass,
                                @NotNull List<String> fieldNames,
                                boolean processOuterMethodAsQualifierAndArguments,
                                boolean processInnerMethodAsQualifierAndArguments,
                                @NotNull List<String> skipClasses,
                                boolean parameterOfPrivateMethodIsUntainted,
                                boolean privateOrFinalFieldSafe) {
    myTaintedAnnotations = taintedAnnotations;
    myUntaintedAnnotations = untaintedAnnotations;
    myFirstAnnotation = firstAnnotation;
    myMethodClass = methodClass;
    myMethodNames = methodNames;
    myFieldClass = fieldClass;
    myFieldNames = fieldNames;
    myProcessOuterMethodAsQualifierAndArguments = processOuterMethodAsQualifierAndArguments;
    myProcessInnerMethodAsQualifierAndArguments = processInnerMethodAsQualifierAndArguments;
    mySkipClasses = skipClasses;
    myParameterOfPrivateMethodIsUntainted = parameterOfPrivateMethodIsUntainted;
    myPrivateOrFinalFieldSafe = privateOrFinalFieldSafe;
  }

  /** A copy holding copies of the lists, so later changes of the settings' lists do not reach it. */
  @NotNull
  public UntaintedConfiguration copy() {
    return new UntaintedConfiguration(copy(myTaintedAnnotations), copy(myUntaintedAnnotations), myFirstAnnotation, copy(myMethodClass),
                                      copy(myMethodNames), copy(myFieldClass), copy(myFieldNames), myProcessOuterMethodAsQualifierAndArguments,
                                      myProcessInnerMethodAsQualifierAndArguments, copy(mySkipClasses), myParameterOfPrivateMethodIsUntainted,
                                      myPrivateOrFinalFieldSafe);
  }

  private static List<String> copy(List<String> list) {
    return Collections.unmodifiableList(new ArrayList<>(list));
  }

  @NotNull
  public List<String> getTaintedAnnotations() {
    return myTaintedAnnotations;
  }

  @NotNull
  public List<String> getUntaintedAnnotations() {
    return myUntaintedAnnotations;
  }

  /** The annotation a fix adds: the one given, else the first safe one. */
  @Nullable
  public String getFirstAnnotation() {
    return myFirstAnnotation != null ? myFirstAnnotation : myUntaintedAnnotations.isEmpty() ? null : myUntaintedAnnotations.get(0);
  }

  @NotNull
  public List<String> getMethodClass() {
    return myMethodClass;
  }

  @NotNull
  public List<String> getMethodNames() {
    return myMethodNames;
  }

  @NotNull
  public List<String> getFieldClass() {
    return myFieldClass;
  }

  @NotNull
  public List<String> getFieldNames() {
    return myFieldNames;
  }

  public boolean getProcessOuterMethodAsQualifierAndArguments() {
    return myProcessOuterMethodAsQualifierAndArguments;
  }

  public boolean getProcessInnerMethodAsQualifierAndArguments() {
    return myProcessInnerMethodAsQualifierAndArguments;
  }

  @NotNull
  public List<String> getSkipClasses() {
    return mySkipClasses;
  }

  public boolean getParameterOfPrivateMethodIsUntainted() {
    return myParameterOfPrivateMethodIsUntainted;
  }

  public boolean getPrivateOrFinalFieldSafe() {
    return myPrivateOrFinalFieldSafe;
  }
}
