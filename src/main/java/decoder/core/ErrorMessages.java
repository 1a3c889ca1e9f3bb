/*
 * Holds the program's user-visible strings as public static String fields: menu and dialog labels,
 * status and error messages, and long multi-line help, licensing and ordering texts. None of the
 * fields is final, so other code can replace any of them at run time. Several texts are built when
 * the class is initialized by concatenating fields declared earlier. Those built texts keep the
 * values they had at that moment, so a later assignment to a source field does not reach them.
 * Within these files, ParamUtil and StreamReader read a few of the fields for exception messages
 * and dialog titles.
 */
package decoder.core;

/**
 * <PRE>
 * Class for error messages and user interface texts
 * </PRE>
 *
 */
public class ErrorMessages
{
  /**
   * Concatenated into licensingInfo, orderByCheckText and softwareInfoText when the class
   * initializes. It must stay declared above them, because Java rejects a simple-name forward
   * reference in a field initializer. Assigning a new value later leaves those three texts
   * unchanged.
   */
  public static String homeUrl ="http://www.imaging-toolkit.example";
  public static String thankYouMessage =
     "Thank you for using the TIFFY Java Toolkit!\r\n\r\n";
  /**
   * In the multi-line texts each line ends in \r\n, and each paragraph ends in a second \r\n.
   */
  public static String trialMessage =
     "This is a fully functional unregistered version for evaluation use,\r\n"+
     "the registered version does not display this message. Using this\r\n"+
     "software longer than the trial period of 30 days requires purchase\r\n"+
     "of a license.\r\n\r\n";
  /**
   * Assembled once, at class initialization, from literal lines plus the value homeUrl has at that
   * moment, which goes on its last line.
   */
  public static String licensingInfo =
      "Licensing the TIFFY Java Toolkit\r\n\r\n"+
      "You may choose between royalty based pricing and a royalty free\r\n"+
      "company licence that allows to install/distribute your application\r\n"+
      "using the Tiffy Toolkit for Java library classes in byte code\r\n"+
      "embedded in the context of your application on an unlimited number of\r\n"+
      "servers for an unlimited number of users without additional\r\n"+
      "license fees.\r\n"+
      "In order to request details about pricing or to get an offer, please\r\n"+
      "send an e-mail to\r\n\r\n"+
      "            info@imaging-toolkit.example\r\n\r\n"+
      "or write to\r\n\r\n"+
      "            Sample Imaging Ltd\r\n"+
      "            Sample Street 1\r\n"+
      "            D-00000 Sampletown\r\n"+
      "            (GERMANY)\r\n\r\n"+
      "or fax to +49 0000 000 000.\r\n\r\n"+
      "For latest information please refer to the TIFFY home page: \r\n"+
      "            "+homeUrl+"\r\n";
  /**
   * Points the user to a 'home=' startup parameter. ParamUtil.retrieveProgramPath lets a non-empty
   * home argument replace the program path it would otherwise find, and StreamReader uses that
   * path as the base for its file-system lookups. Unlike most texts here, it has no closing line
   * break.
   */
  public static String resourceNotFoundMessage =
     "Resource not found - please use parameter 'home=',\r\n"+
     "if program is not started from its home directory";
  public static String errorLabel ="Error";
  public static String fileMenuLabel ="File";
  public static String openLabel ="Open";
  public static String newLabel  ="New";
  public static String editLabel  ="Edit";
  public static String creatingLabel =
      "creating";
  public static String openNewWindowLabel =
      "Open new window";
  public static String slideshowLabel =
      "slideshow";
  public static String presentationLabel =
      "presentation";
  public static String titleLabel =
      "title";
  public static String saveLabel ="Save";
  public static String downloadLabel ="Download";
  public static String printLabel ="Print";
  public static String printViewLabel ="Print current view";
  public static String closeLabel ="Close";
  public static String closeAllLabel ="Close all";
  public static String viewLabel  ="View";
  /**
   * The run of spaces pads the label out to its final character, 1. That is the key
   * viewFunctionsHelpText lists for the original 1:1 view, so changing the wording means
   * re-padding it to keep the key at the end.
   */
  public static String viewActualSizeLabel  ="View 1:1                                      1";
  /**
   * Ends with 0, the key viewFunctionsHelpText gives for proportional zoom to window.
   */
  public static String fitWindowLabel ="Fit in window                             0";
  public static String fitHorizontalLabel ="Fit horizontally";
  /**
   * This label and zoomOutLabel end with + and -, the zoom keys listed in viewFunctionsHelpText.
   */
  public static String zoomInLabel ="Zoom in                                       +";
  public static String zoomOutLabel ="Zoom out                                     -";
  public static String navigationLabel =
      "Navigation";
  /**
   * Ends with #, listed in viewFunctionsHelpText as the key for smooth scaling.
   */
  public static String antialiasingLabel ="Antialiasing (scale smooth)   #";
  public static String annotationsLabel ="Annotations";
  /**
   * Ends with F, the fullscreen and slideshow key from viewFunctionsHelpText.
   */
  public static String fullscreenLabel =
      "Fullscreen / Slideshow            F";
  /**
   * This label and pageBackLabel end with > and <, which viewFunctionsHelpText lists for next and
   * previous page in a multi-page TIFF file.
   */
  public static String pageForwardLabel ="Page forward                              >";
  public static String pageBackLabel ="Page back                                  <";
  public static String informationLabel =
      "Information";
  public static String transformLabel ="Transform";
  public static String invertLabel ="Invert        I";
  public static String rotate90Label ="90\u00b0 Rotation";
  public static String rotate180Label ="180\u00b0 Rotation";
  public static String rotate270Label ="270\u00b0 Rotation";
  public static String mirrorHorizontalLabel =
      "mirror  horizontal";
  public static String flipVerticalLabel ="flip vertical";
  public static String helpLabel ="Help";
  public static String aboutLabel ="About";
  public static String openNewFileLabel ="Open new file";
  public static String openWithPreviewLabel =
      "Open with preview";
  public static String openNewWindowPreviewLabel =
      "Open new window with preview";
  public static String pngFormatLabel ="PNG format";
  public static String availableSoonMessage =
     "Available soon!";
  /**
   * Lowercase and without a subject, because lzwCompressionMessage appends it after its own words.
   * For that reason it must stay declared above that field.
   */
  public static String notSupportedYetMessage =
      "not yet supported, but coming soon!";
  public static String activatedByDefaultLabel =
      "activated by default";
  public static String bilevelImagesLabel =
      "for bilevel (b/w) images";
  /**
   * ParamUtil.getResourceAsByteArray puts this text, a colon, a space and the file name into the
   * IOException it throws when a resource cannot be opened, e.g. "File not found or error reading:
   * x.gif".
   */
  public static String fileErrorMessage =
      "File not found or error reading";
  public static String sendingImageMessage =
      "Sending image";
  public static String userInterruptMessage =
      "User interrupt";
  public static String loadingFileMessage =
      "Loading file";
  public static String fileNotFoundMessage =
      "File not found";
  public static String unknownFormatMessage =
     "Unknown file format";
  public static String unsupportedCompressionMessage =
     "Unsupported compression";
  /**
   * Becomes "LZW compression not yet supported, but coming soon!" at class initialization.
   * Reassigning notSupportedYetMessage later does not change it.
   */
  public static String lzwCompressionMessage = "LZW compression "+notSupportedYetMessage;
  public static String unsupportedColorDepthMessage =
     "Unsupported color depth";
  public static String loadingNetworkMessage =
      "Loading file from network...";
  public static String interruptedMessage =
      "interrupted";
  public static String javaVmLabel =
     "Your Java VM";
  public static String javaVmVendorLabel =
     "Vendor of your Java VM";
  public static String yesLabel ="Yes";
  public static String noLabel ="No";
  public static String cancelLabel ="Cancel";
  public static String okLabel ="OK";
  public static String deleteLabel ="Delete";
  public static String addToListLabel ="Add to list";
  public static String removeFromListLabel =
      "Remove from list";
  public static String clearListLabel ="Clear list";
  public static String filenameLabel ="Filename";
  public static String filesLabel ="Files";
  public static String directoryLabel ="directory";
  public static String subdirectoriesLabel =
      "Subdirectories";
  public static String driveLabel ="Drive";
  public static String pathnameLabel ="Pathname";
  public static String fileInformationLabel =
      "File information";
  public static String dateLabel ="Date";
  public static String parentLabel ="parent";
  public static String terminatedLabel ="terminated";
  public static String secondsLabel ="sec.";
  public static String scaleToScreenLabel =
      "scale to screen";
  public static String pageLabel ="page";
  public static String repetitiveLabel ="repetitive";
  public static String smoothLabel ="smooth";
  public static String fastLabel ="fast";
  public static String sizeLabel ="Size";
  public static String showPreviewLabel =
      "Show preview image";
  public static String showCatalogLabel =
      "Show image catalog";
  public static String printingLabel =
      "printing";
  public static String printingTitleLabel =
      "Printing";
  public static String java11EventModelLabel =
      "Java 1.1 Event Model";
  /**
   * The trailing space leaves room for a word appended after it. notSupportedVmMessage below has
   * its space at the start instead, for text placed in front of it.
   */
  public static String vmNotSupportMessage =
      "This Java virtual machine does not support ";
  public static String installJava11Message =
      "Please install Java 1.1 or higher.";
  public static String installJava12Message =
      "Please install Java 1.2 or higher.";
  public static String notSupportedVmMessage =
      " not supported with this Java VM.";
  public static String printAreaLabel =
     "Print area";
  public static String securityLabel ="Security";
  /**
   * Ends with "for " and a space, so it reads as a sentence only with the missing right appended.
   * licenseNotPossibleMessage likewise starts with a space, for a word placed before it.
   */
  public static String appletRightsMessage =
     "Applet has no sufficient rights for ";
  public static String listingFilesLabel ="listing files";
  public static String trialInfoLabel =
      "Trial Software Info";
  public static String licenseInfoLabel =
     "License and ordering information";
  /**
   * Used twice inside orderByCheckText to frame the order form, so it must be declared before that
   * field.
   */
  public static String separatorLine =
      "____________________________________________________________";
  public static String thankYouViewMessage =
      "Thank you for using Tiffy View Java Edition!\r\n\r\n";
  /**
   * Same wording as trialMessage except for its last line, which here leads into the ordering
   * options in orderByCheckText instead of closing the paragraph.
   */
  public static String trialOrderingMessage =
      "This is a fully functional unregistered version for evaluation use,\r\n"+
      "the registered version does not display this message. Using this\r\n"+
      "software longer than the trial period of 30 days requires purchase\r\n"+
      "of a license. The following ordering options are available:\r\n\r\n";
  /**
   * Built at class initialization from literals, homeUrl and separatorLine. The part between the
   * two separator lines is a plain-text order form with underscore blanks, and the closing note
   * tells the user to copy it through the clipboard.
   */
  public static String orderByCheckText =
      "Ordering by Check\r\n\r\n"+
      "To order by check, send the order form (see below) and a check to\r\n"+
      "            Sample Imaging Ltd\r\n"+
      "            Sample Street 1\r\n"+
      "            D-00000 Sampletown\r\n"+
      "            (GERMANY)\r\n"+
      "Payments accepted in German currency (DEM)"+
      " or Euro (EUR), or you can\r\nsend international postal money orders in DEM/EUR"+
      ".\r\n\r\n"+
      "Purchase Orders\r\n\r\n"+
      "Purchase orders (net 30 days) are accepted from government and\r\n"+
      "accredited educational institutions and major corporations, provided\r\n"+
      "that they are submitted on purchase order forms with a purchase order\r\n"+
      "number. Please be sure to include the standard Tiffy order form with\r\n"+
      "your purchase order, and send it to the address listed above,\r\n"+
      "or fax it to +49 0000 000 000.\r\n\r\n"+
      "Immediate Online Delivery / Credit Card Orders\r\n\r\n"+
      "Immediate online delivery of registered copies of Tiffy will be\r\n"+
      "available soon for credit card orders placed via the Internet using\r\n"+
      "the Order link on the Tiffy home page:\r\n"+

