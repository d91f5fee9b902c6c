// Stands in for the host platform: written from the plug-in's callers, plain.
package org.jetbrains.asm4;

import java.io.IOException;
import java.io.InputStream;

/** The host's repackaged ASM: the real ASM's ClassReader. */
public class ClassReader extends org.objectweb.asm.ClassReader {
  public ClassReader(byte[] classFile) {
    super(classFile);
  }

  public ClassReader(InputStream inputStream) throws IOException {
    super(inputStream);
  }

  public ClassReader(String className) throws IOException {
    super(className);
  }
}
