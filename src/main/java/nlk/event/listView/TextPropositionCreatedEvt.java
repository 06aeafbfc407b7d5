package nlk.event.listView;

import nlk.listView.gui.ListViewPanel;

/**
 * A proposition was typed into the panel as three texts: origin concept, linking phrase and
 * target concept. The panel sets the fields after construction.
 */
public class TextPropositionCreatedEvt extends ListViewPanelEvt
{
    public TextPropositionCreatedEvt(ListViewPanel source)
    {
        // All three texts stay null until the panel assigns them after construction.
        super(source);
    }

    /** The text of the origin concept. */
    public String _originConceptText = null;

    /** The text of the linking phrase. */
    public String _linkingPhraseText = null;

    /** The text of the target concept. */
    public String _targetConceptText = null;
}
