/*
 * Byte-level helpers that write integers and text to an OutputStream, one write call per byte.
 */
package com.squareup.gifencoder;

import java.io.IOException;
import java.io.OutputStream;

final class Streams {
  private Streams() {
  }

  /** Writes a short as a little-endian word. */
  static void writeShort(OutputStream stream, int value) throws IOException {
    // Low byte first: 0x1234 is written as 0x34, then 0x12.
    stream.write(value >> 0 & 0xFF);
    stream.write(value >> 8 & 0xFF);
  }

  static void writeRgb(OutputStream stream, int value) throws IOException {
    // Writes bits 23–16, 15–8 and 7–0, so 0xFF8000 becomes FF, 80, 00, and any alpha byte is
    // dropped.
    stream.write(value >> 16 & 0xFF);
    stream.write(value >> 8 & 0xFF);
    stream.write(value >> 0 & 0xFF);
  }

  static void writeAsciiString(OutputStream stream, String value) throws IOException {
    for (char c : value.toCharArray()) {
      // OutputStream.write keeps only the low 8 bits of each char.
      stream.write(c);
    }
  }
}
