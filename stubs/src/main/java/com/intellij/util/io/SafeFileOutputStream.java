// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.util.io;

import java.io.*;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Writes a file so that it is never left half written: the bytes go to a temporary file beside the
 * target, which replaces the target when the stream is closed.
 */
public class SafeFileOutputStream extends OutputStream {
  private final File myTarget;
  private final File myTemp;
  private final OutputStream myOut;
  private boolean myClosed;

  public SafeFileOutputStream(File target) throws FileNotFoundException {
    myTarget = target;
    myTemp = new File(target.getPath() + ".__tmp");
    myOut = new BufferedOutputStream(new FileOutputStream(myTemp));
  }

  @Override
  public void write(int b) throws IOException {
    myOut.write(b);
  }

  @Override
  public void write(byte[] b) throws IOException {
    myOut.write(b, 0, b.length);
  }

  @Override
  public void write(byte[] b, int off, int len) throws IOException {
    myOut.write(b, off, len);
  }

  @Override
  public void flush() throws IOException {
    myOut.flush();
  }

  @Override
  public void close() throws IOException {
    if (myClosed) return;
    myClosed = true;
    myOut.close();
    try {
      Files.move(myTemp.toPath(), myTarget.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }
    catch (IOException e) {
      Files.move(myTemp.toPath(), myTarget.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }
  }
}
