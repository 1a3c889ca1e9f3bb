package decoder.image;

/**
 * class for exception handling
 */
public class DecoderException extends Exception {

    /**
     * default constructor
     */
    public DecoderException() {
        super("Error in image data coding");
    }

    /**
     * constructor with text for error message
     * @param s String
     */
    public DecoderException(String s) {
        // The detail follows the fixed prefix; a null detail appears as the word "null".
        super("Error in image data coding: " + s);
    }
}
