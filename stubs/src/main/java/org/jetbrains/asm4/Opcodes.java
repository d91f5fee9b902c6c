// Stands in for the host platform: written from the plug-in's callers, plain.
package org.jetbrains.asm4;

/** The host's repackaged ASM: the constants of the real ASM. */
public interface Opcodes extends org.objectweb.asm.Opcodes {
}
