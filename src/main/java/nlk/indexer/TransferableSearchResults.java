/*
 * Wraps a list of search results for drag-and-drop or the clipboard and converts them into folder
 * entries when built. Web results become file-system entries over a temporary URL file with a
 * sanitised name. Resource results become link entries around a ResourceLink built from their ids,
 * name, description, MIME type and location; other results are left out. getTransferData returns
 * the original list for TSR_FLAVOR and the converted list for the folder-entries flavor.
 */
package nlk.indexer;

import core.util.SysUtils;

import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

import nlk.base.ObjectId;
import nlk.base.ResourceLink;
import nlk.base.ResourceReference;
import nlk.util.IconMapper;
import nlk.util.resourceChoosers.FileSystemEntry;
import nlk.util.resourceChoosers.FolderEntry;
import nlk.util.resourceChoosers.LinkEntry;

/**
 * The data served to transfers is held in the two fields below, not in the inherited Vector.
 */
public class TransferableSearchResults extends Vector implements Transferable, ClipboardOwner
{
// this class can be used to pass search results around to different user
// interface components

   public static final String TSR_NAME = "TransSearchResults";

   public static final DataFlavor TSR_FLAVOR = new DataFlavor(TransferableSearchResults.class,TSR_NAME);
   protected DataFlavor[] flavors;

   private Vector _searchResults = null;
   private Vector _folderEntries = null;

   public TransferableSearchResults(ObjectId serverId, Vector searchResults)
   {
      // Kept as given and returned as is for TSR_FLAVOR.
      _searchResults = searchResults;

      // initialize the converted resouces to the same size as the vector of sr
      _folderEntries = new Vector(searchResults.size());

      // Skipped results add nothing, so the converted list can be shorter than the input and
      // positions need not match.
      Enumeration srIter = searchResults.elements();

      SearchResult sr;

      ResourceSearchResult rsr;
      WebSearchResult wsr;


      ResourceReference rr;
      ObjectId sid,pid,rid;
      String sidText;
      String name;

      // convert web and resource search results into folder entries;
      // CBR results are skipped

      while(srIter.hasMoreElements())
      {
         sr = (SearchResult)srIter.nextElement();

         if(sr instanceof WebSearchResult)
         {
            wsr = (WebSearchResult)sr;

            // The result's name passes through checkValidity before it names the temporary file.
            _folderEntries.add(
               new FileSystemEntry(
                  SysUtils.createTempURLFile(
                     checkValidity(wsr.getName()),wsr.getUrl()
                  ),
                  wsr.getIcon()
               )
            );
         }
         else if(sr instanceof ResourceSearchResult)
         {

            rsr = (ResourceSearchResult)sr;

            // transform a resource search result to a resource link

            // a server id starting with 's' or 'S' gets its two-character
            // prefix replaced by "S:"
            sidText = rsr.getSid();

            // Only the first character is tested, case-insensitively, and then the first two
            // characters are replaced; e.g. "sX42" becomes "S:42", while ids not starting with s
            // pass unchanged.
            if(sidText.toLowerCase().startsWith("s"))
               sidText = "S:"+ sidText.substring(2);

            sid = new ObjectId(sidText);

            pid = new ObjectId(rsr.getPid());
            rid = new ObjectId(rsr.getRid());

            rr = new ResourceReference(sid,pid,rid);
            name = rsr.getName();

            // The resource name fills both name arguments, and the folder path is derived from the
            // location string.
            ResourceLink rlink = new ResourceLink(
                                    rr,
                                    name,
                                    rsr.getDesc(),
                                    name,
                                    rsr.getMIMEType(),
                                    getFolderPathForLocation(rsr.getLocation())
                                 );

            // The icon key is looked up from the MIME type's string form.
            _folderEntries.add(
               new LinkEntry(
                  rlink,
                  IconMapper.getAssociatedResourceGroupKey(rsr.getMIMEType().toString())
               )
            );
         }
         else if(sr instanceof CBRSearchResult)
         {
            // CBR results are not converted
         }
      }

      // TSR_FLAVOR is listed first, ahead of the folder-entries flavor.
      flavors = new DataFlavor[] { TSR_FLAVOR, FolderEntry.FOLDER_ENTRIES_FLAVOR };
   }

   /**
    * Returns the folders of a path innermost first, dropping the last segment: "a/b/c/f.txt" gives
    * [c, b, a]. '/' is used when present, else '\\', and StringTokenizer skips empty segments. A
    * null or separator-free location yields an empty vector.
    */
   private Vector getFolderPathForLocation(String location)
   {
      Vector folderPath = new Vector();

      if(location== null)
         return folderPath;

      String delim = null;

      if(location.indexOf('/') >= 0)
         delim="/";
      else if(location.indexOf('\\') >= 0)
         delim="\\";

      if(delim!=null)
      {
         StringTokenizer tokenizer;

         tokenizer = new StringTokenizer(location, delim);

         String token;

         while(tokenizer.hasMoreTokens())
         {
            // this is going to get the file name, but we are only interested in the folder
            // path
            token = tokenizer.nextToken();

            if ( tokenizer.hasMoreTokens())
               folderPath.insertElementAt(token,0);
         }
      }
      else
      {
         System.err.println("getFolderPathForLocation: could not parse location: " + location);
      }

      return folderPath;
   }


   /**
    * Replaces each character that is neither a letter, a digit nor a space with '-', keeping the
    * length: "a.b/c d" becomes "a-b-c d". A null name makes the StringBuffer constructor throw
    * NullPointerException.
    */
   public String checkValidity(String name)
   {
      StringBuffer sb = new StringBuffer(name);
      int i = 0;

      while(i < sb.length())
      {
         if(!Character.isLetterOrDigit(sb.charAt(i)) && sb.charAt(i) != ' ')
         {
            sb.deleteCharAt(i);
            sb.insert(i,'-');
         }
         i++;
      }

      return sb.toString();
   }

   /* interface Transferable */
   public boolean isDataFlavorSupported(DataFlavor df)
   {
      // Uses DataFlavor.equals, comparing the flavors themselves rather than only their
      // presentable names.
      return (df.equals(FolderEntry.FOLDER_ENTRIES_FLAVOR) ||
              df.equals(TSR_FLAVOR));
   }

   public Object getTransferData(DataFlavor df)
   throws UnsupportedFlavorException, IOException
   {
      // Returns the stored vectors themselves, so receivers share the same lists; any other flavor
      // throws UnsupportedFlavorException.
      if (df.equals(FolderEntry.FOLDER_ENTRIES_FLAVOR))
         return _folderEntries;
      else if (df.equals(TSR_FLAVOR))
         return _searchResults;
      else
         throw new UnsupportedFlavorException(df);
   }

   public DataFlavor[] getTransferDataFlavors()
   {
      return flavors;
   }

   /* interface ClipboardOwner */
   public void lostOwnership(Clipboard clipboard, Transferable contents)
   {
   }
}
