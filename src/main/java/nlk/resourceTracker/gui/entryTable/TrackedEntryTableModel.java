/*
 * A Swing table model that lists tracked resources, one TrackedEntry per row, and turns each row
 * into cell values: plain strings and numbers, or JLabels with an icon for the icon, group and
 * type columns. Column names come from a localized bundle loaded once into a static field. Three
 * row filters are registered by position, and their order must match the FILTER_ constants. The
 * duplicate filter relies on isDuplicate, which compares resource name, MIME type text and size.
 */
package nlk.resourceTracker.gui.entryTable;

import core.util.I18N;

import java.text.DateFormat;
import java.util.Date;
import java.util.Vector;

import javax.swing.JLabel;
import javax.swing.SwingConstants;

import nlk.base.MIMEType;
import nlk.base.ResourceInfo;
import nlk.resourceTracker.data.TrackedEntry;
import nlk.resourceTracker.gui.entryTable.entryTableFilter.EntryTableFilter;
import nlk.resourceTracker.gui.entryTable.entryTableFilter.NullEntryTableFilter;
import nlk.util.IconMapper;

/**
 * The table of tracked resources of the resource tracker window: one row per TrackedEntry. Column
 * 0 shows the resource's icon; columns 1 to 13 follow the view options (and the spreadsheet
 * export): name, number of maps linking to it, number of resources it links to, resource group,
 * resource type, creator, MIME type, owner, description, path, created and modified dates, size.
 * Filter 0 shows all resources, filter 1 only those that have a duplicate (another entry of the
 * same name, type and size), filter 2 only the unused ones (linked by no map).
 */
public class TrackedEntryTableModel extends EntryTableModel
{
   private static final String BUNDLE_PATH = "nlk.resourceTracker.encodings.TrackedEntryTableModel";
   /** Static: initColumnNames runs from the superclass constructor, before instance fields are set. */
   private static I18N _I18N;

   /**
    * Each value is a position in the Vector setFilters returns, so reordering the filters there
    * changes what these constants select.
    */
   public static final int FILTER_ALL = 0;
   public static final int FILTER_DUPLICATES = 1;
   public static final int FILTER_UNUSED = 2;

   public TrackedEntryTableModel(Vector data)
   {
      super(data, null, null);
   }

   protected Vector initColumnNames()
   {
      // The bundle is created on the first call and then shared by every instance; getValueAt also
      // reads it for the Shortcut label.
      if (_I18N == null)
         _I18N = new I18N(BUNDLE_PATH);
      Vector colNames = new Vector();
      // Column 0 holds only the icon, so its header is a single blank.
      colNames.add(" ");
      colNames.add(_I18N.getString("TrackedEntryTableHeader_ResourceName"));
      colNames.add(_I18N.getString("TrackedEntryTableHeader_LinkedBy"));
      colNames.add(_I18N.getString("TrackedEntryTableHeader_LinksTo"));
      colNames.add(_I18N.getString("TrackedEntryTableHeader_ResourceGroup"));
      colNames.add(_I18N.getString("TrackedEntryTableHeader_ResourceType"));
      colNames.add(_I18N.getString("TrackedEntryTableHeader_Creator"));
      colNames.add(_I18N.getString("TrackedEntryTableHeader_MIMEType"));
      colNames.add(_I18N.getString("TrackedEntryTableHeader_Owner"));
      colNames.add(_I18N.getString("TrackedEntryTableHeader_Description"));
      colNames.add(_I18N.getString("TrackedEntryTableHeader_Path"));
      colNames.add(_I18N.getString("TrackedEntryTableHeader_CreatedDate"));
      colNames.add(_I18N.getString("TrackedEntryTableHeader_ModifiedDate"));
      colNames.add(_I18N.getString("TrackedEntryTableHeader_Size"));
      return colNames;
   }

