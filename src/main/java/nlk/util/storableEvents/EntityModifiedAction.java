/*
 * Records a change to graphical entities in one of several forms, chosen by constructor: a single
 * entity moved to an x, y point; a list of entities with a Vector of point values; an entity's
 * text, with or without a style; or a style change with a modifyDefault flag. Values that a form
 * leaves unset stay null or false. The entity id, point, text, style and flag are transient and
 * pass through updateHashtable and updateTransients under the keys below. The point list and the
 * free-form field table are ordinary fields.
 */
package nlk.util.storableEvents;

import java.awt.Point;
import java.util.Hashtable;
import java.util.Vector;

import nlk.base.ExtPoint;
import nlk.base.ObjectId;
import nlk.exception.EssentialFieldMissingXcp;
import nlk.exception.IncompatibleVersionXcp;
import nlk.exception.VersionMismatchXcp;

public class EntityModifiedAction extends Action
{
	public EntityModifiedAction(String actionId, String clientUserName, ObjectId entityId, int xValue, int yValue)
	{
		super(actionId, clientUserName, new Vector(), TRANSIENT_VARIABLE_COUNT);

		if (entityId == null){ throw new NullPointerException("entityId"); }

		_entityId = entityId;
		// x and y are kept as an ExtPoint, which getPoint returns typed as a java.awt.Point.
		_point = new ExtPoint(xValue, yValue);
	}

	public EntityModifiedAction(String actionId, String clientUserName, Vector vEntities, Vector vExtPointValues)
	{
		super(actionId, clientUserName, vEntities, TRANSIENT_VARIABLE_COUNT);

		if (vExtPointValues == null){ throw new NullPointerException("vExtPointValues"); }

		_vExtPointValues = vExtPointValues;
	}

	public EntityModifiedAction(String actionId, String clientUserName, ObjectId entityId, String text)
	{
		super(actionId, clientUserName, new Vector(), TRANSIENT_VARIABLE_COUNT);

		if (entityId == null){ throw new NullPointerException("entityId"); }
		if (text == null){ throw new NullPointerException("text"); }

		_entityId = entityId;
		_text = text;
	}

	public EntityModifiedAction(String actionId, String clientUserName, ObjectId entityId, String text, Object style)
	{
		super(actionId, clientUserName, new Vector(), TRANSIENT_VARIABLE_COUNT);

		if (entityId == null){ throw new NullPointerException("entityId"); }
		if (text == null){ throw new NullPointerException("text"); }

		_entityId = entityId;
		_text = text;
		_style = style;
	}

	/**
	 * In this form style is required and text is not, unlike the text-and-style form, where style
	 * may be null.
	 */
	public EntityModifiedAction(String actionId, String clientUserName, ObjectId entityId, boolean modifyDefault, Object style)
	{
		super(actionId, clientUserName, new Vector(), TRANSIENT_VARIABLE_COUNT);

		if (entityId == null){ throw new NullPointerException("entityId"); }
		if (style == null){ throw new NullPointerException("style"); }

		_entityId = entityId;
		_style = style;
		_modifyDefault = modifyDefault;
	}

	/**
	 * Extra values keyed by string, kept in a Hashtable that updateHashtable does not copy;
	 * Hashtable throws NullPointerException on a null key or value.
	 */
	public void addField(String key, Object value){ _fields.put(key, value); }

	public void removeField(String key){ _fields.remove(key); }

	public Object getField(String key){ return _fields.get(key); }

	public ObjectId getEntityId(){ return _entityId; }

	public Point getPoint(){ return _point; }

	public Vector getVExtPointValues(){ return _vExtPointValues; }

	public String getText(){ return _text; }

	public Object getStyle(){ return _style; }

	public boolean getModifyDefault(){ return _modifyDefault; }

	public void updateHashtable()
	{
		super.updateHashtable();

		if (_entityId != null){ put(ENTITY_ID_KEY, _entityId); }

		if (_point != null){ put(POINT_KEY, _point); }

		if (_text != null){ put(TEXT_KEY, _text); }

		if (_style != null){ put(STYLE_KEY, _style); }

		// The flag is written every time, even when false, so updateTransients can unbox it; the
		// other values are skipped when they are null.
		put(MODIFY_DEFAULT_KEY, Boolean.valueOf(_modifyDefault));
	}

	public void updateTransients() throws EssentialFieldMissingXcp, IncompatibleVersionXcp, VersionMismatchXcp
	{
		super.updateTransients();

		_entityId = (ObjectId)get(ENTITY_ID_KEY);
		_point = (ExtPoint)get(POINT_KEY);
		_text = (String)get(TEXT_KEY);
		_style = get(STYLE_KEY);
		// Unlike the reads above, this unboxing throws NullPointerException if get yields null for
		// the flag.
		_modifyDefault = ((Boolean)get(MODIFY_DEFAULT_KEY)).booleanValue();
	}

	private transient ObjectId _entityId = null;
	private transient ExtPoint _point;
	private Vector _vExtPointValues = null;
	private transient String _text = null;
	private transient Object _style = null;
	private transient boolean _modifyDefault;
	private Hashtable _fields = new Hashtable();

	private static final String ENTITY_ID_KEY = "entity_id";
	private static final String POINT_KEY = "point";
	private static final String TEXT_KEY = "text";
	private static final String STYLE_KEY = "style";
	private static final String MODIFY_DEFAULT_KEY = "modify_default";
	private static final int TRANSIENT_VARIABLE_COUNT = 5;
	private static final long serialVersionUID = 4648374627593386035L;
}
