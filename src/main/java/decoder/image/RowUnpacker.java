package decoder.image;

/** Static helpers for unpacking bitwise or nibblewise image rows */
public class RowUnpacker {

  /** [256][8] byte lookup table for bit unpacking */
  public static byte[][] bitLookup = new byte[256][8];

  /**
   * Convert 3-byte compacted RGB data in row into
   * one integer per pixel for Image Producers.
   * @param bytes - source array of bytes
   * @param bufstart - index in bytes of the first channel byte
   * @param dstbuf - destination array of integers
   * @param dstpos - index in dstbuf to first pixel integer
   * @param num - amount of pixels in row being converted
   */

  public static void packRgbToInts(byte[] bytes, int bufstart,
                                   int[] dstbuf, int dstpos, int num) {
    int srcpos = bufstart;
    int end = bufstart + 3 * num;
    while (srcpos < end) {
      // Java evaluates the reads left to right, so the first byte of each triple fills bits 0-7
      // and the third fills bits 16-23. For example, 10 20 30 hex gives 0x302010 with the top byte
      // zero.
      dstbuf[dstpos++] = (bytes[srcpos++] & 0xff)
          + ( (bytes[srcpos++] << 8) & 0xff00)
          + ( (bytes[srcpos++] << 16) & 0xff0000);
    }
  }

  /** Unpacks 1-bit data into one byte per pixel, highest bit first. */
  public static void unpackBitRow(byte[] bytes, int bytestart, int bitoffset,
                                  byte[] dstbuf, int dstpos, int pixels) {
    // buildBitLookup must have run first; until then every table row is zero.
    int srcpos = bytestart + bitoffset / 8;
    int sbytes = (bitoffset % 8 + pixels + 7) / 8;
    int bytesend = srcpos + sbytes - 1;
    int dstend = dstpos + pixels;
    byte[] byteArr;

    if (bitoffset % 8 > 0) { //work part byte at start of row
      byteArr = bitLookup[bytes[srcpos++] & 0xff];
      for (int i = (bitoffset % 8); i < 8; i++) {
        if (dstpos < dstend) {
          dstbuf[dstpos++] = byteArr[i];
        }
      }
    }

    while (srcpos < bytesend) {
      byteArr = bitLookup[bytes[srcpos++] & 0xff];
      for (int i = 0; i < 8; i++) {
        dstbuf[dstpos++] = byteArr[i];
      }
    }//for all full bytes in packed row

    // The last byte is always read but written only up to dstend, e.g. 10 pixels use one full byte
    // and 2 bits of the next.
    for (int i = 0; i < 8; i++) {
      if (dstpos < dstend) {
        dstbuf[dstpos++] = bitLookup[bytes[srcpos] & 0xff][i];
      }
    }

  }


  /** Unpacks 4-bit data into one byte per pixel, high nibble first */
  public static void unpackNibbleRow(byte[] bytes, int bytestart,
                                     int nibbleoffset,
                                     byte[] dstbuf, int dstpos, int pixels) {
    int srcpos = bytestart + nibbleoffset / 2, bytes2 = (nibbleoffset % 2 + pixels + 1) / 2,
        bytesend = srcpos + bytes2 - 1,
        dstend = dstpos + pixels, b;
    if (nibbleoffset % 2 > 0) { //work part byte at start of row
      dstbuf[dstpos++] = (byte) (bytes[srcpos++] & 0xf);
    }
    while (srcpos < bytesend) {
      b = bytes[srcpos] & 0xff;
      dstbuf[dstpos++] = (byte) (b >> 4);
      dstbuf[dstpos++] = (byte) (b & 0xf);
      srcpos++;
    } //for all full bytes in packed row
    // The last byte gives the pixels that are left. For example, 5 pixels take two full bytes,
    // then one high nibble; 1 pixel at an odd offset is done with the part byte.
    if (dstpos < dstend) {
      b = bytes[srcpos] & 0xff;
      dstbuf[dstpos++] = (byte) (b >> 4);
      if (dstpos < dstend) { //no access beyond end of row buffer!
        dstbuf[dstpos++] = (byte) (b & 0xf);
      }
    }
  }

  /** Fills the lookup table for bit unpacking.
   * Each row of the [256][8]-byte array holds the 8 bits
   * of its index byte, highest bit first. */
  public static void buildBitLookup() {
    int i = 0, b;
    do {
      byte[] bl8 = bitLookup[i];
      b = 0;
      do {
        // For example, index 0xA0 gives 1,0,1,0,0,0,0,0.
        bl8[b] = (byte) ( (i >> (7 - b)) & 1);
      }
      while (++b < 8);
    }
    while (++i < 256);
  }
}
