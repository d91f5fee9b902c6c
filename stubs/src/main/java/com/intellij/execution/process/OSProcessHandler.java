// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.execution.process;

import com.intellij.openapi.util.Key;
import org.jetbrains.annotations.NotNull;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.nio.charset.Charset;

/**
 * Watches an operating system process: a thread per output stream hands the text on (a line at a
 * time, or what is there), another waits for the end. Destroying it closes its input and kills it.
 */
public class OSProcessHandler extends ProcessHandler {
  private final Process myProcess;
  private final String myCommandLine;
  private final Charset myCharset;

  public OSProcessHandler(@NotNull Process process, String commandLine) {
    this(process, commandLine, Charset.defaultCharset());
  }

  public OSProcessHandler(@NotNull Process process, String commandLine, Charset charset) {
    myProcess = process;
    myCommandLine = commandLine;
    myCharset = charset != null ? charset : Charset.defaultCharset();
  }

  @NotNull
  public Process getProcess() {
    return myProcess;
  }

  public String getCommandLine() {
    return myCommandLine;
  }

  public Charset getCharset() {
    return myCharset;
  }

  @Override
  protected void doStartNotify() {
    Thread out = reader(myProcess.getInputStream(), ProcessOutputTypes.STDOUT, "stdout");
    Thread err = reader(myProcess.getErrorStream(), ProcessOutputTypes.STDERR, "stderr");
    Thread waiter = new Thread(() -> {
      int exitCode;
      try {
        exitCode = myProcess.waitFor();
        out.join();
        err.join();
      }
      catch (InterruptedException e) {
        exitCode = -1;
      }
      notifyProcessTerminated(exitCode);
    }, "process waiter: " + myCommandLine);
    waiter.setDaemon(true);
    waiter.start();
  }

  private Thread reader(InputStream stream, Key type, String name) {
    Thread thread = new Thread(() -> {
      try (Reader reader = new InputStreamReader(stream, myCharset)) {
        char[] buffer = new char[8192];
        StringBuilder line = new StringBuilder();
        int n;
        while ((n = reader.read(buffer)) >= 0) {
          for (int i = 0; i < n; i++) {
            line.append(buffer[i]);
            if (buffer[i] == '\n') {
              notifyTextAvailable(line.toString(), type);
              line.setLength(0);
            }
          }
          if (line.length() > 0 && !reader.ready()) {
            notifyTextAvailable(line.toString(), type);
            line.setLength(0);
          }
        }
        if (line.length() > 0) notifyTextAvailable(line.toString(), type);
      }
      catch (IOException ignored) {
        // the stream closes when the process ends
      }
    }, name + " reader: " + myCommandLine);
    thread.setDaemon(true);
    thread.start();
    return thread;
  }

  @Override
  protected void destroyProcessImpl() {
    try {
      myProcess.getOutputStream().close();
    }
    catch (IOException ignored) {
    }
    myProcess.destroy();
  }

  @Override
  protected void detachProcessImpl() {
    // In this stub detaching only reports exit code 0. The platform's handler also closes the
    // process streams and stops waiting for the process, but here the reader and waiter threads
    // keep running.
    notifyProcessTerminated(0);
  }

  @Override
  public boolean detachIsDefault() {
    return false;
  }

  @Override
  public OutputStream getProcessInput() {
    return myProcess.getOutputStream();
  }
}
