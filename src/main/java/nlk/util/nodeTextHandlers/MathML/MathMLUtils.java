/*
 * Parses MathML text into a tree of item objects, writes a tree back out as MathML, and converts
 * character entities to and from plain characters. Parsing splits the text at '<' into one shared
 * StringTokenizer. parseMLItemList looks up each tag name in MathMLTagMappings and hands the token
 * and the tokenizer to that prototype's parse method, which reads on through the tokenizer. Both
 * lookup tables are static and are filled lazily by initStaticVars, which parsing, encoding,
 * decoding and isMathML call first. getText produces text that parseMathML accepts again.
 */
package nlk.util.nodeTextHandlers.MathML;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Static helpers that parse MathML text into a tree of AbstractMLItem objects, write it back out,
 * and convert character entities such as "&lt;" to and from plain characters.
 */
public class MathMLUtils {
    /**
     * Returns null unless the text begins with MathMLStart exactly, namespace attribute included,
     * and ends with MathMLEnd. Otherwise it builds a top-level row, initializes it with the parsed
     * children and lays it out with vStyles.
     */
    public static AbstractMLItem parseMathML ( String sMathML, Vector vStyles ) {
        if ( !sMathML.startsWith ( MathMLStart ) ||
             !sMathML.endsWith ( MathMLEnd )         ) return ( null );

        // Strip the <math ...> start tag and line breaks; the end tag is matched as "/math>"
        String noEOLN = sMathML.substring ( MathMLStart.length() ).replace ( '\n', ' ' ).replace ( '\r', ' ' ).trim();

        // The end tag is left in the text, so its last token is "/math>", which ends the item
        // list. For example, "<mi>x</mi> </math>" splits into "mi>x", "/mi> " and "/math>".
        StringTokenizer stok = new StringTokenizer ( noEOLN, "<" );

        // The row is created before parsing because it is passed as the parent to each child's
        // parse call.
        MLRow mlRow = new MLRow ();
        Vector vMLItems = parseMLItemList ( "/math>", stok, mlRow );

        if ( vMLItems == null ) return ( null );

        mlRow.initialize ( vMLItems, null );
        mlRow.layoutItem ( vStyles );
        return ( mlRow );
    } // end of parseMathML method

    /**
     * Pads the item's text with single spaces between the math start and end tags. The result
     * keeps the prefix and suffix that parseMathML checks for.
     */
    public static String getText ( AbstractMLItem mitem ) {
          StringBuffer  mathML = new StringBuffer();
        mathML.append ( MathMLStart );
        mathML.append ( " " );
        mathML.append ( mitem.getText() );
        mathML.append ( " " );
        mathML.append ( MathMLEnd );
        return ( mathML.toString() );
    } // end of getText method

    public static AbstractMLItem insertMathML ( AbstractMLItem OriginalMathML, String MathMLtoInsert, int location, int selectionStart, int selectionEnd ) {

            return OriginalMathML;
    }


    public static AbstractMLItem insertText ( AbstractMLItem OriginalMathML, String textToInsert, int location, int selectionStart, int selectionEnd ) {

            return OriginalMathML;
    }


    /**
     * Reads sibling items until a token equals sEndTag after trimming, returning them in document
     * order. It returns null if the tokenizer is empty, a tag name is not registered, a child
     * fails to parse, or the tokens run out before the end tag.
     */
    public static Vector parseMLItemList ( String sEndTag, StringTokenizer stok, AbstractMLItem parent ) {
        initStaticVars ();
        if ( !stok.hasMoreTokens() ) {
            System.out.println ( "PARSE ERROR : ML List : no tokens in tokenizer" );
            return ( null );
        }

        String sTmp = stok.nextToken (), sTmp2 = "";
        Vector vMItems = new Vector ( 3 );
        StringTokenizer stok2 = null;
        AbstractMLItem mlItem = null;

        while ( !sTmp.equals( sEndTag ) ) {
            // The tag name is the text before the first space, '>' or '/', so "mfrac>" and
            // "none/>" give "mfrac" and "none".
            stok2 = new StringTokenizer ( sTmp, " >/" );
            sTmp2 = stok2.nextToken().trim();

            mlItem = ( AbstractMLItem ) MathMLTagMappings.get ( sTmp2 );
            if ( mlItem == null ) {
                System.out.println ( "PARSE ERROR : ML List : Invalid mItem - " + sTmp2 );
                return ( null );
            }
            // The registered object serves only as a prototype. Its parse receives the whole token
            // and the shared tokenizer, and this loop resumes at whatever token parse leaves
            // unread.
            mlItem = mlItem.parse ( sTmp, stok, parent );
            if ( mlItem == null ) {
                System.out.println ( "PARSE ERROR : ML List : Error Parsing - " + sTmp );
                return ( null );
            }
            vMItems.add ( mlItem );

            if ( stok.hasMoreTokens() ) sTmp = stok.nextToken().trim();
            else                        break;
        } // end of while loop

        if ( !sTmp.equals( sEndTag ) ) {
            System.out.println ( "PARSE ERROR : ML List : End Tag " + sEndTag + " not found" );
            return ( null );
        }
        return ( vMItems );
    } // end of parseMLItemList method

