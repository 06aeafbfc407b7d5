package nlk.util;

import java.io.InputStream;
import java.net.URL;
import java.util.Date;

/**
 * Fetches a page on its own thread, then pulls titles, keyword metas, h1 to h3 text, links and
 * plain text out of the raw HTML with case-insensitive string searches. Poll finished() or join
 * with a timeout before reading the results.
 */
public class HTMLParser extends Thread
{

   public HTMLParser( String urlName )
   {
      try
      {
         // If the URL is malformed, _url stays null, and run() will then fail inside its own catch
         // and still set _finished.
         _url = new URL( urlName );
         _finished = false;
      }
      catch ( Exception e )
      {
         System.err.println( e );
         System.err.println( "Usage: java HTMLParser <URL> " );
      }
   }
   
   /**
    * Construct htmlParser
    *
    *
    */
   public HTMLParser( URL url )
   {
      _url = url;
      _finished = false;
   }
   
   /**
    * Shut this baby down
    *
    *
    */
   public void quit()
   {
      _quit = true;
   }
   
   /**
    * Runs this object off as a thread
    *
    *
    */
   public void run()
   {
      _CreatedAt = new Date();
      InputStream in = null;
      
      String input = "";
      
      try
      {
         in = _url.openStream();
         if ( in == null )
         {
            System.out.println( "in is null, so " +
               "_quitting" );
            _finished = true;
         }
         else
         {
            /*
             * Check if the call to the in.available() method is
             * returning zero just because it's network I/O delays.
             */
            int retries = 0;
            System.out.print( "Trying..." );
            // Waits up to 10 polls of 10 ms (about 100 ms in all) for the first bytes. A slow
            // server therefore looks the same as an empty page.
            while ( in.available() <= 0 && retries < 10 && ! _quit )
            {
               System.out.print( "." );
               try
               {
                  retries++;
                  Thread.sleep( 10 );
               }
               catch ( Exception e )
               {}
            }
            System.out.println( "Done" );
            
            // Hasn't really read anything
            if ( retries == 10  || _quit )
            {
               System.out.println(
                  "Could not read from _url.openstream. Aborting parse." );
            }
            else
            /* Gobble gobble. */
            {
               int bytes_read;
               byte[] buffer = new byte[4096];
               // Each chunk is decoded on its own with the default charset, so a multibyte
               // character split across two 4096-byte reads may come out garbled.
               while ( ( ( bytes_read = in.read( buffer ) ) != -1 ) && ( !_quit ) )
               {
                  _shtml += new String( buffer, 0, bytes_read );
               }
               // Skipping parse on quit leaves the getters returning null rather than partial
               // results.
               if ( ! _quit )
                  parse();
            }
         }
      }
      catch ( Exception e )
      // HTML file was full of so much garbage that it fried our parser.
      {
         System.out.println( e );
         System.out.println( "Usage: java HTMLParser <URL> " );
      }
      finally
      {
         try
         {
            // Set in finally so a caller waiting on finished() is released on success, abort and
            // exception alike.
            _finished = true;
            if ( in != null )
               in.close();
         }
         catch ( Exception e )
         {
            System.out.println( "Final exception in htmlparser.run() " + e );
         }
      }
   }
   
   /*
    * Parse called form run(). Gets the h1, h2, h3 tags, title, url, and entire
    * text
    */
   public void parse()
   {
      
      // parse doesn't trap exceptions, it depends on run.
      _title = parseTags( "<title>", "</title>" );
      // The keyword value is taken from after the match up to the next ">", so any quotes stay in
      // the result.
      _mKeyw = parseTags( "<meta name=\"keywords\" content=", ">" );
      _h1 = parseTags( "<h1>", "</h1>" );
      _h2 = parseTags( "<h2>", "</h2>" );
      _h3 = parseTags( "<h3>", "</h3>" );
      _stext = getPageText();
      _surl = getURLs();
      
      //print the title
      System.out.println( _title[0] + "\n\n\n" );
      
   }
   
