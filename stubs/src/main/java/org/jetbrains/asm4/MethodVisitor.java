// Stands in for the host platform: written from the plug-in's callers, plain.
package org.jetbrains.asm4;

/** The host's repackaged ASM: the real ASM's MethodVisitor. */
public abstract class MethodVisitor extends org.objectweb.asm.MethodVisitor {
  public MethodVisitor(int api) {
    super(api);
  }

  public MethodVisitor(int api, org.objectweb.asm.MethodVisitor methodVisitor) {
    super(api, methodVisitor);
  }
}
