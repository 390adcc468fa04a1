/*
 * Writes the seven bytes of a GIF logical screen descriptor: width and height as little-endian
 * 16-bit words through Streams.writeShort, then one packed flag byte, the background color index
 * and the pixel aspect ratio.
 */
package com.squareup.gifencoder;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Logical Screen Descriptor Block.
 */
final class LogicalScreenDescriptorBlock {
  private static final int GLOBAL_COLOR_TABLE_FLAG = 1 << 7;
  private static final int SORT_FLAG = 1 << 3;

  private LogicalScreenDescriptorBlock() {
  }

  static void write(OutputStream stream, int width, int height, boolean globalColorTableFlag,
      int colorResolution, boolean sort, int globalColorTableSize, int backgroundColorIndex,
      int pixelAspectRatio) throws IOException {
    Streams.writeShort(stream, width);
    Streams.writeShort(stream, height);
    int packed = 0;
    packed |= globalColorTableFlag ? GLOBAL_COLOR_TABLE_FLAG : 0;
    // Values are OR-ed in unmasked, so colorResolution and globalColorTableSize must stay within
    // 0–7; with the flag set, resolution 7 and size 7 give 0x80|0x70|0x07 = 0xF7.
    packed |= colorResolution << 4;
    packed |= sort ? SORT_FLAG : 0;
    packed |= globalColorTableSize;
    stream.write(packed);
    stream.write(backgroundColorIndex);
    stream.write(pixelAspectRatio);
  }
}
