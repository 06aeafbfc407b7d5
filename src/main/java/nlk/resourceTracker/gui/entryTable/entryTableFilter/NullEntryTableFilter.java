package nlk.resourceTracker.gui.entryTable.entryTableFilter;

import java.util.Vector;

import nlk.resourceTracker.gui.entryTable.EntryTableModel;

/**
 * The filter that filters nothing: every row of the table data is shown.
 */
public class NullEntryTableFilter extends EntryTableFilter
{
   public NullEntryTableFilter(EntryTableModel model)
   {
      super(model);
   }

   /** Shows all the table data. */
   public void filter()
   {
      // Overridden so the accept loop is skipped entirely.
      _model.setViewData(_model.getTableData());
   }

   protected boolean accept(Object row, Vector allRows)
   {
      // filter() here never calls this.
      return true;
   }
}