    /**
     * Replaces each character that appears as a value in MathMLCharacterMappings with its entity,
     * so "x<y>z" becomes "x&lt;y&gt;z".
     */
    public static String encodeSpecialCharacters ( String text ) {
        initStaticVars ();
        StringBuffer encoded = new StringBuffer ( text );

        String sKey = "", sValue = "";
        int index = -1;

        // escape each char like the ones found in the table.
        Enumeration en = MathMLCharacterMappings.keys();
        while ( en.hasMoreElements() ) {
            sKey = ( String ) en.nextElement();
            sValue = ( String ) MathMLCharacterMappings.get ( sKey );
            // Spaces map back from "&nbsp;". Skipping them here keeps interior spaces as they are,
            // and only the ends are converted below.
            if ( sValue.equals ( " " ) ) continue;

            // Each pass searches from the start again, so every occurrence of the character is
            // replaced.
            while ( -1 != ( index = encoded.indexOf ( sValue ) ) ) {
                encoded.replace ( index, index + sValue.length(), sKey );
            }
        } // end of while loop
        // leading and trailing spaces are kept as &nbsp;
        if ( encoded.length() > 0 ) {
            // Only the first and last characters are turned into &nbsp;, whether they are a space
            // or a no-break space (160). A one-character string "x" with a space gets one
            // replacement: after the first change the last character is ';'.
            if ( encoded.charAt ( 0 ) == ' ' ||
                 encoded.charAt ( 0 ) == (char) 160    )
                 encoded.replace ( 0, 1, "&nbsp;" );
            index = encoded.length() - 1;
            if ( encoded.charAt ( index ) == ' ' ||
                 encoded.charAt ( index ) == (char) 160  )
                 encoded.replace ( index, index + 1, "&nbsp;" );
        }
        return ( encoded.toString() );
    } // end of encodeSpecialCharacters method

    /**
     * Replaces each known "&name;" entity with its character, for example "a &lt; b" becomes "a <
     * b". Unknown entities stay as they are, and an entity preceded by a backslash is skipped, so
     * "\&lt;" is kept.
     */
    public static String decodeSpecialCharacters ( String MathMLString ) {
        initStaticVars ();
        StringBuffer text = new StringBuffer ( MathMLString );
        String sTmp = "";

        int fromIndex = 0, startIndex = -1, endIndex = -1;
        while ( fromIndex < text.length() &&
                -1 != ( startIndex = text.indexOf( "&", fromIndex ) ) &&
                -1 != ( endIndex = text.indexOf( ";", startIndex ) )    ) {
            try {
                sTmp = text.substring( startIndex, endIndex+1 );
                sTmp = ( String ) MathMLCharacterMappings.get( sTmp );
                if ( sTmp != null ) {
                    // A preceding backslash marks the entity as literal. Moving startIndex past
                    // the '&' makes the next search begin after it.
                    if ( startIndex-1 >= 0 && text.charAt(startIndex-1) == '\\' )
                        startIndex++;
                    else
                        text.replace ( startIndex, endIndex+1, sTmp );
                    // After a replacement the search resumes at the single inserted character, so
                    // the text that follows it is still scanned.
                    fromIndex = startIndex;
                }
                else {
                    // An unknown entity moves the search one character past its '&'. This lets a
                    // later '&' inside the same span still be found.
                    fromIndex = startIndex + 1;
                }
            } catch ( Exception xcp ) {
                System.out.println( "Error Parsing MathMLString: \'" +
                                                    MathMLString + "\'" );
                System.out.println( "  - fromIndex: " + fromIndex +
                                     " startIndex: " + startIndex  +
                                     " endIndex: "   + endIndex  );
                fromIndex = startIndex;
                xcp.printStackTrace();
            }

        } // end of while loop

        return ( text.toString() );
    } // end of decodeSpecialCharacters method


