// Stands in for the host platform: written from the plug-in's callers, plain.
package org.jetbrains.uast;

/** The kinds of calls. */
public enum UastCallKind {
  METHOD_CALL,
  CONSTRUCTOR_CALL
}
