package decoder.image;

import decoder.core.ErrorMessages;

/**
 * unknown file format exception
 */
public class UnknownFileFormatException extends Exception {

    /**
     * default constructor
     */
    public UnknownFileFormatException() {
        super(ErrorMessages.unknownFormatMessage);
    }

    /**
     * constructor with text for error message
     * @param s String
     */
    public UnknownFileFormatException(String s) {
        // The detail is appended to the shared message after a colon; a null detail appears as
        // "null".
        super(ErrorMessages.unknownFormatMessage + ": " + s);
    }
}
