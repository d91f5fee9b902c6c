// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.util.ui;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;

/** Clipboard contents offered both as HTML and as plain text. */
public class TextTransferable implements Transferable {
  private static final DataFlavor[] FLAVORS;
  static {
    try {
      FLAVORS = new DataFlavor[]{
        new DataFlavor("text/html;class=java.lang.String"),
        new DataFlavor("text/html;class=java.io.Reader"),
        new DataFlavor("text/html;charset=utf-8;class=java.io.InputStream"),
        DataFlavor.stringFlavor,
        new DataFlavor("text/plain;class=java.lang.String"),
        new DataFlavor("text/plain;class=java.io.Reader"),
        new DataFlavor("text/plain;charset=utf-8;class=java.io.InputStream"),
      };
    }
    catch (ClassNotFoundException e) {
      throw new ExceptionInInitializerError(e);
    }
  }

  private final String myHtmlContent;
  private final String myPlainContent;

  public TextTransferable(String data) {
    this(data, data);
  }

  public TextTransferable(String htmlContent, String plainContent) {
    myHtmlContent = htmlContent;
    myPlainContent = plainContent;
  }

  @Override
  public DataFlavor[] getTransferDataFlavors() {
    return FLAVORS.clone();
  }

  @Override
  public boolean isDataFlavorSupported(DataFlavor flavor) {
    for (DataFlavor f : FLAVORS) if (f.equals(flavor)) return true;
    return false;
  }

  @Override
  public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException {
    if (!isDataFlavorSupported(flavor)) throw new UnsupportedFlavorException(flavor);
    String text = "html".equals(flavor.getSubType()) ? myHtmlContent : myPlainContent;
    if (String.class == flavor.getRepresentationClass()) return text;
    if (java.io.Reader.class == flavor.getRepresentationClass()) return new StringReader(text);
    return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
  }
}
