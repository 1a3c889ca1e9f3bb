package decoder.image;

import decoder.core.ErrorMessages;
import decoder.core.ImgComponentIntf;
import decoder.image.bmp.BmpImageProducer;
import decoder.image.tiff.TiffImageProducer;

import java.awt.Dimension;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.image.ColorModel;
import java.awt.image.DirectColorModel;
import java.awt.image.ImageConsumer;
import java.awt.image.ImageProducer;
import java.awt.image.IndexColorModel;
import java.awt.image.MemoryImageSource;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Image producer and consumer keeping the image pixels in memory.
 * Transformation functions operate directly on the pixels.
 */

public class EMemImageSource implements ImageProducer
                                       , ImageConsumer
                                       , Runnable {
  private   Vector theConsumers = new Vector();
  private   int hints;
  private   boolean animating;
  private   boolean fullbuffers;

  /**
   * Non-null while production runs. Cleared by imageComplete or an abort, which ends the waits in
   * the extract methods.
   */
  private   ImageProducer producer = null;
  /**
   * One past the lowest row stored so far.
   */
  private   int maxHeight = 0;
  private   int gaugeVal = 0;
  private   boolean useGauge = false;
  public    boolean useProdGauge = false;
  private   boolean aborted = false;
  private   ImgComponentIntf imgComponent = null;
  private   int scaleHint = Image.SCALE_FAST;
  private   Toolkit toolkit = null;
  /**
   * Set once the component's consumers are registered; until then a delivery calls
   * initConsumption.
   */
  private   boolean imgComponentIsConsumer = false;
  private   Hashtable properties;

  public    int width, height;

  /**
   The color model needed to represent the pixels in this image source.
  */
  public    ColorModel colorModel = null;

  /**
   The color model as delivered by the producer.
  */
  public    ColorModel origColorModel = null;

  /**
   The pixels of the image. Each int in the array represents
   a single pixel value.
  */
  public    int []intPixels = null;

  /**
   The pixels of the image expressed in bytes instead of integer.
  */
  public    byte []bytePixels = null;

  /**
   The pixels of the image in packed form.
   Depending on the color model the pixels
   are packed into bytes with 1 or 4 bits per pixel.
  */
  public    byte []packedPixels = null;

  /**
   The starting offset of the image data in the pixels array.
  */
  public    int pixeloffset;

  /**
   The total number of pixels from one row of the image
   to the next (scanning down the image) in the pixels array.
  */
  public    int pixelscan;

  /**
   Resolution of the image.
  */
  public    int horizDpi, vertDpi;

  /**
   For multipage images the number of pages contained.
   */
  public    int numPages = 1;

  /**
   For multipage images the page number of the image in context.
  */
  public    int page = 1;

  public    Rectangle printArea = null;

  /**
   For images read from external sources error messages can be
   reported here.
  */
  public    String errorMsg = null;

  private   static final String msgUnsupPixSize = "Unsupported pixel size";

  /**
   Construct an image from an image producer.
  */
  public    EMemImageSource(ImageProducer ip, boolean useGauge_) {
    producer = ip;
    useGauge = useGauge_;
    // Production starts in the constructor; color model, size and pixels arrive through the
    // ImageConsumer methods.
    ip.startProduction(this);
  }

  /**
   Construct an image from an image producer displayed by an image component.
  */
  public    EMemImageSource(ImageProducer ip, ImgComponentIntf imgComponent_, Toolkit toolkit_, int scaleHint_) {
    producer = ip;
    imgComponent = imgComponent_;
    toolkit = toolkit_;
    scaleHint = scaleHint_;
    ip.startProduction(this);
  }

  void initConsumer(ImageConsumer ic) {
    if (isConsumer(ic)) {
      // While production runs, consumers receive the producer's pixels forwarded from setPixels,
      // so they need origColorModel. Afterwards they get the stored pixels in colorModel.
      if (producer == null) ic.setColorModel(colorModel);
      else ic.setColorModel(origColorModel);

      // isConsumer is rechecked because a consumer may remove itself in any callback.
      if (isConsumer(ic)) ic.setDimensions(width, height);
      if (isConsumer(ic) && properties != null) ic.setProperties(properties);
    }

    if (isConsumer(ic)) {
      ic.setHints(animating ? (fullbuffers ? TOPDOWNLEFTRIGHT | COMPLETESCANLINES : RANDOMPIXELORDER)
        : TOPDOWNLEFTRIGHT | COMPLETESCANLINES | SINGLEPASS | SINGLEFRAME);
    }
  }

  public    void setHints(int hintflags) {
    hints = hintflags;
  }

  private   void initialize(int w, int h, ColorModel cm, int off, int scan, int horizDpi_, int vertDpi_) {
    width = w;
    height = h;
    colorModel = cm;
    pixeloffset = off;
    pixelscan = scan;
    horizDpi = horizDpi_;
    vertDpi = vertDpi_;
  }

  /**
   Construct an image from an array of bytes using
   the specified color model.
  */
  public EMemImageSource(int w, int h, ColorModel cm, byte pix[], int off, int scan, int horizDpi_, int vertDpi_) {
    initialize(w, h, cm, off, scan, horizDpi_, vertDpi_);
    bytePixels = pix;
    intPixels = null;
    packedPixels = null;
  }

  /**
   Construct an image from an array of integers using
   the specified color model.
  */
  public EMemImageSource(int w, int h, ColorModel cm, int pix[], int off, int scan, int horizDpi_, int vertDpi_) {
    initialize(w, h, cm, off, scan, horizDpi_, vertDpi_);
    intPixels = pix;
    bytePixels = null;
    packedPixels = null;
  }

  /**
   Construct an image from an array packed bytes using
   the specified color model.
   A pixel size must be specified in bits that match
   the number of color values required by the given
   color model. For the default bilevel image with
   2 colors the pixel size therefore would be 1.
  */
  public EMemImageSource(int w, int h, ColorModel cm, byte pix[], int pixelSize, int off, int scan, int horizDpi_, int vertDpi_) {
    initialize(w, h, cm, off, scan, horizDpi_, vertDpi_);
    bytePixels = null;
    intPixels = null;
    packedPixels = pix;
  }

  /**
   * Palette models report floor(log2(mapSize)) bits, not their own pixel size: 2 gives 1, 16 gives
   * 4, 17 gives 4, 256 gives 8. setColorModel wraps small palettes in 8-bit models, so this is
   * what tells 1-bit packing from 4-bit packing.
   */
  public    int calcPixelSize() {
    if (colorModel instanceof IndexColorModel) {
      int pixelSize;
      int mapSize = ((IndexColorModel)colorModel).getMapSize();
      for (pixelSize = 0; mapSize > 1; pixelSize++) mapSize /= 2;
      return pixelSize;
    }
    return colorModel.getPixelSize();
  }

  /**
   * False only while a producer is attached and no storage exists yet.
   */
  public    boolean isInitialized() {
    if (producer != null && bytePixels == null && intPixels == null && packedPixels == null) return false;
    return true;
  }

  /**
   * Images built from arrays are complete at once; produced images become complete once
   * imageComplete or an abort clears producer.
   */
  public    boolean isComplete() {
    if (producer != null) return false;
    return true;
  }

  /**
   Reduce the size of a row of byte pixels.
  */
  static void shrinkBytePixels(byte []src, byte []dst, int srcoff, int dstoff, int srcSize, int dstSize) {
    int num = 0;
    int den = 0;
    if (srcSize % dstSize == 0) {
      int step = srcSize / dstSize;
      int i = srcoff;
      int d;
      for (d = dstoff; d < dstoff + dstSize; d++) {
        dst[d] = src[i];
        i += step;
      }
      return;
    }
    for (int i = 0; i < srcSize; i++) {
      if (num >= den) {
        dst[dstoff++] = src[srcoff];
        den += srcSize;
      }
      num += dstSize;
      srcoff++;
    }
    return;
  }

  /**
   * Same as shrinkBytePixels for int pixels.
   */
  static void shrinkIntPixels(int []src, int []dst, int srcoff, int dstoff, int srcSize, int dstSize) {
    int num = 0;
    int den = 0;
    if (srcSize % dstSize == 0) {
      int step = srcSize / dstSize;
      int i = srcoff;
      int d;
      for (d = dstoff; d < dstoff + dstSize; d++) {
        dst[d] = src[i];
        i += step;
      }
      return;
    }
    for (int i = 0; i < srcSize; i++) {
      if (num >= den) {
        dst[dstoff++] = src[srcoff];
        den += srcSize;
      }
      num += dstSize;
      srcoff++;
    }
    return;
  }

  /**
   * Widening for dstSize > srcSize. Before each target pixel, the source advances when the running
   * sum reaches the next multiple of dstSize, so target i takes source pixel i * srcSize / dstSize:
   * 2 to 5 gives p0, p0, p0, p1, p1 and 8 to 16 p0, p0, p1, p1, ... Exactly srcSize source pixels are read.
   */
  static void widenBytePixels(byte []src, byte []dst, int srcoff, int dstoff, int srcSize, int dstSize) {
    int num = 0;
    int den = dstSize;
    byte pixel = src[srcoff++];
    for (int i = 0; i < dstSize; i++) {
      if (num >= den) {
        den += dstSize;
        pixel = src[srcoff++];
      }
      dst[dstoff++] = pixel;
      num += srcSize;
    }
    return;
  }

  static void widenIntPixels(int []src, int []dst, int srcoff, int dstoff, int srcSize, int dstSize) {
    int num = 0;
    int den = dstSize;
    int pixel = src[srcoff++];
    for (int i = 0; i < dstSize; i++) {
      if (num >= den) {
        den += dstSize;
        pixel = src[srcoff++];
      }
      dst[dstoff++] = pixel;
      num += srcSize;
    }
    return;
  }

  /**
   Reduce a row of bilevel packed pixels into gray level counts.
   The first source pixel of the row is given in bits.
  */
  static void shrinkPackedPixelsSmooth(byte []src, int pixeloffset, int srcPackedOff, byte []dst, int dstoff, int srcSize, int dstSize, int []addTarget, byte [][]base2Tab, byte [][][]intTab, int [][][]generalTab, int []colCount, boolean []offsetforward) {
    // Only whole bytes are addressed; srcPackedOff/8 selects the byte holding the first pixel.
    int srcPos = pixeloffset + srcPackedOff / 8;
    int dstLim = dstoff + dstSize;
    int step = srcSize / dstSize;
    // Same test as in extractMemImgRegion, so it matches the table that was built there: base2Tab
    // when the step divides 8, otherwise intTab; any other ratio uses generalTab and addTarget.
    // The tables must have been built for the same srcSize and dstSize.
    if (Math.abs(dstSize * step - srcSize) <= step && step < 16) {
      if (8 % step == 0) {
        int limit = 8 / step;
        // The dstLim1 target pixels left after the whole bytes come from the first counts of the
        // following byte. Example: dstSize 10 and step 2 give limit 4, so two bytes fill 8 pixels
        // and the third byte supplies 2.
        int dstLim1 = dstSize % limit;
        if (dstLim1 > 0) dstLim -= dstLim1;
        int d = dstoff;
        while (d < dstLim) {
          byte v[] = base2Tab[src[srcPos++] & 0xff];
          int j = 0;
          while (j < limit) dst[d++] = v[j++];
        }
        if (dstLim1 > 0) {
          byte v[] = base2Tab[src[srcPos] & 0xff];
          for (int j = 0; j < dstLim1; j++) dst[dstLim++] = v[j];
        }
        return;
      }
      int d = dstoff;
      int dstLim1 = (srcSize + 7) / 8;
      int dstLim2 = dstLim1 - 3;
      for (int i = 0; i < dstLim2; i++) {
        byte v[] = intTab[i][src[srcPos++] & 0xff];
        int sLim = colCount[i];
        // Added, not stored, so a byte's first count completes a group left open by the previous
        // byte. A new target row starts out zeroed.
        dst[d++] += v[0];
        int j = 1;
        while (j < sLim) dst[d++] = v[j++];
        if (offsetforward[i]) d--;
      }
      for (int i = dstLim2; i < dstLim1; i++) {
        byte v[] = intTab[i][src[srcPos++] & 0xff];
        if (d < dstLim) dst[d++] += v[0];
        for (int j = 1; j < colCount[i]; j++) {
          if (d < dstLim) dst[d++] = v[j];
        }
        if (offsetforward[i]) d--;
      }
      return;
    }
    int s1 = 0;
    dstLim = dstSize;
    int dstLim1 = (srcSize + 7) / 8;
    int dstLim2 = dstLim1 - 3;
    // addTarget is reused for every target row, so each slot is cleared before its first count is
    // added to it.
    addTarget[0] = 0;
    for (int i = 0; i < dstLim2; i++) {
      int v[] = generalTab[i][src[srcPos++] & 0xff];
      int sLim = colCount[i];
      addTarget[s1++] += v[0];
      int j = 1;
      while (j < sLim) addTarget[s1++] = v[j++];
      // An open column keeps s1 on it for the next byte's first count. A closed column clears the
      // next slot, which that count is added to.
      if (offsetforward[i]) s1--;
      else addTarget[s1] = 0;
    }
    for (int i = dstLim2; i < dstLim1; i++) {
      int v[] = generalTab[i][src[srcPos++] & 0xff];
      if (s1 < dstLim) addTarget[s1++] += v[0];
      for (int j = 1; j < colCount[i]; j++) {
        if (s1 < dstLim) addTarget[s1++] = v[j];
      }
      if (offsetforward[i]) s1--;
      else if (s1 < dstLim) addTarget[s1] = 0;
    }
  }

  /**
   Like shrinkPackedPixelsSmooth, but adds the counts to the existing target values.
  */
  static void shrinkPackedPixelsSmoothAddTarget(byte []src, int pixeloffset, int srcPackedOff, byte []dst, int dstoff, int srcSize, int dstSize, int []addTarget, byte [][]base2Tab, byte [][][]intTab, int [][][]generalTab, int []colCount, boolean []offsetforward) {
    int srcPos = pixeloffset + srcPackedOff / 8;
    int dstLim = dstoff + dstSize;
    int step = srcSize / dstSize;
    if (Math.abs(dstSize * step - srcSize) <= step && step < 16) {
      if (8 % step == 0) {
        int limit = 8 / step;
        int dstLim1 = dstSize % limit;
        if (dstLim1 > 0) dstLim -= dstLim1;
        int d = dstoff;
        while (d < dstLim) {
          byte v[] = base2Tab[src[srcPos++] & 0xff];
          int j = 0;
          while (j < limit) dst[d++] += v[j++];
        }
        if (dstLim1 > 0) {
          byte v[] = base2Tab[src[srcPos] & 0xff];
          for (int j = 0; j < dstLim1; j++) dst[dstLim++] += v[j];
        }
        return;
      }
      int d = dstoff;
      int dstLim1 = (srcSize + 7) / 8;
      int dstLim2 = dstLim1 - 3;
      for (int i = 0; i < dstLim2; i++) {
        byte v[] = intTab[i][src[srcPos++] & 0xff];
        int sLim = colCount[i];
        dst[d++] += v[0];
        int j = 1;
        while (j < sLim) dst[d++] += v[j++];
        if (offsetforward[i]) d--;
      }
      for (int i = dstLim2; i < dstLim1; i++) {
        byte v[] = intTab[i][src[srcPos++] & 0xff];
        if (d < dstLim) dst[d++] += v[0];
        for (int j = 1; j < colCount[i]; j++) {
          if (d < dstLim) dst[d++] += v[j];
        }
        if (offsetforward[i]) d--;
      }
      return;
    }
    // No clearing here: addTarget already holds the sums of the earlier source rows for this
    // target row.
    int s1 = 0;
    dstLim = dstSize;
    int dstLim1 = (srcSize + 7) / 8;
    int dstLim2 = dstLim1 - 3;
    for (int i = 0; i < dstLim2; i++) {
      int v[] = generalTab[i][src[srcPos++] & 0xff];
      int sLim = colCount[i];
      addTarget[s1++] += v[0];
      int j = 1;
      while (j < sLim) addTarget[s1++] += v[j++];
      if (offsetforward[i]) s1--;
    }
    for (int i = dstLim2; i < dstLim1; i++) {
      int v[] = generalTab[i][src[srcPos++] & 0xff];
      if (s1 < dstLim) addTarget[s1++] += v[0];
      for (int j = 1; j < colCount[i]; j++) {
        if (s1 < dstLim) addTarget[s1++] += v[j];
      }
      if (offsetforward[i]) s1--;
    }
  }

  /**
   * For a step that divides 8 (1, 2, 4 or 8), every byte holds 8/step whole groups. base2Tab[b][i]
   * is the number of set bits in group i of byte value b, most significant bit first. Example:
   * step 2 and b = 0xD0 (1101 0000) give counts 2, 1, 0, 0.
   */
  static byte [][]createBase2ScaleTab(int srcSize, int dstSize) {
    byte [][]base2Tab;
    int srcSize2 = srcSize / dstSize;

    base2Tab = new byte[256][8];

    int marker = 1 << 7;
    for (int i = 0, offset = srcSize2, j = 0; j < 8; j++) {
      for (int k = 0; k < 256; k++) {
        if ((k & marker) != 0) base2Tab[k][i]++;
      }
      marker >>= 1;
      if (--offset == 0) {
        i++;
        offset = srcSize2;
      }
    }
    return base2Tab;
  }

  /**
   * Table for horizontal reduction when the step is below 16 but does not divide 8, so groups
   * straddle byte boundaries. intTab[j][b][i] counts the set bits of value b that fall into the
   * i-th group touched by source byte j. The offset carries the position inside the open group
   * from one byte to the next. Example: with step 3, byte 0 yields groups of 3, 3 and a partial 2,
   * and byte 1 starts with the one missing bit.
   */
  static byte [][][]createIntegerScaleTab(int srcSize, int dstSize, Object []result) {
    byte [][][]intTab;
    int srcSize2 = srcSize / dstSize;
    int srcBytes = (srcSize + 7) / 8;
    int [] colCount;
    boolean []offsetforward;

    // Five columns suffice because with a step of at least 3 one byte touches at most four groups.
    intTab = new byte[srcBytes][256][5];
    colCount = new int[srcBytes];
    offsetforward = new boolean[srcBytes];

    int offset = srcSize2;
    for (int j = 0; j < srcBytes; j++) {
      byte [][] v = intTab[j];
      int marker = 1 << 7;
      int i = 0;
      for (int m = 0; m < 8; m++) {
        for (int k = 0; k < 256; k++) {
          if ((k & marker) != 0) v[k][i]++;
        }
        marker >>= 1;
        if (--offset == 0) {
          i++;
          offset = srcSize2;
        }
      }
      // A group still open at the byte end continues in the next byte. Its count takes one more
      // column, and offsetforward makes the shrink loop step back so the next byte's first count
      // is added to the same target pixel.
      if (offset != srcSize2) {
        offsetforward[j] = true;
        colCount[j] = i + 1;
      }
      else {
        offsetforward[j] = false;
        colCount[j] = i;
      }
    }
    result[0] = colCount;
    result[1] = offsetforward;
    return intTab;
  }

  /**
   * Table for any other ratio. Source bit k belongs to column ss, which advances once
   * (k+1)*dstSize reaches the next multiple of srcSize. Each set bit adds 255 to its column, and
   * colPixels counts the pixels per column, so the column sum divided by colPixels is a gray level
   * from 0 to 255. Example: 10 source pixels onto 4 columns give columns of 3, 2, 3 and 2 pixels.
   */
  static int [][][]createGeneralScaleTab(int srcSize, int dstSize, Object []result) {
    int [][][]generalTab;
    int num = 0;
    int den = srcSize;
    boolean first = false;
    int srcBytes = (srcSize + 7) / 8;
    int [] colCount;
    boolean []offsetforward;
    int [] colPixels;

    // Eight columns, since one byte touches at most eight target columns.
    generalTab = new int[srcBytes][256][8];
    colCount = new int[srcBytes];
    offsetforward = new boolean[srcBytes];
    // The 8 extra entries take the padding bits of the last source byte, which run past column
    // dstSize-1.
    colPixels = new int[dstSize+8];

    int ss = 0;
    for (int j = 0; j < srcBytes; j++) {
      int [][] v = generalTab[j];
      int marker = 1 << 7;
      int i = 0;
      for (int k = 0; k < 8; k++) {
        for (int m = 0; m < 256; m++) {
          if ((m & marker) != 0) v[m][i] += 255;
        }
        marker >>= 1;
        // count the source pixels falling into each target column
        colPixels[ss]++;
        first = false;
        num += dstSize;
        if (num >= den) {
          i++;
          den += srcSize;
          first = true;
          ss++;
        }
      }
      // first is true only when the byte's last bit closed a column; otherwise the column
      // continues into the next byte.
      if (!first) {
        offsetforward[j] = true;
        colCount[j] = i + 1;
      }
      else {
        offsetforward[j] = false;
        colCount[j] = i;
      }
    }
    result[0] = colCount;
    result[1] = offsetforward;
    result[2] = colPixels;
    return generalTab;
  }

  /**
   * Gray ramp from 0 to 255 over size entries; size must be at least 2 because of the division by
   * size-1. Size 5 gives 0, 63, 127, 191, 255, and size 256 gives gray equal to the index. Needs
   * colorModel set.
   */
  ColorModel createGrayScaleColorModel(int size) {
    byte [] palette = new byte[size*3];
    for (int i = 0; i < size; i++) {
      byte gray = (byte)(i * 256 / size + 255 / size * i / (size - 1) & 0xff);
      palette[i*3] = gray;
      palette[i*3+1] = gray;
      palette[i*3+2] = gray;
    }
    // keep the polarity of the current palette
    if (colorModel.getRed(0) != 0) {
      for (int i = 0; i < size*3; i++) palette[i] = (byte)(255 - (palette[i] & 0xff) & 0xff);
    }
    return new IndexColorModel(8, size, palette, 0, false);
  }

  /**
   Create an image producer for the given region scaled to the given size.
   Bilevel images reduced in both directions are delivered in gray levels.
  */
  public    ImageProducer extractMemImgRegion(int xoff, int yoff, int srcw, int srch, int dstw, int dsth) {
    // Waits until production has ended; imageComplete or an abort clears producer. Interrupts are
    // ignored and polling goes on.
    while (producer != null) {
      try {
        Thread.sleep(100);
      }
      catch (InterruptedException ie) {
        ;
      }
    }
    if (xoff+srcw > width) srcw = width-xoff;
    if (yoff+srch > height) srch = height-yoff;
    int [] newIntPixels = null;
    byte [] newBytePixels = null;
    ColorModel newColorModel = colorModel;
    byte []dstRowBytes = null;
    boolean verticalUpscaling = false;
    int dstIPixeloffset = 0;
    int accumY = 0;
    int released = 0;
    int srcY = 0;
    int dstY = 0;
    int prevSrcY = -1;
    int prevDstY = -1;
    int cPixelSize = calcPixelSize();
    int xscale = dstw != 0 ? srcw / dstw : 0;
    byte [][]base2Tab = null;
    byte [][][]intTab = null;
    int [][][]generalTab = null;
    Object []result = new Object[3];
    int [] colCount = null;
    boolean []offsetforward = null;
    int []colPixels = null;
    int []addTarget = null;
    int accumMap = 0;

    //Calculate area for each target buffer element only once
    boolean nScaling = (cPixelSize == 1) && dstw > 0 && dsth > 0 && dstw < srcw && dsth < srch;
    if (nScaling) {
      if (Math.abs(dstw * xscale - srcw) <= xscale && xscale < 16) {
        if (8 % xscale == 0) {
          base2Tab = createBase2ScaleTab(srcw, dstw);
        }
        else {
          intTab = createIntegerScaleTab(srcw, dstw, result);
          colCount = (int [])result[0];
          offsetforward = (boolean [])result[1];
        }
        // Table counts serve directly as palette indices. Example: 400x200 onto 100x100 (xscale 4)
        // gives 9 entries for counts 0 to 8, that is 4 bits times 2 rows.
        newColorModel = createGrayScaleColorModel(srcw*srch/dstw/dsth+1);
      }
      else {
        generalTab = createGeneralScaleTab(srcw, dstw, result);
        addTarget = new int[dstw];
        colCount = (int [])result[0];
        offsetforward = (boolean [])result[1];
        colPixels = (int [])result[2];
        // The general path divides the sums by rows and by pixels per column, which gives 0 to
        // 255, hence a 256-entry palette.
        newColorModel = createGrayScaleColorModel(256);
      }
    }
    // nScaling is false for zero sizes, so no table has been built when this returns.
    if (dstw == 0 || dsth == 0) return null;
    // Equal size returns the sharing region, which keeps the original pixels and color model.
    if (srcw == dstw && srch == dsth) return extractMemImgRegion(xoff, yoff, srcw, srch);
    // Vertical mapping by integer accumulation. Upscaling 2 rows to 5 emits a target row each pass
    // and takes target rows from source rows 0,0,0,1,1. Downscaling 5 rows to 2 consumes a source
    // row each pass: target 0 comes from rows 0-2 and target 1 from rows 3-4.
    if (dsth > srch) {
      verticalUpscaling = true;
      accumY += dsth;
    }
    else {
      released += srch;
    }

    int toRelease = srch;
    int heightx = dsth;

    //Allocate the target pixels
    if (intPixels != null) {
      newIntPixels = new int[dstw*dsth];
    }
    else {
      newBytePixels = new byte[dstw*dsth];
    }

    // Holds one unpacked source row, used for shrinking without gray levels and for widening.
    if (packedPixels != null) dstRowBytes = new byte[srcw];

    do {
      if (srcY != prevSrcY) {
        //Get source offset
        int srcOff = pixeloffset + xoff + (yoff + srcY) * pixelscan;
        prevSrcY = srcY;
        // The first source row of a target row is scaled into it. Later source rows of the same
        // target row are summed only when nScaling; otherwise they are skipped.
        if (dstY != prevDstY) {
          // write the gray levels accumulated for the previous target row
          if (cPixelSize == 1 && addTarget != null && accumMap > 0) {
            dstIPixeloffset = prevDstY * dstw;
            for (int i = 0; i < dstw; i++) {
              // Average of the 255-per-set-bit sums over the rows and the column's pixels.
              // Example: 3 of 6 pixels set over one row gives 127.
              newBytePixels[dstIPixeloffset++] = (byte)(addTarget[i] / accumMap / colPixels[i]);
            }
          }
          // accumMap counts the source rows summed into the current target row.
          accumMap = 1;
          dstIPixeloffset = dstY * dstw;
          prevDstY = dstY;
          if (dstw < srcw) {
            if (intPixels != null) {
              shrinkIntPixels(intPixels, newIntPixels, srcOff, dstIPixeloffset, srcw, dstw);
            }
            else if (bytePixels != null) {
              shrinkBytePixels(bytePixels, newBytePixels, srcOff, dstIPixeloffset, srcw, dstw);
            }
            else if (nScaling) {
              // Bit offset of the row: row times pixelscan bytes times 8, plus xoff. cPixelSize is
              // 1 here, so the division changes nothing.
              shrinkPackedPixelsSmooth(packedPixels, pixeloffset, xoff + (yoff + srcY) * pixelscan / cPixelSize * 8, newBytePixels, dstIPixeloffset, srcw, dstw, addTarget, base2Tab, intTab, generalTab, colCount, offsetforward);
            }
            else {
              if (cPixelSize == 1) RowUnpacker.unpackBitRow(packedPixels, pixeloffset, xoff + (yoff + srcY) * pixelscan * 8, dstRowBytes, 0, srcw);
              else RowUnpacker.unpackNibbleRow(packedPixels, pixeloffset, xoff + (yoff + srcY) * pixelscan * 8 / cPixelSize, dstRowBytes, 0, srcw);
              shrinkBytePixels(dstRowBytes, newBytePixels, 0, dstIPixeloffset, srcw, dstw);
            }
          }
          else if (dstw > srcw) {
            if (intPixels != null) {
              widenIntPixels(intPixels, newIntPixels, srcOff, dstIPixeloffset, srcw, dstw);
            }
            else if (bytePixels != null) {
              widenBytePixels(bytePixels, newBytePixels, srcOff, dstIPixeloffset, srcw, dstw);
            }
            else {
              if (cPixelSize == 1) RowUnpacker.unpackBitRow(packedPixels, pixeloffset, xoff + (yoff + srcY) * pixelscan * 8, dstRowBytes, 0, srcw);
              else RowUnpacker.unpackNibbleRow(packedPixels, pixeloffset, xoff + (yoff + srcY) * pixelscan * 8 / cPixelSize, dstRowBytes, 0, srcw);
              widenBytePixels(dstRowBytes, newBytePixels, 0, dstIPixeloffset, srcw, dstw);
            }
          }
          else {
            if (intPixels != null) {
              System.arraycopy(intPixels, srcOff, newIntPixels, dstIPixeloffset, srcw);
            }
            else if (bytePixels != null) {
              System.arraycopy(bytePixels, srcOff, newBytePixels, dstIPixeloffset, srcw);
            }
            else {
              if (cPixelSize == 1) RowUnpacker.unpackBitRow(packedPixels, pixeloffset, xoff + (yoff + srcY) * pixelscan / cPixelSize * 8, newBytePixels, dstIPixeloffset, srcw);
              else RowUnpacker.unpackNibbleRow(packedPixels, pixeloffset, xoff + (yoff + srcY) * pixelscan * 8 / cPixelSize, newBytePixels, dstIPixeloffset, srcw);
            }
          }
        }
        else if (nScaling) {
          // further source row for the same target row
          accumMap++;
          shrinkPackedPixelsSmoothAddTarget(packedPixels, pixeloffset, xoff + (yoff + srcY) * pixelscan / cPixelSize * 8, newBytePixels, dstIPixeloffset, srcw, dstw, addTarget, base2Tab, intTab, generalTab, colCount, offsetforward);
          // In the table paths the sums live in the byte row itself. Once more than xscale rows
          // are summed, the values are scaled back to xscale rows' worth. This keeps them at most
          // xscale*xscale (225 at most) before the next row adds xscale, so they fit a byte.
          if (accumMap > xscale && addTarget == null) {
            for (int i = dstIPixeloffset; i < dstIPixeloffset + dstw; i++) {
              newBytePixels[i] = (byte)((newBytePixels[i] & 0xff) * xscale / accumMap);
            }
            accumMap = xscale;
          }
        }
      }
      else {
        // repeat the previous target row
        prevDstY = dstY;
        // Only upscaling revisits a source row; the previous target row is copied instead of being
        // scaled again.
        int prevOffset = dstIPixeloffset;
        dstIPixeloffset = dstY * dstw;
        if (intPixels != null) {
          System.arraycopy(newIntPixels, prevOffset, newIntPixels, dstIPixeloffset, dstw);
        }
        else {
          System.arraycopy(newBytePixels, prevOffset, newBytePixels, dstIPixeloffset, dstw);
        }
      }

      if (verticalUpscaling) {
        dstY++;
        released += toRelease;
        if (accumY <= released) {
          srcY++;
          accumY += heightx;
        }
      }
      else {
        srcY++;
        accumY += heightx;
        if (accumY >= released) {
          dstY++;
          released += toRelease;
        }
      }
    }
    while (srcY < srch && dstY < dsth);

    if (cPixelSize == 1 && addTarget != null && accumMap > 0) {
      dstIPixeloffset = prevDstY * dstw;
      for (int i = 0; i < dstw; i++) {
        newBytePixels[dstIPixeloffset++] = (byte)(addTarget[i] / accumMap / colPixels[i]);
      }
    }

    // The result owns new arrays; this image is left unchanged.
    if (intPixels != null) {
      return new MemoryImageSource(dstw, dsth, newColorModel, newIntPixels, 0, dstw);
    }
    return new MemoryImageSource(dstw, dsth, newColorModel, newBytePixels, 0, dstw);
  }

  /**
   Create an image for the given region sharing the pixels of this image.
  */
  public    EMemImageSource extractMemImgRegion(int xoff, int yoff, int srcw, int srch) {
    // The region shares the pixel array with this image, so in-place changes show in both.
    while (producer != null) {
      try {
        Thread.sleep(100);
      }
      catch (InterruptedException ie) {
        ;
      }
    }
    EMemImageSource memImg = null;
    if (intPixels != null) {
      memImg = new EMemImageSource(srcw, srch, colorModel, intPixels, pixeloffset+xoff+yoff*pixelscan, pixelscan, horizDpi, vertDpi);
    }
    else if (bytePixels != null) {
      memImg = new EMemImageSource(srcw, srch, colorModel, bytePixels, pixeloffset+xoff+yoff*pixelscan, pixelscan, horizDpi, vertDpi);
    }
    else if (packedPixels != null) {
      // Packed offsets are in whole bytes: xoff 16 at 1 bit adds 2 bytes, so xoff should fall on a
      // byte boundary.
      memImg = new EMemImageSource(srcw, srch, colorModel, packedPixels, calcPixelSize(), pixeloffset+xoff*calcPixelSize()/8+yoff*pixelscan, pixelscan, horizDpi, vertDpi);
    }
    return memImg;
  }

  /**
   Scale the image so that horizontal and vertical resolution are equal.
  */
  public EMemImageSource unskew() {
    // Raises the lower resolution to the higher one. Example: 200 x 100 dpi with height 1000
    // becomes height 2000 at 200 x 200 dpi. Unknown (0) or equal resolutions return this.
    if (horizDpi != 0 && vertDpi != 0 && horizDpi != vertDpi) {
      if (horizDpi > vertDpi) {
        // MemoryImageSource delivers during startProduction, so newImg is filled when its
        // constructor returns.
        EMemImageSource newImg = new EMemImageSource(extractMemImgRegion(0, 0, width, height, width, horizDpi*height/vertDpi), false);
        newImg.horizDpi = horizDpi;
        newImg.vertDpi = horizDpi;
        newImg.page = page;
        newImg.numPages = numPages;
        return newImg;
      }
      else {
        EMemImageSource newImg = new EMemImageSource(extractMemImgRegion(0, 0, width, height, vertDpi*width/horizDpi, height), false);
        newImg.horizDpi = vertDpi;
        newImg.vertDpi = vertDpi;
        newImg.page = page;
        newImg.numPages = numPages;
        return newImg;
      }
    }
    return this;
  }

  /**
   Create a 90 degrees rotated copy of the image.
   The copy keeps the color model.
  */
  public    EMemImageSource getRotated090() {
    EMemImageSource newImg = null;
    int iwidth = width, iheight = height;
    if (bytePixels != null) {
      byte [] newBytePixels = new byte[iheight*iwidth];
      int b = 0;
      // The rightmost source column becomes the first row, read top to bottom. Width and height
      // swap, and so do the two resolutions.
      for (int i = width-1; i >= 0; i--) {
        for (int j = 0, index = i+pixeloffset; j < height; j++, index += pixelscan) newBytePixels[b++] = bytePixels[index];
      }
      newImg = new EMemImageSource(iheight, iwidth, colorModel, newBytePixels, 0, iheight, vertDpi, horizDpi);
    }
    else if (intPixels != null) {
      int [] newIntPixels = new int[iheight*iwidth];
      int b = 0;
      for (int i = width-1; i >= 0; i--) {
        for (int j = 0, index = i+pixeloffset; j < height; j++, index += pixelscan) newIntPixels[b++] = intPixels[index];
      }
      newImg = new EMemImageSource(iheight, iwidth, colorModel, newIntPixels, 0, iheight, vertDpi, horizDpi);
    }
    else if (packedPixels != null) {
      int cPixelSize;
      // Packed images must carry an IndexColorModel here. A 2-entry palette means 1 bit per pixel,
      // any other size 4 bits.
      int capacity = ((IndexColorModel)colorModel).getMapSize();
      int newPixelscan;
      if (capacity == 2) {
        cPixelSize = 1;
        newPixelscan = (iheight + 7) / 8;
      }
      else {
        cPixelSize = 4;
        newPixelscan = (iheight + 1) / 2;
      }
      int maxUnits = 8 / cPixelSize;
      // The new array starts zeroed, so each rotated pixel is ORed into place without clearing.
      byte [] newPackedPixels = new byte[newPixelscan*iwidth];
      byte [][][] rotatedBits;
      //Rotate bits of a row along the rows of the new image minimizing writes
      if (cPixelSize == 1) rotatedBits = makeRotatedBits();
      else rotatedBits = makeRotatedNibbles();

      byte []bitSelector = new byte[maxUnits];
      int sourcePixeloffset = pixeloffset;
      // Source pixel x of row y goes to rotated row iwidth-1-x at position y. The walk starts in
      // the last rotated row and moves up one row per pixel. npBitOffsetx advances one byte every
      // maxUnits source rows; for example, source row 10 at 1 bit lands in byte 1 under mask 0x20.
      int npBitOffset = (iwidth - 1) * newPixelscan;
      int subbit = 0;
      int npBitOffsetx = npBitOffset;
      for (int i = 0; i < iheight; i++) {
        int di = sourcePixeloffset;
        // Whole source bytes come first, iwidth/maxUnits of them; the last iwidth%maxUnits pixels
        // come from one more byte.
        for (int j = iwidth-1; j >= maxUnits-1; j -= maxUnits) {
          int si = packedPixels[di] & 0xff;
          bitSelector = rotatedBits[subbit][si];
          for (int iNc = 0; iNc < maxUnits; iNc++) {
            newPackedPixels[npBitOffset] |= bitSelector[iNc];
            npBitOffset -= newPixelscan;
          }
          di++;
        }
        if (iwidth % maxUnits > 0) {
          int si = packedPixels[di] & 0xff;
          bitSelector = rotatedBits[subbit][si];
          for (int iNc = 0; iNc < iwidth % maxUnits; iNc++) {
            newPackedPixels[npBitOffset] |= bitSelector[iNc];
            npBitOffset -= newPixelscan;
          }
        }
        sourcePixeloffset += pixelscan;
        npBitOffset = npBitOffsetx;
        if (++subbit >= maxUnits) {
          subbit = 0;
          npBitOffsetx++;
          npBitOffset = npBitOffsetx;
        }
      }
      newImg = new EMemImageSource(iheight, iwidth, colorModel, newPackedPixels, cPixelSize, 0, newPixelscan, vertDpi, horizDpi);
    }
    return newImg;
  }

  /**
   Create a 270 degrees rotated copy of the image.
   The copy keeps the color model.
  */
  public    EMemImageSource getRotated270() {
    EMemImageSource newImg = null;
    int iwidth = width, iheight = height;
    if (bytePixels != null) {
      byte newBytePixels[] = new byte[iheight*iwidth];
      int b = 0;
      // Rotated row k is source column k read from the bottom row up.
      for (int i = 0; i < width; i++) {
        for (int j = height-1, index = (height-1)*pixelscan+i+pixeloffset; j >= 0; j--, index -= pixelscan) newBytePixels[b++] = bytePixels[index];
      }
      newImg = new EMemImageSource(iheight, iwidth, colorModel, newBytePixels, 0, iheight, vertDpi, horizDpi);
    }
    else if (intPixels != null) {
      int newIntPixels[] = new int[iheight*iwidth];
      int b = 0;
      for (int i = 0; i < width; i++) {
        for (int j = height-1, index = (height-1)*pixelscan+i+pixeloffset; j >= 0; j--, index -= pixelscan) newIntPixels[b++] = intPixels[index];
      }
      newImg = new EMemImageSource(iheight, iwidth, colorModel, newIntPixels, 0, iheight, vertDpi, horizDpi);
    }
    else if (packedPixels != null) {
      int cPixelSize;
      int capacity = ((IndexColorModel)colorModel).getMapSize();
      int newPixelscan;
      if (capacity == 2) {
        cPixelSize = 1;
        newPixelscan = (iheight + 7) / 8;
      }
      else {
        cPixelSize = 4;
        newPixelscan = (iheight + 1) / 2;
      }
      int maxUnits = 8 / cPixelSize;
      byte [] newPackedPixels = new byte[newPixelscan*iwidth];
      byte [][][] rotatedBits;
      //Rotate bits of a row along the rows of the new image minimizing writes
      if (cPixelSize == 1) rotatedBits = makeRotatedBits();
      else rotatedBits = makeRotatedNibbles();

      byte []bitSelector = new byte[maxUnits];
      int sourcePixeloffset = pixeloffset;
      // Source rows are read top down, and source row 0 becomes the last column. So writing starts
      // in the last byte and subbit of rotated row 0, and source pixel x lands in rotated row x.
      int npBitOffset = newPixelscan - 1;
      int subbit = (iheight - 1) % maxUnits;
      int npBitOffsetx = npBitOffset;
      for (int i = iheight-1; i >= 0; i--) {
        int di = sourcePixeloffset;
        for (int j = 0; j <= iwidth-maxUnits; j += maxUnits) {
          int si = packedPixels[di] & 0xff;
          bitSelector = rotatedBits[subbit][si];
          for (int iNc = 0; iNc < maxUnits; iNc++) {
            newPackedPixels[npBitOffset] |= bitSelector[iNc];
            npBitOffset += newPixelscan;
          }
          di++;
        }
        if (iwidth % maxUnits > 0) {
          int si = packedPixels[di] & 0xff;
          bitSelector = rotatedBits[subbit][si];
          for (int iNc = 0; iNc < iwidth % maxUnits; iNc++) {
            newPackedPixels[npBitOffset] |= bitSelector[iNc];
            npBitOffset += newPixelscan;
          }
        }
        sourcePixeloffset += pixelscan;
        npBitOffset = npBitOffsetx;
        if (--subbit < 0) {
          subbit = maxUnits-1;
          npBitOffsetx--;
          npBitOffset = npBitOffsetx;
        }
      }
      newImg = new EMemImageSource(iheight, iwidth, colorModel, newPackedPixels, cPixelSize, 0, newPixelscan, vertDpi, horizDpi);
    }
    return newImg;
  }

  /**
   Rotate the image by 180 degrees in place.
  */
  public    void rotate180() {
    int p = pixeloffset;
    int m = pixeloffset + (height-1)*pixelscan;
    int iwidth1 = width / 2;
    boolean odd = width % 2 == 1;
    int iheight1 = (height + 1) / 2;
    if (bytePixels != null) {
      // Each row pair is visited twice, from the top row and from the bottom row. Each pass swaps
      // the first iwidth1 pixels of one row with the mirrored tail of the other, and together the
      // passes cover every pixel once. For an odd height, the middle row is simply reversed.
      for (int i = 0; i < height; i++) {
        int lastm = m + width;
        // the middle column is swapped for the second half of the rows only
        if (odd && i == iheight1) iwidth1++;
        for (int j = 0; j < iwidth1; j++) {
          byte swap = bytePixels[p+j];
          bytePixels[p+j] = bytePixels[lastm-1-j];
          bytePixels[lastm-1-j] = swap;
        }
        p += pixelscan;
        m -= pixelscan;
      }
      return;
    }
    if (intPixels != null) {
      for (int i = 0; i < height; i++) {
        int lastm = m + width;
        if (odd && i == iheight1) iwidth1++;
        for (int j = 0; j < iwidth1; j++) {
          int swap = intPixels[p+j];
          intPixels[p+j] = intPixels[lastm-1-j];
          intPixels[lastm-1-j] = swap;
        }
        p += pixelscan;
        m -= pixelscan;
      }
      return;
    }
    if (packedPixels != null) {
      int cPixelSize = calcPixelSize();
      int capacity = ((IndexColorModel)colorModel).getMapSize();
      byte [] reverseTable = null;
      int newPixelscan;
      if (capacity <= 2) {
        // Only the bytes that hold pixels are reversed, so bytes of pixelscan beyond them stay in
        // place.
        newPixelscan = (width + 7) / 8;
        reverseTable = makeReversedBits();
      }
      else if (capacity <= 16) {
        newPixelscan = (width + 1) / 2;
        reverseTable = makeSwappedNibbles();
      }
      else {
        newPixelscan = pixelscan;
      }
      byte [] topRow = new byte[newPixelscan];
      byte [] bottomRow = new byte[newPixelscan];
      // Packed rows are reversed and exchanged in pairs. For an odd height, the middle row is both
      // p and m and ends up reversed once.
      for (int i = 0; i < iheight1; i++) {
        System.arraycopy(packedPixels, p, topRow, 0, newPixelscan);
        reversePackedRow(topRow, cPixelSize, width, reverseTable);
        System.arraycopy(packedPixels, m, bottomRow, 0, newPixelscan);
        reversePackedRow(bottomRow, cPixelSize, width, reverseTable);
        System.arraycopy(bottomRow, 0, packedPixels, p, newPixelscan);
        System.arraycopy(topRow, 0, packedPixels, m, newPixelscan);
        p += pixelscan;
        m -= pixelscan;
      }
      return;
    }
  }

  /**
   Mirror the image horizontally in place.
  */
  public    void mirrorHorizontal() {
    int p = pixeloffset;
    int iwidth1 = width / 2;
    boolean odd = width % 2 == 1;
    int iheight1 = (height + 1) / 2;
    if (bytePixels != null) {
      for (int i = 0; i < height; i++) {
        int lastp = p + width;
        // For an odd width, rows from the middle on include the middle pixel, which is swapped
        // with itself.
        if (odd && i == iheight1) iwidth1++;
        for (int j = 0; j < iwidth1; j++) {
          byte swap = bytePixels[p+j];
          bytePixels[p+j] = bytePixels[lastp-1-j];
          bytePixels[lastp-1-j] = swap;
        }
        p += pixelscan;
      }
      return;
    }
    if (intPixels != null) {
      for (int i = 0; i < height; i++) {
        int lastp = p + width;
        if (odd && i == iheight1) iwidth1++;
        for (int j = 0; j < iwidth1; j++) {
          int swap = intPixels[p+j];
          intPixels[p+j] = intPixels[lastp-1-j];
          intPixels[lastp-1-j] = swap;
        }
        p += pixelscan;
      }
      return;
    }
    if (packedPixels != null) {
      int cPixelSize = calcPixelSize();
      int capacity = ((IndexColorModel)colorModel).getMapSize();
      byte [] reverseTable = null;
      int newPixelscan;
      if (capacity <= 2) {
        newPixelscan = (width + 7) / 8;
        reverseTable = makeReversedBits();
      }
      else if (capacity <= 16) {
        newPixelscan = (width + 1) / 2;
        reverseTable = makeSwappedNibbles();
      }
      else newPixelscan = pixelscan;
      byte [] row = new byte[newPixelscan];
      for (int i = 0; i < height; i++) {
        System.arraycopy(packedPixels, p, row, 0, newPixelscan);
        reversePackedRow(row, cPixelSize, width, reverseTable);
        System.arraycopy(row, 0, packedPixels, p, newPixelscan);
        p += pixelscan;
      }
      return;
    }
  }

  /**
   Flip the image vertically in place.
  */
  public    void flipVertical() {
    int p = pixeloffset;
    int m = pixeloffset + (height-1)*pixelscan;
    int iheight1 = (height + 1) / 2;
    if (bytePixels != null) {
      // Row i swaps with row height-1-i; for an odd height the middle row swaps with itself.
      for (int i = 0; i < iheight1; i++) {
        for (int j = 0; j < width; j++) {
          byte swap = bytePixels[p+j];
          bytePixels[p+j] = bytePixels[m+j];
          bytePixels[m+j] = swap;
        }
        p += pixelscan;
        m -= pixelscan;
      }
      return;
    }
    if (intPixels != null) {
      for (int i = 0; i < iheight1; i++) {
        for (int j = 0; j < width; j++) {
          int swap = intPixels[p+j];
          intPixels[p+j] = intPixels[m+j];
          intPixels[m+j] = swap;
        }
        p += pixelscan;
        m -= pixelscan;
      }
      return;
    }
    if (packedPixels != null) {
      int newPixelscan;
      int capacity = ((IndexColorModel)colorModel).getMapSize();
      // Packed rows are swapped as whole bytes, only those that hold pixels.
      if (capacity <= 2) newPixelscan = (width + 7) / 8;
      else if (capacity <= 16) newPixelscan = (width + 1) / 2;
      else newPixelscan = pixelscan;
      for (int i = 0; i < iheight1; i++) {
        for (int j = 0; j < newPixelscan; j++) {
          byte swap = packedPixels[p+j];
          packedPixels[p+j] = packedPixels[m+j];
          packedPixels[m+j] = swap;
        }
        p += pixelscan;
        m -= pixelscan;
      }
      return;
    }
  }

  /**
   Invert the image in place.
   For images with an IndexColorModel only the palette is inverted.
  */
  public    void invert() {
    // Indexed images change only the palette; pixels and the transparent index stay as they are.
    // The new model always has 8 bits and the same number of entries.
    if (colorModel instanceof IndexColorModel) {
      int capacity = ((IndexColorModel)colorModel).getMapSize();
      byte [] reds = new byte[capacity];
      byte [] greens = new byte[capacity];
      byte [] blues = new byte[capacity];
      ((IndexColorModel)colorModel).getReds(reds);
      ((IndexColorModel)colorModel).getGreens(greens);
      ((IndexColorModel)colorModel).getBlues(blues);
      byte [] palette = new byte[capacity*3];
      for (int i = 0; i < capacity; i++) {
        palette[i*3] = (byte)~reds[i];
        palette[i*3+1] = (byte)~greens[i];
        palette[i*3+2] = (byte)~blues[i];
      }
      int transparency = ((IndexColorModel)colorModel).getTransparentPixel();
      if (transparency >= 0) {
        colorModel = new IndexColorModel(8, capacity, palette, 0, false, transparency);
        return;
      }
      colorModel = new IndexColorModel(8, capacity, palette, 0, false);
      return;
    }
    if (bytePixels != null) {
      int offset = pixeloffset;
      for (int i = 0; i < height; i++) {
        int lastm = offset + width;
        // Direct storage flips every bit; for ints this includes the top byte.
        for (int j = offset; j < lastm; j++) bytePixels[j] ^= 0xff;
        offset += pixelscan;
      }
      return;
    }
    if (intPixels != null) {
      int offset = pixeloffset;
      for (int i = 0; i < height; i++) {
        int lastm = offset + width;
        for (int j = offset; j < lastm; j++) intPixels[j] ^= 0xffffffff;
        offset += pixelscan;
      }
      return;
    }
    if (packedPixels != null) {
      int capacity = ((IndexColorModel)colorModel).getMapSize();
      int offset = pixeloffset;
      for (int i = 0; i < height; i++) {
        int lastm;
        if (capacity <= 2) lastm = offset + (width + 7) / 8;
        else if (capacity <= 16) lastm = offset + (width + 1) / 2;
        else lastm = offset + pixelscan;
        for (int j = offset; j < lastm; j++) packedPixels[j] ^= 0xff;
        offset += pixelscan;
      }
      return;
    }
  }

  public    String toString() {
    long colors;
    if (colorModel instanceof IndexColorModel) colors = ((IndexColorModel)colorModel).getMapSize();
    else colors = 16777216L;
    return "Dimension: " + width + " x " + height + " pixel\r\n"
      + "Colors: " + colors + " (" + calcPixelSize() + " bits per pixel)\r\n"
      + "Resolution: " + horizDpi + " x " + vertDpi + " pixels per square inch\r\n"
      + "Page: " + page + "/" + numPages;
  }

  // methods for setting Image pixels

  /**
   setDimensions() public method. ImageConsumer implementation.
   @param w             Width of the memory image
   @param h             Height of the memory image
   */
  public    void setDimensions(int w, int h) {
    width = w;
    height = h;
  }

  /**
   setProperties() public method. ImageConsumer implementation.
   Called to set properties of the image from the image producer.
   @param ht_ Hashtable of properties
   */
  public    void setProperties(Hashtable ht_) {
    properties = ht_;
  }

  /**
   setColorModel() public method. ImageConsumer implementation.
   @param cm ColorModel
   @see    ColorModel
   */
  public    void setColorModel(ColorModel cm) {
    origColorModel = cm;

    // palettes of up to 16 entries are copied into an 8 bit IndexColorModel, 3 to 15 entries are extended to 16
    if (cm instanceof IndexColorModel && ((IndexColorModel)cm).getMapSize() <= 16) {
      int mapSize = ((IndexColorModel)cm).getMapSize();
      // A palette of 3 to 15 entries would make calcPixelSize return fewer than 4. Extending it to 16 gives 4, matching
      // the nibble packing. getReds fills only the original entries, so the added ones stay black.
      if (mapSize > 2 && mapSize < 16) mapSize = 16;
      byte reds[] = new byte[mapSize];
      byte greens[] = new byte[mapSize];
      byte blues[] = new byte[mapSize];
      ((IndexColorModel)cm).getReds(reds);
      ((IndexColorModel)cm).getGreens(greens);
      ((IndexColorModel)cm).getBlues(blues);
      byte [] bytePalette = new byte[mapSize*3];
      for (int i = 0; i < mapSize; i++) {
        bytePalette[i*3] = reds[i];
        bytePalette[i*3+1] = greens[i];
        bytePalette[i*3+2] = blues[i];
      }
      int transparency = ((IndexColorModel)cm).getTransparentPixel();
      if (transparency >= 0) {
        colorModel = new IndexColorModel(8, mapSize, bytePalette, 0, false, transparency);
      }
      else {
        colorModel = new IndexColorModel(8, mapSize, bytePalette, 0, false);
      }
    }
    else {
      int maxPixelSize = cm.getPixelSize();
      // A 1-bit direct model becomes a 2-entry palette, index 0 black and 1 white. origColorModel
      // is replaced too, so consumers get this palette with the forwarded pixels.
      if (maxPixelSize == 1 && cm instanceof DirectColorModel) {
        byte bytePalette[] = new byte[6];
        bytePalette[3] = (byte)0xff;
        bytePalette[4] = (byte)0xff;
        bytePalette[5] = (byte)0xff;
        colorModel = new IndexColorModel(8, 2, bytePalette, 0, false);
        origColorModel = colorModel;
      }
      else colorModel = cm;
    }
    return;
  }

  /**
   setPixels() public method. ImageConsumer implementation.
   Called to supply pixel values from the image producer.
   @param x                 x position
   @param y                 y position
   @param w                 width
   @param h                 height
   @param model             Color model
   @param pixels            Pixel array
   @param off               Offset of the first pixel in the array
   @param scansize          scansize
   @see    ColorModel
   */
  public    void setPixels(int x, int y, int w, int h, ColorModel model, byte [] pixels, int off, int scansize) {
    setPixels(x, y, w, h, model, pixels, intPixels, off, scansize);
  }

  /**
   setPixels() public method. ImageConsumer implementation.
   Called to supply pixel values from the image producer.
   @param x                 x position
   @param y                 y position
   @param w                 width
   @param h                 height
   @param model             Color model
   @param pixels            Pixel array
   @param off               Offset of the first pixel in the array
   @param scansize          scansize
   @see    ColorModel
   */
  public    void setPixels(int x, int y, int w, int h, ColorModel model, int []pixels, int off, int scansize) {
    setPixels(x, y, w, h, model, bytePixels, pixels, off, scansize);
  }

  void setPixels(int x, int y, int w, int h, ColorModel model, byte [] bytePix, int []intPix, int off, int scansize) {
    int isize = model.getPixelSize();

    // The delivery's model is adopted when none is set yet, or when an indexed model meets direct
    // pixels of a different size.
    if ((colorModel == null || isize != colorModel.getPixelSize()) &&
      (colorModel == null || colorModel instanceof IndexColorModel && model instanceof DirectColorModel)
    ) setColorModel(model);
    int capacity = 0;

    // Blocks starting outside the image are dropped without forwarding; the rest are clipped at
    // the right and bottom edges.
    if (x < 0 || x >= width || y < 0 || y >= height) return;
    if (x+w > width) w = width-x;
    if (y+h > height) h = height-y;

    // fill data into Image memory source representation
    if (imgComponent != null) {
      // With an image component, pixels are not stored; they are only forwarded to the consumers
      // registered in initConsumption.
      if (!imgComponentIsConsumer) initConsumption(model);
    }
    else {
      // Storage is allocated on the first delivery, sized by setDimensions. Capacity picks the
      // layout: ints above 8 bits, packed for up to 16 palette entries, otherwise one byte per
      // pixel.
      capacity = initMemAndConsumption(model, isize, capacity);

      if (isize > 8) {
        for (int i = 0; i < h; i++) {
          System.arraycopy(intPix, off+i*scansize, intPixels, (y+i)*pixelscan+x, w);
          gaugeVal += w;
        }
      }
      else if (capacity > 0 && capacity <= 16) {
        switch (capacity) {
          case 2:
            for (int i = 0; i < h; i++) {
              int maskbit = 0x80;
              int mask = 0;
              // Bits are written from bit 7 of byte x/8, so a block is expected to start at a
              // multiple of 8.
              int m2 = (y+i)*pixelscan + x/8;
              int k2 = off + i*scansize + w - (w % 8);
              if (bytePix != null) {
                for (int j = off + i*scansize; j < k2; j++ ) {
                  // Pixel values must be 0 or 1, since they are shifted unmasked. The
                  // for-increment plus seven j++ advance 8 pixels per byte.
                  packedPixels[m2++] = (byte)( bytePix[j++] << 7 | bytePix[j++] << 6 | bytePix[j++] << 5 | bytePix[j++] << 4
                    | bytePix[j++] << 3 | bytePix[j++] << 2 | bytePix[j++] << 1 | bytePix[j]);
                }
              }
              else {
                for (int j = off + i*scansize; j < k2; j++ ) {
                  packedPixels[m2++] = (byte)( intPix[j++] << 7 | intPix[j++] << 6 | intPix[j++] << 5 | intPix[j++] << 4
                    | intPix[j++] << 3 | intPix[j++] << 2 | intPix[j++] << 1 | intPix[j]);
                }
              }

              // Fewer than 8 pixels remain, so maskbit never reaches 0 here, and the partial byte
              // is written once after the loop.
              int lim = off + i*scansize + w;
              if (k2 < lim) {
                for (int j = k2; j < lim; j++) {
                  if (bytePix != null) {
                    if (bytePix[j] != 0) mask |= maskbit;
                  }
                  else if (intPix[j] != 0) mask |= maskbit;
                  if ((maskbit >>= 1) == 0) {
                    packedPixels[m2++] = (byte)mask;
                    maskbit = 0x80;
                    mask = 0;
                  }
                }
                if (maskbit > 0) packedPixels[m2++] = (byte)mask;
              }
              gaugeVal += w;
            }
            break;

          default:
            for (int i = 0; i < h; i++) {
              int m2 = (y+i)*pixelscan + x/2;
              int k2 = off + i*scansize + w - (w % 2);
              // Two pixels per byte, the even pixel in the high nibble. Values must be below 16
              // because the high one is not masked.
              for (int k = off + i*scansize; k < k2; k++) packedPixels[m2++] = (byte)(bytePix[k++] << 4 | (bytePix[k] & 0x0f) );
              // For an odd width the low nibble of the last byte stays 0.
              if ((w % 2) > 0) packedPixels[m2] = (byte)(bytePix[k2] << 4);
              gaugeVal += w;
            }
            break;
        }
      }
      else {
        for (int i = 0; i < h; i++) {
          System.arraycopy(bytePix, off+i*scansize, bytePixels, (y+i)*pixelscan+x, w);
          gaugeVal += w;
        }
      }

      // imageComplete trims height to maxHeight, the rows actually delivered.
      if (y+h > maxHeight) maxHeight = y+h;
    }

    // report to all registered ImageConsumers if any
    Enumeration e = theConsumers.elements();
    while (e.hasMoreElements()) {
      ImageConsumer ic = (ImageConsumer)e.nextElement();
      if (bytePix != null) {
        ic.setPixels(x, y, w, h, model, bytePix, off, scansize);
      }
      else ic.setPixels(x, y, w, h, model, intPix, off, scansize);
    }
    // The abort flag is checked after each delivery, so it takes effect on the next block.
    if (aborted) {
      width = height = 0;
      errorMsg = ErrorMessages.userInterruptMessage;
      producer.removeConsumer(this);

      e = theConsumers.elements();
      while (e.hasMoreElements()) {
        ImageConsumer ic = (ImageConsumer)e.nextElement();
        if (isConsumer(ic)) ic.imageComplete(ImageConsumer.IMAGEERROR);
      }

      if (producer.isConsumer(this)) {
        // While the producer still holds this consumer, throwing an Error unwinds its delivery.
        // Otherwise producer is cleared, which ends the waits for completion.
        throw new Error(errorMsg);
      }
      else {
        producer = null;
      }
    }
    return;
  }

  /**
   imageComplete() public method. ImageConsumer implementation.
   @param status Status of image output
   */
  public    void imageComplete(int status) {
    Enumeration e = theConsumers.elements();
    while (e.hasMoreElements()) {
      ImageConsumer ic = (ImageConsumer)e.nextElement();
      ic.imageComplete(status);
    }

    if ((status & ImageConsumer.IMAGEERROR) != 0) {
      if (producer instanceof TiffImageProducer) {
        errorMsg = ((TiffImageProducer)producer).getErrorMessage();
      }
      else if (producer instanceof BmpImageProducer) {
        errorMsg = ((BmpImageProducer)producer).getError();
      }
    }
    // STATICIMAGEDONE (3) contains both bits, so a finished static image detaches the producer,
    // just as an error does. A null producer makes isComplete true and releases the waiting
    // methods.
    if ((status & (ImageConsumer.IMAGEERROR | ImageConsumer.SINGLEFRAMEDONE)) != 0) {
      producer.removeConsumer(this);
      producer = null;
    }

    // Example: 1000 rows announced and 600 delivered leave height 600.
    if (maxHeight < height) height = maxHeight;
  }

  /**
   run() public method. Runnable implementation. Starts the production of the producer if any.
   */
  public    void run() {
    if (producer != null) producer.startProduction(this);
  }

  /**
   abort() public method. Makes the next pixel delivery abort the image.
   */
  public    void abort() {
    aborted = true;
  }

  public    synchronized void addConsumer(ImageConsumer ic) {
    if (!theConsumers.contains(ic)) {
      theConsumers.addElement(ic);
      requestTopDownLeftRightResend(ic);
    }
  }

  public    void startProduction(ImageConsumer ic) {
    addConsumer(ic);
  }

  /**
   requestTopDownLeftRightResend() public method. ImageProducer implementation.
   Sends the pixels already present to the consumer.
   @param ic ImageConsumer in context
   */
  public    void requestTopDownLeftRightResend(ImageConsumer ic) {
    try {
      initConsumer(ic);
      // Stored pixels are sent only once production has ended. Until then a new consumer gets
      // later blocks through the forwarding in setPixels.
      if (producer == null) {
        if (isConsumer(ic)) sendPixels(ic, 0, 0, width, height);
        if (isConsumer(ic)) {
          ic.imageComplete(animating ? ImageConsumer.SINGLEFRAMEDONE : ImageConsumer.STATICIMAGEDONE);
          if (!animating && isConsumer(ic)) {
            removeConsumer(ic);
          }
        }
      }
    }
    catch (Exception ex) {
      if (isConsumer(ic)) ic.imageComplete(ImageConsumer.IMAGEERROR);
    }
  }

  /**
   isConsumer() public method. Checks whether the ImageConsumer is registered.
   @param ic ImageConsumer to check for
   @see Vector
   */
  public synchronized boolean isConsumer(ImageConsumer ic) {
    return theConsumers.contains(ic);
  }

  /**
   removeConsumer() public method. Removes the ImageConsumer from the registered consumers.
   @param ic ImageConsumer to remove
   @see Vector
   */
  public synchronized void removeConsumer(ImageConsumer ic) {
    theConsumers.removeElement(ic);
  }

  /**
   Send the pixels of a region of the image to a consumer.
   @param ic ImageConsumer to fill with pixels
   @param oxoff X offset
   @param oyoff Y offset
   @param ofwidth Width of the region
   @param ofheight Height of the region
   */
  void sendPixels(ImageConsumer ic, int oxoff, int oyoff, int ofwidth, int ofheight) {
    int oi = pixeloffset+pixelscan*oyoff+oxoff;
    // rows are sent in blocks of 16
    int blocksEnd = oyoff+(ofheight-ofheight%16);
    // Example: ofheight 40 is sent as two blocks of 16 rows, then 8 rows.
    int rowsEnd = oyoff+ofheight;

    boolean obackground = useProdGauge;
    if (obackground) {
      try {
        Thread.sleep(50);
      }
      catch (InterruptedException ex) {
        // nothing
      }
    }

    if (isConsumer(ic)) {
      if (bytePixels != null) {
        if (obackground) {
          int blockSize = pixelscan*16;
          byte [] block = new byte[blockSize];
          int i;
          for (i = oyoff; i < blocksEnd; i += 16) {
            // The block is copied so the consumer gets a buffer starting at offset 0; it spans
            // pixelscan*16 elements from oi.
            System.arraycopy(bytePixels, oi, block, 0, blockSize);
            ic.setPixels(oxoff, i, ofwidth, 16, colorModel, block, 0, pixelscan);
            oi += blockSize;
          }
          if (rowsEnd-blocksEnd > 0) ic.setPixels(oxoff, i, ofwidth, ofheight+oyoff-blocksEnd, colorModel, bytePixels, oi, pixelscan);
          return;
        }
        ic.setPixels(oxoff, oyoff, ofwidth, ofheight, colorModel, bytePixels, oi, pixelscan);
      }
      else if (intPixels != null) {
        int i;
        for (i = oyoff; i < blocksEnd; i += 16) {
          ic.setPixels(oxoff, i, ofwidth, 16, colorModel, intPixels, oi, pixelscan);
          oi += pixelscan*16;
        }
        if (rowsEnd-blocksEnd > 0) ic.setPixels(oxoff, i, ofwidth, ofheight+oyoff-blocksEnd, colorModel, intPixels, oi, pixelscan);
      }
      else if (packedPixels != null) {
        // packed rows are unpacked into one byte per pixel before sending
        byte [] rowPixels = new byte[width];
        int cPixelSize = calcPixelSize();
        // Offsets count pixels. pixelscan bytes hold pixelscan*8/cPixelSize of them; for example,
        // 13 bytes at 1 bit give 104 per row.
        int bitOffset = oxoff+oyoff*pixelscan*8/cPixelSize;
        int bitOffsetInc = pixelscan*8/cPixelSize;

        for (int i = oyoff; i < ofheight+oyoff; i++) {
          // only 1 and 4 bit pixels are unpacked
          switch (cPixelSize) {
            case 1:
              RowUnpacker.unpackBitRow(packedPixels, pixeloffset, bitOffset, rowPixels, 0, width);
              break;

            case 4:
              RowUnpacker.unpackNibbleRow(packedPixels, pixeloffset, bitOffset, rowPixels, 0, width);
              break;

            default:
              break;
          }
          bitOffset += bitOffsetInc;

          // One unpacked row per call, reusing the same buffer.
          ic.setPixels(0, i, width, 1, colorModel, rowPixels, 0, width);
        }
      }
    }
    return;
  }

  void initConsumption(ColorModel model) {
    pixeloffset = 0;
    horizDpi = 120;
    vertDpi = 120;

    if (imgComponent != null) {
      //Let the image component register itself as consumer
      int osize = theConsumers.size();
      Image oimg = toolkit.createImage(this);
      imgComponent.fitInImage(oimg, new Dimension(width, height), scaleHint);

      // wait till a new consumer has been added
      while (theConsumers.size() <= osize) {
        try {
          Thread.sleep(50);
        }
        catch (InterruptedException ie) {
          ;
        }
      }
      // and till no further consumers are added
      do {
        osize = theConsumers.size();
        try {
          Thread.sleep(50);
        }
        catch (InterruptedException ie) {
          ;
        }
      }
      while (theConsumers.size() > osize);
      imgComponentIsConsumer = true;
    }
  }

  /**
   * Allocates pixel storage on the first delivery and returns the palette capacity the caller uses
   * to pick the layout. The passed capacity is replaced for models up to 8 bits and returned
   * unchanged otherwise.
   */
  int initMemAndConsumption(ColorModel model, int isize, int capacity) {
    if (isize <= 8) {
      if (model instanceof DirectColorModel && isize == 1) {
        capacity = 2;
      }
      else {
        // Models up to 8 bits, other than a 1-bit direct model, must be IndexColorModel here.
        capacity = ((IndexColorModel)model).getMapSize();
      }

      if (capacity > 16) {
        if (bytePixels == null) {
          try {
            bytePixels = new byte[width*height];
          }
          catch (OutOfMemoryError oome) {
            // The size is zeroed and the message kept before rethrowing, so the image reads as
            // empty.
            errorMsg = oome.toString();
            width = height = 0;
            throw oome;
          }
          pixelscan = width;
          // we initialize consumers only when image data are ready to be processed
          initConsumption(model);
        }
      }
      else if (packedPixels == null) {
        // Example row sizes: width 10 takes 2 bytes at 1 bit and 5 bytes at 4 bits.
        if (capacity == 2) {
          pixelscan = (width+7)/8;
        }
        else if (capacity <= 16) {
          pixelscan = (width+1)/2;
        }

        try {
          packedPixels = new byte[pixelscan*height];
        }
        catch (OutOfMemoryError oome) {
          errorMsg = oome.toString();
          width = height = 0;
          throw oome;
        }
        RowUnpacker.buildBitLookup();
        // we initialize consumers only when image data are ready to be processed
        initConsumption(model);
      }
    }
    else if (intPixels == null) {
      try {
        intPixels = new int[width*height];
      }
      catch (OutOfMemoryError oome) {
        errorMsg = oome.toString();
        width = height = 0;
        throw oome;
      }
      pixelscan = width;
      // we initialize consumers only when image data are ready to be processed
      initConsumption(model);
    }
    return capacity;
  }

  /**
   Reverse the pixel order of a packed row using the given byte table.
  */
  void reversePackedRow(byte []bb, int cPixelSize, int iwidth, byte []reverseTable) {
    int lim = bb.length-1;
    int i = lim;
    int middle = lim/2;

    // Bytes are swapped from both ends and each is translated through the table. For an odd length
    // the middle byte meets itself and is translated once.
    for (int j = 0; j <= middle; j++) {
      int w = bb[j];
      bb[j] = reverseTable[bb[i] & 0xff];
      bb[i] = reverseTable[w & 0xff];
      i--;
    }

    // we shift bits to the left by the remainder of bits per row of pixels
    int shift = 8-iwidth*cPixelSize%8;
    if (shift != 8) {
      for (int j = 0; j < lim; j++) {
        int value = (bb[j] & 0xff) << 8;
        value += (bb[j+1] & 0xff);
        // Each byte keeps its own low bits moved up and takes the top shift bits of the next byte.
        bb[j] = (byte)(value << shift >> 8);
      }
      bb[lim] = (byte)(((bb[lim] & 0xff) << 8) << shift >> 8);
    }

    return;
  }

  // Table reversing the bit order of a byte
  byte [] makeReversedBits() {
    byte []table = new byte[256];
    int i = 0;
    do {
      int value = (i & 1) << 7;
      value += (i & 2) << 5;
      value += (i & 4) << 3;
      value += (i & 8) << 1;
      value += (i & 0x10) >> 1;
      value += (i & 0x20) >> 3;
      value += (i & 0x40) >> 5;
      table[i] = (byte)(value + ((i & 0x80) >> 7));
    }
    while (++i < 0x100);

    return table;
  }

  // Table swapping the two nibbles of a byte
  byte [] makeSwappedNibbles() {
    int value;
    byte table [];
    int i = 0;

    table = new byte[0x100];
    do {
      value = (i & 0x0f) << 4;
      value += (i & 0xf0) >> 4;
      table[i] = (byte)value;
    }
    while (++i < 0x100);

    return table;
  }

  /**
   * table[i][b][k] has bit 7-i set when bit 7-k of b is set. Pixel k of a source byte goes to
   * position i of a rotated byte, i being the source row within a group of 8.
   */
  byte [][][] makeRotatedBits() {
    byte table[][][] = new byte[8][256][8];

    int i = 0;
    int marker = 128;
    do {
      int j = 0;
      do {
        int marker2 = 128;

        for (int ic = 0; ic < 8; ic++) {
          if ((j & marker2) != 0) table[i][j][ic] = (byte)marker;
          else table[i][j][ic] = 0;
          marker2 >>= 1;
        }
      }
      while (++j < 0x100);
      marker >>= 1;
    }
    while (++i < 8);

    return table;
  }

  /**
   * Entry k takes nibble k of b, high nibble first, and places it in the high nibble for i 0 and
   * in the low nibble for i 1.
   */
  byte [][][] makeRotatedNibbles() {
    byte table[][][] = new byte[2][256][2];

    int i = 0;
    do {
      int j = 0;
      do {
        int marker = 0xf0;

        for (int ic = 0; ic < 2; ic++) {
          int value = j & marker;
          if (ic == 1) value <<= 4;
          if (i == 0) table[i][j][ic] = (byte)value;
          else table[i][j][ic] = (byte)(value >> 4);
          marker >>= 4;
        }
      }
      while (++j < 0x100);
    }
    while (++i < 2);

    return table;
  }
}