    /**
     * Registers or replaces the prototype under its own tag. Mappings added before the first
     * initStaticVars call are overwritten if they share a tag with a built-in item.
     */
    public static void addMathMLTagMapping ( AbstractMLItem MathMLObject ) {
        MathMLTagMappings.put ( MathMLObject.getMLTag(), MathMLObject );
    } // end of addMathMLTagMapping method


    /**
     * MathMLStart must match the input's start exactly, because parseMathML tests it with
     * startsWith.
     */
    public static final String MathMLStart = "<math xmlns=\"http://www.w3.org/1998/Math/MathML\">",
                              MathMLEnd = "</math>",
            MathMLNewLine = "<mspace linebreak=\"newline\"/>",
            MathMLNone    = "<none/>"; // MathML expects a <none/> tag on its own, not <none></none>

    /**
     * Maps entity names such as "&lt;" to the characters they stand for. This table drives both
     * encoding and decoding.
     */
    public static Hashtable MathMLCharacterMappings = new Hashtable ( 23 );
    /**
     * Maps tag names to prototype items whose parse methods create the parsed nodes. It is also
     * the set of names isMathML accepts.
     */
    public static Hashtable MathMLTagMappings       = new Hashtable ( 13 );

    /**
     * Set once initStaticVars has run. Later calls return at once.
     */
    protected static boolean _bAllInited             = false;


    /**
     * Registers the built-in item prototypes, each under the tag its getMLTag returns, and then
     * rebuilds the entity table. The tag table is added to without clearing, while the entity
     * table is cleared first.
     */
    protected static void initStaticVars () {
        if ( _bAllInited ) return; // will get run only 1x
        AbstractMLItem mitem = null;
        mitem = new MLRow       ();   MathMLTagMappings.put ( mitem.getMLTag(), mitem );
        mitem = new MLText      ();   MathMLTagMappings.put ( mitem.getMLTag(), mitem );
        mitem = new MLFenced    ();   MathMLTagMappings.put ( mitem.getMLTag(), mitem );
        mitem = new MLSpace     ();   MathMLTagMappings.put ( mitem.getMLTag(), mitem );
        mitem = new MLNone      ();   MathMLTagMappings.put ( mitem.getMLTag(), mitem );
        mitem = new MLFrac      ();   MathMLTagMappings.put ( mitem.getMLTag(), mitem );
        mitem = new MLRoot      ();   MathMLTagMappings.put ( mitem.getMLTag(), mitem );
        mitem = new MLSqrt      ();   MathMLTagMappings.put ( mitem.getMLTag(), mitem );

        mitem = new MLUnderOver   ();   MathMLTagMappings.put ( mitem.getMLTag(), mitem );
        mitem = new MLMultiscripts(); MathMLTagMappings.put ( mitem.getMLTag(), mitem );
        mitem = new MLPrescripts  ();   MathMLTagMappings.put ( mitem.getMLTag(), mitem );

        mitem = new MLTable     ();   MathMLTagMappings.put ( mitem.getMLTag(), mitem );
        mitem = new MLMtr       ();   MathMLTagMappings.put ( mitem.getMLTag(), mitem );
        mitem = new MLMtd       ();   MathMLTagMappings.put ( mitem.getMLTag(), mitem );

        // The operator prototypes take a name and an entity. They are keyed by whatever getMLTag
        // returns for them.
        mitem = new MLOperator  ( "sum"  , "&Sigma;" );   MathMLTagMappings.put ( mitem.getMLTag(), mitem );
        mitem = new MLOperator  ( "int"  , "&int;"   );   MathMLTagMappings.put ( mitem.getMLTag(), mitem );
        mitem = new MLOperator  ( "Int"  , "&Int;"   );   MathMLTagMappings.put ( mitem.getMLTag(), mitem );
        mitem = new MLOperator  ( "tint" , "&tint;"  );   MathMLTagMappings.put ( mitem.getMLTag(), mitem );
        mitem = new MLOperator  ( "conint" , "&conint;"  );MathMLTagMappings.put ( mitem.getMLTag(), mitem );
        mitem = new MLOperator  ( "Conint" , "&Conint;"  );MathMLTagMappings.put ( mitem.getMLTag(), mitem );
        mitem = new MLOperator  ( "Cconint" , "&Cconint;"  );MathMLTagMappings.put ( mitem.getMLTag(), mitem );

        // Clearing here discards any entries readInMathMLCharSubstitutionChart added before the
        // first initialization, so the chart must be read after this runs.
        MathMLCharacterMappings.clear();

        MathMLCharacterMappings.put ( "&NewLine;",  "\n" );
        MathMLCharacterMappings.put ( "&nbsp;",     " "  );
        MathMLCharacterMappings.put ( "&lt;",       "<"  );
        MathMLCharacterMappings.put ( "&gt;",       ">"  );

        MathMLCharacterMappings.put ( "&Sigma;",    "\u03A3" );
        MathMLCharacterMappings.put ( "&int;",      "\u222B" );
        MathMLCharacterMappings.put ( "&Int;",      "\u222C" );
        MathMLCharacterMappings.put ( "&tint;",     "\u222D" );
        MathMLCharacterMappings.put ( "&conint;",   "\u222E" );
        MathMLCharacterMappings.put ( "&Conint;",   "\u222F" );
        MathMLCharacterMappings.put ( "&Cconint;",  "\u2230" );

        _bAllInited = true;
    } // end of initStaticVars method