      "                             "+homeUrl+"\r\n"+
      "You can place orders for delivery by postal mail or airmail using the\r\n"+
      "Internet order forms.\r\n\r\n"+
      "Pricing\r\n\r\n"+
      "Single user license:  EUR 29,-       / US$29.00\r\n"+
      "2 to 9 user:        EUR 22,-  each / US$22.00\r\n"+
      "10 to 24 user:      EUR 17,-  each / US$17.00\r\n"+
      "25 to 49 user:      EUR 14,-  each / US$14.00\r\n"+
      "50 to 99 user:      EUR 10,-  each / US$10.00\r\n"+
      "100 to 199 user:    EUR  7,-  each / US$ 7.00\r\n"+
      "200 to 499 user:    EUR  6,-  each / US$ 6.00\r\n"+
      "500 to 999 user:    EUR  3,80 each / US$ 3.80\r\n\r\n"+
      "Please add EUR 2,- for shipping (EUR 5,- / US$ 5,- outside Germany).\r\n"+
      "The prices include VAT (only aplied in Germany: currently 16%).\r\n"+
      "Latest prices available at "+homeUrl+".\r\n\r\n"+
      "There is a toolkit for developing your own applications\r\n\r\n"+
      "available as well.\r\n"+
      separatorLine+"\r\n\r\n"+
      "                                  ORDER FORM\r\n\r\n"+
      "To:\r\n"+
      "            Sample Imaging Ltd                  Fax: +49 0000 000 000\r\n"+
      "            Sample Street 1\r\n"+
      "            D-00000 Sampletown\r\n"+
      "            (GERMANY)\r\n\r\n\r\n"+
      "TIFFY View Java Edition ____ licenses at EUR _____ each = EUR ______\r\n\r\n"+
      "Payment by\r\n"+

