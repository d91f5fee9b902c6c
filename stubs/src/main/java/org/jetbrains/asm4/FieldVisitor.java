// Stands in for the host platform: written from the plug-in's callers, plain.
package org.jetbrains.asm4;

/** The host's repackaged ASM: the real ASM's FieldVisitor. */
public abstract class FieldVisitor extends org.objectweb.asm.FieldVisitor {
  public FieldVisitor(int api) {
    super(api);
  }

  public FieldVisitor(int api, org.objectweb.asm.FieldVisitor fieldVisitor) {
    super(api, fieldVisitor);
  }
}
