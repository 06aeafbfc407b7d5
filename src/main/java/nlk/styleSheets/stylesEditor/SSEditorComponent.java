package nlk.styleSheets.stylesEditor;

import core.util.ProgressReporter;

import java.awt.BorderLayout;
import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

import nlk.base.MIMEType;
import nlk.base.SerializingObjectDefroster;
import nlk.base.StorableObject;
import nlk.base.StyleSheet;
import nlk.base.StyleSheetGroup;

/**
 * Shows a style sheet resource (x-cmapstylesheet) or a style sheet group resource
 * (x-cmapstylesheetgroup) read from a URL: one row per style value (for a group, per style and
 * value), with the style's name, the key and the value.
 */
public class SSEditorComponent extends JPanel
{
   public SSEditorComponent(URL url, MIMEType mt, ProgressReporter progressReporter, String viewHint)
   {
      super(new BorderLayout());
      _url = url;
      _mimeType = mt;
      // Every cell refuses editing, so the table only shows the resource.
      _model = new DefaultTableModel(new Object[] { "Style", "Key", "Value" }, 0) {
         public boolean isCellEditable(int row, int col)
         {
            return false;
         }
      };
      JTable table = new JTable(_model);
      add(new JScrollPane(table), BorderLayout.CENTER);
      try
      {
         // Rows are added as the constructor runs. A failure part way leaves the rows already
         // added in place, and _resource stays set if only addRows failed.
         _resource = read(url);
         // Any other object type gives an empty table that is still labeled with the URL.
         if (_resource instanceof StyleSheet)
            addRows((StyleSheet)_resource);
         else if (_resource instanceof StyleSheetGroup)
         {
            for (Enumeration en = ((StyleSheetGroup)_resource).getAllStyleSheets(); en.hasMoreElements(); )
               addRows((StyleSheet)en.nextElement());
         }
         // The label is added only after every row is in, so it shows the URL on success and the
         // exception message on any failure.
         add(new JLabel(String.valueOf(url)), BorderLayout.NORTH);
      }
      catch (Exception xcp)
      {
         // getMessage may be null, and String.valueOf then shows "null".
         add(new JLabel(String.valueOf(xcp.getMessage())), BorderLayout.NORTH);
         xcp.printStackTrace();
      }
   }

   /** The style sheet or group shown, or null when it could not be read. */
   public StorableObject getResource()
   {
      return _resource;
   }

   private static StorableObject read(URL url) throws Exception
   {
      // try-with-resources closes the stream even when loading throws.
      try (InputStream in = url.openStream())
      {
         return new SerializingObjectDefroster(in).loadObject();
      }
   }

   private void addRows(StyleSheet ss)
   {
      // A style sheet without a name gets an empty Style cell.
      String name = (ss.getName() == null) ? "" : ss.getName();
      Vector keys = ss.getAllKeysVector();
      for (int i = 0; i < keys.size(); i++)
      {
         String key = (String)keys.elementAt(i);
         // A key whose value is null shows the text "null".
         _model.addRow(new Object[] { name, key, String.valueOf(ss.get(key)) });
      }
   }

   protected URL _url;
   protected MIMEType _mimeType;
   protected StorableObject _resource = null;
   protected DefaultTableModel _model;
}