   private String getPageText()
   {
      return cleanupString( _shtml );
   }
   
   /**
    * Replaces each <...> tag and each &...; entity with one space, then turns double quotes into
    * spaces. A "<" with no later ">" ends tag stripping, and everything after it stays in the
    * text.
    */
   private String cleanupString( String text )
   {
      // removes all tags in <>
      int i = 0;
      int j = 0;
      StringBuffer sbout = new StringBuffer( text );
      
      while ( ( i >= 0 ) && ( j >= 0 ) )
      {
         i = sbout.toString().indexOf( "<" );
         
         j = sbout.toString().indexOf( ">", i );
         
         if ( ( i < 0 ) || ( j < 0 ) )
            break;
         
         // When i < 0, indexOf treats the negative start as 0, but the break above has already
         // caught that case. j is never less than i here, so this test always passes.
         if ( j > i )
         {
            sbout.delete( i, j + 1 );
            sbout.insert( i, ' ' );
         }
      }
      
      // remove&nbsp; and others special characters
      i = 0;
      j = 0;
      
      while ( ( i >= 0 ) && ( j >= 0 ) )
      {
         i = sbout.toString().indexOf( "&", i );
         
         j = sbout.toString().indexOf( ";", i );
         
         if ( ( i < 0 ) || ( j < 0 ) )
            break;
         
         if ( j > i && isEntityName( sbout.substring( i + 1, j ) ) )
         {
            sbout.delete( i, j + 1 );
            sbout.insert( i, ' ' );
         }
         else
            i++;
      }
      return sbout.toString().replace( '"', ' ' );
   }
   
   private boolean isEntityName( String name )
   {
      if ( name.length() == 0 )
         return false;
      for ( int n = 0; n < name.length(); n++ )
      {
         char c = name.charAt( n );
         if ( ! Character.isLetterOrDigit( c ) && c != '#' )
            return false;
      }
      return true;
   }
   
   private String[][] getURLs()
   {
      // HREF-Tag entdecken
      int i = 0;
      int j = 0;
      int k = 0;
      int ctr = 0;
      int httpIndex = 0;
      int quoteIndex = 0;
      String[][] stmp = new String[80][2];
      String[][] slist = null;
      String st1 = "<A HREF=", st2 = "</A>";
      String saux1 = null;
      String saux2 = null;
      
      while ( i >= 0 )
      {
         i = _shtml.toUpperCase().indexOf( st1.toUpperCase(), j );
         
         // When no anchor is left, i is -1, so this search starts at 0. That is harmless, because
         // the break below runs before k is used.
         k = _shtml.toUpperCase().indexOf( ">", i );
         
         j = _shtml.toUpperCase().indexOf( st2.toUpperCase(), i );
         
         if ( ( i < 0 ) || ( j < 0 ) )
            break;
         
         saux1 = _shtml.substring( i + st1.length(), k );
         saux2 = _shtml.substring( k + 1, j );
         
         // check if url contains "http://"
         httpIndex = saux1.toUpperCase().indexOf( "HTTP://" );
         if ( httpIndex >= 0 )
         {
            // check if next is a quote(") which indicates the end of the url
            quoteIndex = saux1.indexOf( "\"", httpIndex );
            if ( httpIndex >= 0 )
            {
               
               if ( quoteIndex >= httpIndex )
                  saux1 = saux1.substring( httpIndex, quoteIndex );
               else
                  saux1 = saux1.substring( httpIndex );
            }
            
            saux1 = cleanupString( saux1 );
            saux2 = cleanupString( saux2 );
            stmp[ctr][0] = saux1.trim();
            stmp[ctr][1] = saux2.trim();
            // Holds the count at 78, so every match past the 78th overwrites slot 78 and only the
            // last one survives. This keeps the index inside the 80-slot buffer.
            if ( ctr < 78 )
               ctr++;
         }
      }
      
      // pack array
      slist = new String[ctr][2];
      for( i = 0; i < ctr; i++ )
      {
         slist[i][0] = stmp[i][0];
         slist[i][1] = stmp[i][1];
      }
      
      return slist;
   }
   
