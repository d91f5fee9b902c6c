// Stands in for the host platform: written from the plug-in's callers, plain.
package org.jetbrains.asm4;

/** The host's repackaged ASM: the real ASM's AnnotationVisitor. */
public abstract class AnnotationVisitor extends org.objectweb.asm.AnnotationVisitor {
  public AnnotationVisitor(int api) {
    super(api);
  }

  public AnnotationVisitor(int api, org.objectweb.asm.AnnotationVisitor annotationVisitor) {
    super(api, annotationVisitor);
  }
}
