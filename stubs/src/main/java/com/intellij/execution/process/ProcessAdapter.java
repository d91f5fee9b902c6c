// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.execution.process;

public abstract class ProcessAdapter implements ProcessListener {
}
