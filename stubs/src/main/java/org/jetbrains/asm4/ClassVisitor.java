// Stands in for the host platform: written from the plug-in's callers, plain.
package org.jetbrains.asm4;

/** The host's repackaged ASM: the real ASM's ClassVisitor (visit methods may return the host's visitor types). */
public abstract class ClassVisitor extends org.objectweb.asm.ClassVisitor {
  public ClassVisitor(int api) {
    super(api);
  }

  public ClassVisitor(int api, org.objectweb.asm.ClassVisitor classVisitor) {
    super(api, classVisitor);
  }
}
