// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.openapi.util;

import java.nio.charset.StandardCharsets;

/**
 * The stored password encoding: the UTF-8 bytes of the password, each mixed with a running mask and
 * written as two hex digits. Not a secret, only keeps passwords out of plain sight in the settings.
 */
public class PasswordUtil {
  private static final int SEED = 0x5A;

  public static String encodePassword(String password) {
    if (password == null) return null;
    byte[] bytes = password.getBytes(StandardCharsets.UTF_8);
    StringBuilder sb = new StringBuilder(bytes.length * 2);
    int mask = SEED;
    for (byte b : bytes) {
      int v = (b & 0xFF) ^ mask;
      sb.append(Character.forDigit(v >> 4, 16)).append(Character.forDigit(v & 0xF, 16));
      mask = (mask * 31 + 7) & 0xFF;
    }
    return sb.toString();
  }

  public static String decodePassword(String encoded) {
    if (encoded == null) return null;
    if (encoded.length() % 2 != 0) throw new NumberFormatException("not an encoded password");
    byte[] bytes = new byte[encoded.length() / 2];
    int mask = SEED;
    for (int i = 0; i < bytes.length; i++) {
      int hi = Character.digit(encoded.charAt(2 * i), 16);
      int lo = Character.digit(encoded.charAt(2 * i + 1), 16);
      if (hi < 0 || lo < 0) throw new NumberFormatException("not an encoded password");
      bytes[i] = (byte)(((hi << 4) | lo) ^ mask);
      mask = (mask * 31 + 7) & 0xFF;
    }
    return new String(bytes, StandardCharsets.UTF_8);
  }
}
