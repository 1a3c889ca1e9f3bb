package decoder.image;

import java.awt.image.ImageProducer;

/**
 * interface for observer patters used in image loading
 */
public interface ImgProdObserver {
    /**
     * Is informed about completed image processing.
     * @param source object that loads the image content
     * @param errMsg gives error message if image loading fails
     * @param imgInfo object that keeps all image information
     */
    public void imageProducerUpdate(ImageProducer source, String errMsg, ImageInfo imgInfo);
}
