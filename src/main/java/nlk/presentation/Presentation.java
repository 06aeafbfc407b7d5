/*
 * Holds a presentation as an ordered list of slides with a selected index, a name, a
 * scale-to-window flag and a transparency, all kept in transient fields. updateTransients loads
 * these fields from keyed entries inherited from StorableList, and updateHashtable writes them
 * back under the same keys. Each setter calls setModified.
 */
package nlk.presentation;

import nlk.base.ObjectId;
import nlk.exception.EssentialFieldMissingXcp;
import nlk.exception.IncompatibleVersionXcp;
import nlk.exception.VersionMismatchXcp;

public class Presentation extends StorableList
{
	protected transient int _selected = 0;
	protected transient String _name = "";
	protected transient boolean _bScaleToWnd = false;
	protected transient float _fTransparency = 0.0f;
	
	protected final static String SELECTED_KEY = "_selected";
	protected final static String NAME_KEY = "_name";
	protected final static String SCALE_TO_WND_KEY = "_scaleToWnd";
	protected static final String TRANSPARENCY = "_transparency";
	private final static int TRANSIENT_VARIABLE_COUNT = 4;
	private static final long serialVersionUID = -7885473429865826584L;	

	public Presentation()
	{
		super(TRANSIENT_VARIABLE_COUNT);
	}
	
	public Presentation(ObjectId id)
	{
		super(id, TRANSIENT_VARIABLE_COUNT);
	}
	
	public void setName(final String name)
	{
		_name = name;
		
		setModified();
	}
	
	public String getName()
	{
		return _name;
	}
	
	public void setScaleToWnd(final boolean bScaleToWnd)
	{
		_bScaleToWnd = bScaleToWnd;
		
		setModified();
	}
	
	public boolean isScaledToWnd()
	{
		return _bScaleToWnd;
	}
	
	public float getTransparency()
	{
		return _fTransparency;
	}
	
	/**
	 * Clamps to the range 0 to 1, e.g. 1.5 becomes 1.0. Like the other setters this calls
	 * setModified().
	 */
	public void setTransparency(final float fTransparency)
	{
		if(fTransparency < 0.0f)
		{
			_fTransparency = 0.0f;
		}
		else if(fTransparency > 1.0f)
		{
			_fTransparency = 1.0f;
		}
		else
		{
			_fTransparency = fTransparency;
		}
		
		setModified();
	}
	
	/**
	 * Clamps to the list bounds, checking the upper bound first. With 3 slides, 7 becomes 2. On an
	 * empty list the upper check gives -1, which the lower check then turns into 0.
	 */
	public void setSelected(int iSelected)
	{
		if(iSelected >= _list.size())
		{
			iSelected = _list.size() - 1;
		}
		
		if(iSelected < 0)
		{
			iSelected = 0;
		}
		
		_selected = iSelected;
		
		setModified();
	}
	
	public int getSelectedIndex()
	{
		return _selected;
	}
	
	/**
	 * Clamps _selected again, without calling setModified, because the list may have shrunk since
	 * setSelected ran.
	 */
	public Slide getSelected()
	{		
		if(_list.isEmpty())
		{
			return null;
		}
		
		if(_selected >= _list.size())
		{
			_selected = _list.size() - 1;
		}
		if(_selected < 0)
		{
			_selected = 0;	
		}
		
		return (Slide) elementAt(_selected);
	}
	
	public Slide getFirst()
	{
		_selected = 0;
		
		return getSelected();
	}
	
	/**
	 * Works as an iterator together with getFirst. Stepping past the last slide resets the index
	 * to 0 and returns null. With 2 slides: getFirst returns the first, getNext the second, and
	 * the next getNext returns null.
	 */
	public Slide getNext()
	{
		_selected++;
		if(_selected >= _list.size())
		{
			_selected = 0;
			return null;
		}
		
		return getSelected();
	}

	@Override
	public void updateTransients() 
		throws IncompatibleVersionXcp, EssentialFieldMissingXcp, VersionMismatchXcp
	{
		super.updateTransients();
		
		// A missing selection defaults to 0 and is written back under its key.
		final Integer iSelected = (Integer) this.get(SELECTED_KEY);
		if(iSelected != null)
		{
			_selected = iSelected.intValue();
		}
		else
		{
			_selected = 0;
			put(SELECTED_KEY, Integer.valueOf(_selected));
		}
		
		_name = (String) this.get(NAME_KEY);
		if(_name == null)
		{
			throw new EssentialFieldMissingXcp(NAME_KEY);
		}
		
		// A missing flag defaults to true, although the field initializer is false.
		final Boolean bScaleToWnd = (Boolean) get(SCALE_TO_WND_KEY);
		if(bScaleToWnd == null)
		{
			_bScaleToWnd = true;
		}
		else
		{
			_bScaleToWnd = bScaleToWnd.booleanValue();
		}
		
		// A stored transparency is used as it is, without the clamping in setTransparency.
		final Float fTrans = (Float) get(TRANSPARENCY);
		if(fTrans == null)
		{
			_fTransparency = 0.0f;
		}
		else
		{
			_fTransparency = fTrans.floatValue();
		}
		
	}

	@Override
	public void updateHashtable()
	{
		// The superclass runs first, and then the four keys are refreshed from the fields that
		// updateTransients reads.
		super.updateHashtable();
		
		put(SELECTED_KEY, Integer.valueOf(_selected));
		put(NAME_KEY, _name);
		put(SCALE_TO_WND_KEY, Boolean.valueOf(_bScaleToWnd));
		put(TRANSPARENCY, Float.valueOf(_fTransparency));
	}
	
}
