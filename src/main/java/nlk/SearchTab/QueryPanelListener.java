/*
 * Callback pair that QueryPanel fires when a query is started or stopped.
 */
package nlk.SearchTab;

public interface QueryPanelListener
{
	public void runQuery();
	public void stopQuery();
}