      "        __ money order\r\n"+
      "        __ check\r\n"+
      "        __ postal money order\r\n\r\n"+
      "Name:         ______________________________________________\r\n\r\n"+
      "Company:   ______________________________________________\r\n\r\n"+
      "Street:         ______________________________________________\r\n\r\n"+
      "City, State, Zip:  _______________________________________\r\n\r\n"+
      "Country:      ______________________________________________\r\n\r\n"+
      "VAT ID:      _______________ (members of the European community)\r\n\r\n"+
      "Phone:      _____________________  Fax: __________________\r\n\r\n"+
      "eMail:          ______________________________________________\r\n\r\n"+
      "Date, signature:  _________________________________\r\n\r\n"+
      "How did you hear about Tiffy? _____________________________\r\n\r\n"+
      separatorLine+"\r\n\r\n"+
      "Note: Using Cut&Paste via the clipboard you can transfer this order form\r\n"+
      "to your favorite text editor and print it.\r\n";
   public static String registerLabel =
         "Register";
   public static String serialNumberLabel =
         "Serialnumber";
   public static String licenseOwnerLabel =
         "License owner";
   public static String organisationLabel =
         "Organisation";
   public static String acceptLabel ="Accept";
   public static String invalidLabel ="invalid";
   /**
    * Has no subject of its own; it reads as a sentence only after a field name placed in front of
    * it.
    */
   public static String notEmptyMessage =
         "must be not empty";
     public static String licenseNotPossibleMessage =
         " of license not possible.";
     public static String demoExpiredMessage =
         "Demo version is expired.";
     public static String keyMapLabel =
         "Key map";
     public static String viewFunctionsLabel =
         "View functions";
  /**
   * Documents the keys 1, 0, +, -, #, >, <, F and P. The first eight are the characters at the end
   * of the matching View and page labels above, so a key changed here should be changed there too.
   */
  public static String viewFunctionsHelpText =
     "The 'View' menu provides several functions to zoom, that can be\r\n"+
     "controlled by keys too:\r\n\r\n"+
     "Key         Scaling function\r\n\r\n"+
     "  1            original 1:1 view\r\n"+
     "  0            proportional zoom to window\r\n"+
     "  +            zoom in\r\n"+
     "  -            zoom out\r\n"+
     "  #            smooth scaling (antialiasing)\r\n"+
     "  >            Next page in multi document TIFF file\r\n"+
     "  <            Previous page in multi document TIFF file\r\n"+
     "  F            fullscreen view / slide show\r\n"+
     "  P            pause during slideshow\r\n\r\n"+
     "Zooming into a user defined area is possible by dragging with the mouse.\r\n\r\n"+
     "Scrolling functions:\r\n"+
     "The visible area can be moved using the cursor control keys,\r\n"+
     "page scrolling available with page up/down keys and Ctrl-arrow keys\r\n"+
     "Pos1/End, Ctrl-page up/down will jump to beginning/end of the image.\r\n\r\n"+
     "Note:\r\n"+
     "Smooth scaling allows a significant improvement of the display quality\r\n"+
     "especially for line drawings and scanned text documents, when the image\r\n"+
     "is scaled to a smaller size. Depending on the images size you may consider\r\n"+
     "delays.";
  /**
   * Like the other texts that use homeUrl, it holds the address value current at class
   * initialization.
   */
  public static String softwareInfoText =
     "Software based on Tiffy Toolkit for Java.\r\n"+
     "More information: "+homeUrl;
}