    /**
     * Reads the chart resource next to this class as "name, uXXXX" lines and adds each one as
     * "&name;" mapped to the character with that hex code. For example, "foo, U00AB" adds "&foo;"
     * mapped to char 0xAB.
     */
    protected static void readInMathMLCharSubstitutionChart () {
        URL loc = MathMLUtils.class.getResource( "MathMLCharSubstitutionChart.txt" );
        InputStream is;
        try {
            is = loc.openStream ();
        } catch ( IOException e ) {
            System.out.println ( "***>>> Unable to open MathMLCharSubstitutionChart.txt." );
            e.printStackTrace ();
            return;
        }

        BufferedReader br = new BufferedReader ( new InputStreamReader ( is ) );
        String sLine = null, sName = null, sValue = null;
        int iValue = 0;
        StringTokenizer stok = null;
        try {
            while ( null != ( sLine = br.readLine() ) ) {
                stok = new StringTokenizer ( sLine, "," );
                if ( stok.countTokens() > 1 ) {
                    sName = stok.nextToken().trim ();
                    sValue = stok.nextToken().trim().toLowerCase();
                    // only values of the form uXXXX are used
                    if ( sValue.length() != 6 || sValue.charAt( 0 ) != 'u' ) continue;
                    sValue = sValue.substring ( 1 );
                    try {
                        iValue = Integer.parseInt ( sValue, 16 );
                    } catch ( NumberFormatException xcp ) {
                        System.out.println ( "***>>> Error parsing value " + sValue.length() + " " + sValue );
                        continue;
                    }
                    sName = "&" + sName + ";";
                    sValue = "" + (char) iValue;
                    MathMLCharacterMappings.put ( sName, sValue );
                }
            } // end of while loop
        } catch ( IOException xcp ) {}
    } // end of readInMathMLCharSubstitutionChart method



    /**
     * Checks whether the trimmed text starts with '<' followed by a registered tag name. This is a
     * prefix test only, so no closing '>' is required.
     */
    public static boolean isMathML ( String text ) {
        initStaticVars ();
        Enumeration en = MathMLTagMappings.keys();
        String key = null;

        text = text.trim(); // for trailing spaces
        if ( !text.startsWith("<") ) return false;
        text = text.substring(1);          // 1 is to skip over the '<'
        while ( en.hasMoreElements() ) {
            key = ( String ) en.nextElement();
            if ( text.startsWith ( key ) ) return ( true );
        }
        return false;
    } // end of isMathML method


} // end of MathMLUtils class definition