   protected Vector setFilters()
   {
      Vector v = new Vector();
      v.add(new NullEntryTableFilter(this));
      // Each row is compared with every row, so filtering n rows makes about n squared isDuplicate
      // calls; the other != row identity test keeps a row from matching itself.
      v.add(new EntryTableFilter(this) {
         protected boolean accept(Object row, Vector allRows)
         {
            for (int i = 0; i < allRows.size(); i++)
            {
               Object other = allRows.elementAt(i);
               if (other != row && isDuplicate((TrackedEntry)row, (TrackedEntry)other))
                  return true;
            }
            return false;
         }
      });
      v.add(new EntryTableFilter(this) {
         // A resource that no map links to has an in-link count of 0.
         protected boolean accept(Object row, Vector allRows)
         {
            return ((TrackedEntry)row).getInLinkNum() == 0;
         }
      });
      return v;
   }

   /** Two entries are duplicates when their resources have the same name, MIME type and size. */
   static boolean isDuplicate(TrackedEntry a, TrackedEntry b)
   {
      ResourceInfo ra = a.getResourceInfo();
      ResourceInfo rb = b.getResourceInfo();
      // A missing ResourceInfo or a null name on the first entry never counts as a duplicate; a
      // null name on the second fails the equals below.
      if (ra == null || rb == null || ra.getResourceName() == null)
         return false;
      // String.valueOf turns a null MIME type into "null", so two entries without a type compare
      // equal on that part. For example, two entries named a.png, both image/png and 100 bytes,
      // are duplicates, while a third of 101 bytes matches neither.
      return ra.getResourceName().equals(rb.getResourceName())
         && String.valueOf(ra.getResourceMIMETypeRef()).equals(String.valueOf(rb.getResourceMIMETypeRef()))
         && ra.getResourceSize() == rb.getResourceSize();
   }

   public Object getValueAt(int row, int col)
   {
      // An out-of-range row or column gives an empty string instead of an exception.
      if (!validateRow(row) || !validateColumn(col))
         return "";
      TrackedEntry te = (TrackedEntry)_viewData.get(row);
      ResourceInfo ri = te.getResourceInfo();
      MIMEType mt = ri.getResourceMIMETypeRef();
      // Aliases show a localized Shortcut label in the group and type columns instead of what
      // their MIME type maps to.
      boolean isAlias = mt != null && "x-nlk-alias".equals(mt.getMajorType());
      // A new JLabel is made on every call but is returned only for columns 0, 4 and 5.
      JLabel l = new JLabel();
      switch (col)
      {
         case 0:
            l.setIcon(IconMapper.getResourceIcon(ri));
            l.setHorizontalAlignment(SwingConstants.CENTER);
            return l;
         case 1:
            return nonNull(ri.getResourceName());
         case 2:
            return Integer.valueOf(te.getInLinkNum());
         case 3:
            return Integer.valueOf(te.getOutLinkNum());
         case 4:
            if (isAlias)
            {
               l.setText(_I18N.getString("Shortcut"));
               return l;
            }
            // The group key is looked up from the MIME type's text, and the same key then gives
            // both the group's display name and its icon.
            String key = IconMapper.getAssociatedResourceGroupKey(String.valueOf(mt));
            l.setText(nonNull(IconMapper.getUserFriendlyName(key)));
            l.setIcon(IconMapper.getAssociatedIcon(key));
            return l;
         case 5:
            if (isAlias)
            {
               l.setText(_I18N.getString("Shortcut"));
               return l;
            }
            l.setText(nonNull(IconMapper.getUserFriendlyName(String.valueOf(mt))));
            l.setIcon(IconMapper.getAssociatedIcon(mt));
            return l;
         case 6:
            return nonNull(ri.getResourceCreator());
         case 7:
            // A null MIME type appears here as the text "null".
            return String.valueOf(mt);
         case 8:
            return nonNull(ri.getResourceOwner());
         case 9:
            return nonNull(ri.getResourceDescription());
         case 10:
            return nonNull(te.getPath());
         case 11:
            return formatDate(ri.getTimeResourceAddedRef());
         case 12:
            return formatDate(ri.getTimeResourceModifiedRef());
         case 13:
            return Long.valueOf(ri.getResourceSize());
         default:
            return "";
      }
   }

   private static String nonNull(String s)
   {
      return (s == null) ? "" : s;
   }

   private static String formatDate(Date d)
   {
      // The date is formatted in the default locale's date style, with no time of day; a missing
      // date gives an empty string.
      return (d == null) ? "" : DateFormat.getDateInstance().format(d);
   }
}
