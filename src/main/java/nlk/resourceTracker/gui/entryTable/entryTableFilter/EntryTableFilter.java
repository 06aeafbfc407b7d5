package nlk.resourceTracker.gui.entryTable.entryTableFilter;

import java.util.Vector;

import nlk.resourceTracker.gui.entryTable.EntryTableModel;

/**
 * A filter an entry table model can apply: filter() picks, from all the model's table data, the
 * rows to show and makes them the model's view data. A model lists its filters in setFilters and
 * applies one by its index.
 */
public abstract class EntryTableFilter
{
   protected EntryTableModel _model;

   public EntryTableFilter(EntryTableModel model)
   {
      _model = model;
   }

   /** Sets the model's view data to the rows of its table data this filter accepts. */
   public void filter()
   {
      // The full rows are also passed to each accept call, so comparing filters see the unfiltered
      // set.
      Vector all = _model.getTableData();
      // Built fresh on every call, so the table data itself is left unchanged.
      Vector shown = new Vector();
      for (int i = 0; i < all.size(); i++)
      {
         if (accept(all.elementAt(i), all))
            shown.addElement(all.elementAt(i));
      }
      // Replaces the view data rather than adding to it.
      _model.setViewData(shown);
   }

   /**
    * @param row one row of the table data.
    * @param allRows all rows of the table data, for filters that compare rows.
    * @return whether the row is shown.
    */
   protected abstract boolean accept(Object row, Vector allRows);
}
