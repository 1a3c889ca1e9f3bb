package decoder.utils;

import java.awt.Color;
import java.awt.Font;
import java.awt.Rectangle;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 *  The Annotations class is used for parsing annotations
 *  inserted by the user in order of ShapeList.
 *
 */

public class Annotations {

/**
< symbol
*/
static final char LT_CHAR = '<';
/**
> symbol
*/
static final char GT_CHAR = '>';
/**
/ symbol
*/
static final char SLASH_CHAR = '/';
/**
WIDTH key
*/
static final String WIDTH_KEY = "WIDTH";
/**
HEIGHT key
*/
static final String HEIGHT_KEY = "HEIGHT";
/**
SIZE key
*/
static final String SIZE_KEY = "SIZE";
/**
BOUNDS key
*/
static final String BOUNDS_KEY = "BOUNDS";
/**
RECT key
*/
static final String RECT_KEY = "RECT";
/**
FILLRECT key
*/
static final String FILLRECT_KEY = "FILLRECT";
/**
POLYLINE key
*/
static final String POLYLINE_KEY = "POLYLINE";
/**
FILLPOLYGON key
*/
static final String FILLPOLYGON_KEY = "FILLPOLYGON";
/**
OVAL key
*/
static final String OVAL_KEY = "OVAL";
/**
FILLOVAL key
*/
static final String FILLOVAL_KEY = "FILLOVAL";
/**
TEXT key
*/
static final String TEXT_KEY = "TEXT";
/**
MEMO key
*/
static final String MEMO_KEY = "MEMO";
/**
MODE key
*/
static final String MODE_KEY = "MODE";
/**
XOR value
*/
static final String XOR_VALUE = "XOR";
/**
  COLOR key
*/
static final String COLOR_KEY = "COLOR";
/**
  FONT key
*/
static final String FONT_KEY = "FONT";
/**
  RED value
*/
static final String RED_VALUE = "RED";
/**
  GREEN value
*/
static final String GREEN_VALUE = "GREEN";
/**
  BLUE value
*/
static final String BLUE_VALUE = "BLUE";
/**
  CYAN value
*/
static final String CYAN_VALUE = "CYAN";
/**
  MAGENTA value
*/
static final String MAGENTA_VALUE = "Magenta";
/**
  YELLOW value
*/
static final String YELLOW_VALUE = "YELLOW";
/**
  ORANGE value
*/
static final String ORANGE_VALUE = "ORANGE";
/**
  PINK value
*/
static final String PINK_VALUE = "PINK";
/**
  BLACK value
*/
static final String BLACK_VALUE = "BLACK";
/**
  GRAY value
*/
static final String GRAY_VALUE = "GRAY";
/**
  DARKGRAY value
*/
static final String DARKGRAY_VALUE = "DARKGRAY";
/**
  LIGHTGRAY value
*/
static final String LIGHTGRAY_VALUE = "LIGHTGRAY";
/**
WHITE value
*/
static final String WHITE_VALUE = "WHITE";

/**
  Bound of the ShapeList.
 */
Rectangle bounds = new Rectangle(0,0,1,1);

/**
  Collection of the parsed shapes.
*/
ShapeList shapes = new ShapeList();

/**
  Properties of the shapes.
*/
Properties properties;

/**
  Adds a rectangle to shapes.
  @param data Properties of the shape.
  @see parseShapes( String , String , String )
*/
void addRect( String data ) {
	// readGeometry also replaces the properties field, so it must run before getColor and getMode
	// read it below. Without a COLOR value the border is blue.
	Coordinate coord = readGeometry( data );
	RectShape rect = new RectShape( coord );
	rect.setBorderColor( getColor( properties , Color.blue ) );
	rect.setXorMode( getMode( properties ).equalsIgnoreCase( XOR_VALUE ) );
	shapes.addElement( rect );
}

/**
  Parses the bounds of ShapeList.
  @param data Coordinates symbolizing
  the bounds of the ShapeList.
  @see parseShapes( String , String , String )
*/
void parseBounds( String data ) {
	// WIDTH and HEIGHT become the bounds size. Values are truncated to int, so WIDTH=0.9 gives 0.
	// The bounds reach the list only in createShapeLists.
	Coordinate coord = readGeometry( data );
	bounds = new Rectangle( (int)coord.firstX ,
				(int)coord.firstY ,
				(int)coord.secondX ,
				(int)coord.secondY );
}

/**
  Creates polyline and adds it to shapes.
  @param data Properties of the shape.
  @param points Array containing the series of points.
  @see parseShapes( String , String , String )
*/
void addPolyline( String data , String points ) {
	// There is no readGeometry call here, so the properties field is set directly before getColor
	// and getMode read it. The default border is red.
	PolygonItem polygon = new PolygonItem(parsePoints( points ) );
	properties = parseProperties( data );
	polygon.setBorderColor( getColor( properties , Color.red ) );
	polygon.setXorMode( getMode( properties )
				.equalsIgnoreCase( XOR_VALUE ) );
	shapes.addElement( polygon );
}

/**
  Item of the properties is searched.
  @param properties Properties to be searched through.
  @return The mode value corresponding to mode key.
  @see addFillRect(String)
*/
String getMode( Properties properties ) {
	// The empty default means callers never get null. XOR is on only when MODE equals XOR, in any
	// case.
	return properties.getProperty( MODE_KEY,"" );
}

/**
  read point from properties.
  @param properties A properties defined by
  the structure, i.e., x, y
  ( "x1,y1").
  @return Followed by the two coordinates.
*/
DoublePoint readPoint( Properties properties ) {
	// Keys are upper case because parseProperties upper-cases them. A missing X or Y reads as 0.
	return new DoublePoint(getNumber( properties , "X" ),
				getNumber( properties , "Y" ));

}

/**
  Parse shapes from the str in order to provide
  all the necessary information for the creation
  of particular shapes.
  @param tag Tag of the shape
  @param data Properties of the shape
  @param str Coordinates of the shape
*/
void parseShapes( String tag , String data , String str) {
	// Delimiters are returned as tokens, so '<' and '>' arrive on their own and mark where tag
	// text starts and ends.
	StringTokenizer tokenizer =
	new StringTokenizer( str , LT_CHAR + "" + GT_CHAR , true );
	while (tokenizer.hasMoreTokens()) {
		tag = tokenizer.nextToken();
		String tagValue = tag.trim();
		// indexOf gives -1 for each absent char, so the sum exceeds -2 only when the token holds
		// '<' or '>'. Delimiter tokens and blank text between tags are skipped.
		if (((tag.indexOf(LT_CHAR) + tag.indexOf(GT_CHAR))>-2) ||
				tagValue.length() <= 0)
			continue;
		data = null;
		// Only a space splits the tag name from its attributes. A tab leaves them inside the name.
		int index = tag.indexOf(' ');
		if (index >= 0 ) {
			data = tag.substring(index + 1);
			tag = tag.substring( 0 , index );
		}
		StringBuffer sBuffer = new StringBuffer();
		// Consumes the '>' that ends the opening tag. Input that ends here throws
		// NoSuchElementException.
		tokenizer.nextToken();
		while( tokenizer.hasMoreTokens() ) {
			String value = tokenizer.nextToken();
			// The closing tag must be exactly '/' plus the name, ignoring case, with no spaces.
			// The '<' before it has already been collected and is cut off, so 'hi<' becomes 'hi'.
			// Without a closing tag the body runs to the end of the input.
			if (value.equalsIgnoreCase(SLASH_CHAR + tag)) {
					sBuffer.setLength(sBuffer.length()-1);
					break;
				}
			sBuffer.append(value);
		}
		String points = sBuffer.toString();
		// Tags may come in any order, and the last BOUNDS wins. An unknown tag's attributes are
		// dropped and its body is parsed again, so shapes nested in it join the same flat list.
		if (tag.equalsIgnoreCase(BOUNDS_KEY ))
			parseBounds(data);
		else if (tag.equalsIgnoreCase(RECT_KEY ))
			addRect(data);
		else if (tag.equalsIgnoreCase(FILLRECT_KEY ))
			addFillRect(data);
		else if (tag.equalsIgnoreCase( POLYLINE_KEY ))
			addPolyline(data , points);
		else if (tag.equalsIgnoreCase(FILLPOLYGON_KEY ))
			addFillPolygon(data , points);
		else if (tag.equalsIgnoreCase( OVAL_KEY ))
			addOval(data);
		else if (tag.equalsIgnoreCase( FILLOVAL_KEY ))
			addFillOval(data);
		else if (tag.equalsIgnoreCase( TEXT_KEY ))
			addText(data , points);
		else if (tag.equalsIgnoreCase( MEMO_KEY ))
			addMemo(data , points);
		else
			parseShapes(tag , data , points);
	} // tokens
}

/**
  Creates memo and adds it to shapes.
  @param data Properties of the shape.
  @param text The text data of the shape.
  @see addText( String , String )
*/
void addMemo( String data , String text) {
	// The border is always black whatever COLOR says. COLOR sets only the fill, which is yellow by
	// default.
	Coordinate coord = readGeometry( data );
	MemoShape memo = new MemoShape( coord );
	memo.setFillColor( getColor( properties , Color.yellow ) );
	memo.setBorderColor( Color.black );
	// FONT can only be one word, because parseProperties splits values on spaces.
	memo.setFont( new Font( properties.getProperty( FONT_KEY ,
						"SansSerif" ) , Font.PLAIN , 16 ));
	// A missing SIZE sets 0, not the 0.04 that the short MemoShape constructor uses.
	memo.setSize( getNumber( properties , SIZE_KEY ));
	memo.setText( text );
	memo.setXorMode( getMode( properties ).equalsIgnoreCase( XOR_VALUE ));
	shapes.addElement( memo );
}

/**
  Creates a filled polygon and adds it to shapes.
  @param data Properties of the shape.
  @param points Array containing the series of points.
  @see parseShapes( String , String , String )
*/
void addFillPolygon( String data , String points ) {
	// Only a fill colour is set, orange by default.
	PolygonItem polygon = new PolygonItem(parsePoints(points ));
	properties = parseProperties( data );
	polygon.setFillColor( getColor( properties , Color.orange) );
	polygon.setXorMode( getMode( properties )
				.equalsIgnoreCase( XOR_VALUE ) );
	shapes.addElement( polygon );
}

/**
  Creates oval and adds it to shapes.
  @param data Properties of the shape.
  @see parseShapes( String , String , String )
*/
void addOval( String data ) {
	Coordinate coord = readGeometry( data );
	OvalShape oval = new OvalShape( coord );
	// The default border is green.
	oval.setBorderColor( getColor( properties , Color.green ) );
	oval.setXorMode( getMode( properties ).equalsIgnoreCase( XOR_VALUE ) );
	shapes.addElement( oval );
}

/**
 Item of the properties is searched and returned
 in numerical form.
  @param properties Properties to be searched through.
  @param var Name of the key to look for.
  @return Numerical value corresponding to var key.
  @see addFillRect(String)
  @see parseShapes( String , String , String )
*/
double getNumber( Properties properties , String var ) {
	// A missing key reads as 0. A value that is not a number throws NumberFormatException.
	return Double.valueOf( properties.getProperty(var , "0") );
}

/**
  Parse points from points.
  @param points A String with the internal points
  of a polyline or polygon.
  @return Parsed points.
  @see parseShapes( String , String , String )
*/
PolyPoints parsePoints( String points ) {
	// Values are split on spaces, semicolons and line breaks, not on commas or tabs, and paired in
	// order: '1 2;3 4' gives (1,2) and (3,4). An odd last value is dropped, and a non-number
	// throws.
	StringTokenizer points_tokenizer = new StringTokenizer( points ,
					" ;\r\n\f" );
	boolean isFirst = true;
	double x = 0.0;
	double y;
	PolyPoints dpoints = new PolyPoints();
	while( points_tokenizer.hasMoreTokens() ) {
		y = Double.valueOf( points_tokenizer.nextToken() );
		if( isFirst )
			x = y;
		else {
			dpoints.add( x , y );
		}
		isFirst = !isFirst;
	} // while
	return dpoints;
}

/**
  Item of the data is parsed, given the
  structure "var var = value var = value".
  @param data Data to be parsed.
  @return The keys and values in the form of properties.
  @see addFillRect(String)
*/
Properties parseProperties( String data ) {
	// '=' and whitespace are both separators, so pairs go by position: 'X = 0.5 Y=0.2' gives X=0.5
	// and Y=0.2, but one missing value shifts every later pair. Keys are upper-cased and values
	// kept as written. A repeated key keeps its last value, and a trailing lone key is dropped.
	// Null data gives empty properties.
	Properties properties = new Properties();
	if( data != null ) {
		StringTokenizer dataParserTokenizer =
			new StringTokenizer( data , " =\t\r\n\f" );
		boolean isKey = true;
		String key = "null";
		while( dataParserTokenizer.hasMoreTokens() ) {
			String value = dataParserTokenizer.nextToken();
			if( isKey ) {
				key = value;
				isKey = false;
			} else {
				properties.put( key.toUpperCase() , value );
				isKey = true;
			}
		} // while
		return properties;
	} else
		return properties;
}

/**
  Creates filled rectangle and adds it to shapes.
  @param data Properties of the shape.
  @see parseShapes( String , String , String )
*/
void addFillRect( String data ) {
	Coordinate coord = readGeometry( data );
	RectShape fillrect = new RectShape( coord );
	// The default fill is cyan.
	fillrect.setFillColor( getColor( properties , Color.cyan ) );
	fillrect.setXorMode( getMode( properties )
				.equalsIgnoreCase( XOR_VALUE ) );
	shapes.addElement( fillrect );
}

/**
  Parses the tags included in the str
  in order to embody the annotation shapes
  in ShapeList.
  @param str String with annotations, as inserted by the user.
  @return shapes Collection of shapes that have been parsed.
*/
public ShapeList[] createShapeLists( String str ) {
	// Bounds are applied after parsing, so shapes before and after the BOUNDS tag get the same
	// transform. Without a BOUNDS tag the bounds are (0,0,1,1). Repeated calls add to the same
	// list.
	parseShapes( null , null , str );
	shapes.setBounds( bounds );
	return new ShapeList[] { shapes };
}

/**
  Returns the color corresponding to the color key
  of properties. If the key is missing or names no known
  color, colorDefault is returned.
  @param properties Properties of a specific annotation.
  @param colorDefault Color returned when no known color is given.
  @return The Color corresponding to the color key of properties.
*/
Color getColor( Properties properties , Color colorDefault ) {
	// Names match ignoring case, so MAGENTA matches despite the mixed-case constant. A missing or
	// unknown name gives colorDefault.
	String color_name = properties.getProperty( COLOR_KEY , "");
	if( color_name.equalsIgnoreCase( RED_VALUE ) )
		return Color.red;
	else if( color_name.equalsIgnoreCase( GREEN_VALUE ) )
		return Color.green;
	else if( color_name.equalsIgnoreCase( BLUE_VALUE ) )
		return Color.blue;
	else if( color_name.equalsIgnoreCase( CYAN_VALUE ) )
		return Color.cyan;
	else if( color_name.equalsIgnoreCase( MAGENTA_VALUE ) )
		return Color.magenta;
	else if( color_name.equalsIgnoreCase( YELLOW_VALUE ) )
		return Color.yellow;
	else if( color_name.equalsIgnoreCase( ORANGE_VALUE ) )
		return Color.orange;
	else if( color_name.equalsIgnoreCase( PINK_VALUE ) )
		return Color.pink;
	else if( color_name.equalsIgnoreCase( BLACK_VALUE ) )
		return Color.black;
	else if( color_name.equalsIgnoreCase( GRAY_VALUE ) )
		return Color.gray;
	else if( color_name.equalsIgnoreCase( DARKGRAY_VALUE ) )
		return Color.darkGray;
	else if( color_name.equalsIgnoreCase( LIGHTGRAY_VALUE ) )
		return Color.lightGray;
	else if( color_name.equalsIgnoreCase( WHITE_VALUE ) )
		return Color.white;
	else
		return colorDefault;
}

/**
  Creates filled oval and adds it to shapes.
  @param data Properties of the shape.
  @see parseShapes( String , String , String )
*/
void addFillOval( String data ) {
	Coordinate coord = readGeometry( data );
	OvalShape fillOval = new OvalShape( coord );
	fillOval.setFillColor( getColor( properties , new Color(96,255,0)) );
	fillOval.setXorMode( getMode( properties )
				.equalsIgnoreCase( XOR_VALUE ) );
	shapes.addElement( fillOval );
}

/**
  Parses label for type of shape and meaning.
  @param data Properties of the shape.
  @return The geometry of the shape in the form of coordinate.
  @see addRect(String)
*/
Coordinate readGeometry( String data ) {
	// Sets the properties field as a side effect, and the add methods read it afterwards for
	// colour, mode, font and size. Missing keys give 0.
	properties = parseProperties( data );
	DoublePoint p = readPoint( properties );
	double w = getNumber( properties , WIDTH_KEY );
	double h = getNumber( properties , HEIGHT_KEY );
	return new Coordinate( p.pointX , p.pointY , w , h );
}

/**
  Creates text and adds it to shapes.
  @param data Properties of the shape.
  @param text The text data of the shape.
  @see parseShapes( String , String , String )
*/
void addText( String data , String text) {
	// The font size is fixed at 16 here, and the SIZE value is passed separately. The fill
	// defaults to black.
	properties = parseProperties( data );
	DoublePoint point = readPoint( properties );
	Font font = new Font( properties.getProperty( FONT_KEY ,
						"SansSerif" ) , Font.PLAIN , 16 );
	TextItem txt = new TextItem( point.pointX , point.pointY , text ,
				font , getNumber( properties , SIZE_KEY ));
	txt.setFillColor( getColor( properties , Color.black ) );
	txt.setXorMode( getMode( properties ).equalsIgnoreCase( XOR_VALUE ) );
	shapes.addElement( txt );
}
}