   /**
    * Collects the text between each st1 ... st2 pair, up to 79 entries. If st1 is missing its
    * closing ">", the text starts right after st1 instead.
    */
   private String[] parseTags( String st1, String st2 )
   {
      int i = 0;
      int j = 0;
      int k = 0;
      int ctr = 0;
      String[] stmp = new String[80];
      String[] slist = null;
      
      while ( i >= 0 )
      {
         i = _shtml.toUpperCase().indexOf( st1.toUpperCase(), j );
         
         k = _shtml.toUpperCase().indexOf( ">", i );
         
         j = _shtml.toUpperCase().indexOf( st2.toUpperCase(), i );
         
         if ( ( i < 0 ) || ( j < 0 ) )
            break;
         
         // Skips past the rest of the opening tag, so attributes after st1 are left out.
         if ( j > k )
            stmp[ctr] = _shtml.substring( k + 1, j );
         else
            stmp[ctr] = _shtml.substring( i + st1.length(), j );
         
         // Same 78 cap as in getURLs: matches beyond it replace the last kept entry.
         if ( ctr < 78 )
            ctr++;
      }
      
      // pack array
      slist = new String[ctr];
      for( i = 0; i < ctr; i++ )
      slist[i] = stmp[i];
      
      return slist;
   }
   
   /**
    * return all the <h1></h1> tagged stuff
    *
    *
    */
   public String[] get_h1_list()
   {
      return _h1;
   }
   
   /**
    * return all the <h2></h2> tagged stuff
    *
    *
    */
   public String[] get_h2_list()
   {
      return _h2;
   }
   
   /**
    * return all the <h3></h3> tagged stuff
    *
    *
    */
   public String[] get_h3_list()
   {
      return _h3;
   }
   
   /**
    * return all the <meta name="keywords" content=> tagged stuff
    *
    *
    */
   public String[] get_MetaKey_list()
   {
      return _mKeyw;
   }
   
   /**
    * return all the <title></title> tagged stuff
    *
    *
    */
   public String[] get_title_list()
   {
      return _title;
   }
   
   /**
    * return all the URLs found in the document
    *
    *
    */
   public String[][] get_URL_list()
   {
      return _surl;
   }
   
   /**
    * return the page text with tags and entities removed
    *
    *
    */
   public String get_PageText()
   {
      return _stext;
   }
   
   /**
    * return the date this object started parsing
    *
    *
    */
   public String get_ObjectDate()
   {
      // Throws NullPointerException until run() has started.
      return _CreatedAt.toString();
   }
   
   /**
    * We know we're finished when all of our atributes
    * have been processed, or an exception is thrown.
    *
    * Use the timeout feature of Thread.join: myThread.join( 10000 );
    * rather than waiting indefinitely while this parser
    * grinds through individual URLS.
    *
    *
    */
   public boolean finished()
   {
      return _finished;
   }
   
   // member variables
   public URL _url;
   
   //<URL>
   public boolean _finished = false;
   
   // flip this state predicate when it's about to return.
   public boolean _quit = false;
   
   // flip this balley at yur discression
   
   private String[] _h1 = null;
   // <h1></h1>
   private String[] _h2 = null;
   // <h2></h1>
   private String[] _h3 = null;
   // <h3></h1>
   private String[] _mKeyw = null;
   // <meta name="keywords"></>
   private String[] _title = null;
   // <title></title>
   private String[][] _surl = null;
   // <url></url>
   private String _stext = null;
   // pure text
   private String _shtml = "";
   // complete HTML file read in run().
   private Date _CreatedAt;
   // Date this object was parsed (sortof)
}
