/*
 * Keeps the lines of an annotation in the entity's hashtable under "_lines", so they are stored
 * with it, while text strings live only in a transient vector and are never put there.
 * updateTransients rebuilds both vectors after loading, and updateHashtable writes the lines back
 * before storing. addLine and removeAllLines keep the vector and the hashtable entry in step as
 * they go.
 */
package nlk.base;

import java.util.Hashtable;
import java.util.Vector;

import nlk.exception.CloneXcp;
import nlk.exception.DuplicateElementXcp;
import nlk.exception.EssentialFieldMissingXcp;
import nlk.exception.IncompatibleVersionXcp;
import nlk.exception.VersionMismatchXcp;

/**
 * The model of a drawn annotation: free-hand lines (stored) and positioned text strings (kept
 * in memory). GraphicalAnnotation draws it.
 */
public class Annotation extends Entity
{
	public Annotation()
	{
		super(TRANSIENT_VARIABLE_COUNT);
	}

	public Annotation(ObjectId id)
	{
		super(id, TRANSIENT_VARIABLE_COUNT);
	}

	public void addGraphicalRepRef(GraphicalContainer gc, GraphicalEntity ge) throws DuplicateElementXcp
	{
		protectedAddGraphicalRepRef(gc, ge);
		if (ge instanceof GraphicalAnnotation)
			((GraphicalAnnotation) ge).setAnnotationRef(this);
	}

	public Vector getDefaultKeys()
	{
		Vector v = super.getDefaultKeys();
		v.add(LINES_KEY);
		return v;
	}

	/** The lines (Line), in drawing order. */
	public Vector getLines()
	{
		return _lines;
	}

	public void addLine(Line line)
	{
		if (line == null)
			throw new NullPointerException("line");
		_lines.addElement(line);
		// Put again on each add, so the key comes back after removeAllLines dropped it.
		put(LINES_KEY, _lines);
	}

	public void removeAllLines()
	{
		_lines.removeAllElements();
		// An annotation with no lines stores no "_lines" entry, as updateHashtable does.
		remove(LINES_KEY);
	}

	/** The text strings (PosString). */
	public Vector getTextStrings()
	{
		return _textStrings;
	}

	public void addTextString(PosString ps)
	{
		if (ps == null)
			throw new NullPointerException("ps");
		_textStrings.addElement(ps);
	}

	public void removeAllTextStrings()
	{
		_textStrings.removeAllElements();
	}

	public void updateTransients() throws IncompatibleVersionXcp, EssentialFieldMissingXcp, VersionMismatchXcp
	{
		super.updateTransients();
		try {
			Vector lines = (Vector) get(LINES_KEY);
			_lines = lines == null ? new Vector() : lines;
		}
		catch (ClassCastException e) {
			throw new IncompatibleVersionXcp();
		}
		// Transient fields come back null after deserialization, so an empty vector is made here.
		if (_textStrings == null)
			_textStrings = new Vector();
	}

	public void updateHashtable()
	{
		super.updateHashtable();
		if (_lines != null && !_lines.isEmpty())
			put(LINES_KEY, _lines);
		else
			remove(LINES_KEY);
	}

	/** The pasted copy gets its own lines and strings, so changing it leaves this one as it is. */
	public Object copyForGUICutCopyPaste(Hashtable processedObjects) throws CloneXcp
	{
		// processedObjects maps originals to copies already made, so an annotation reached twice
		// in one paste is copied once.
		if (processedObjects == null)
			processedObjects = new Hashtable(5);
		else if (processedObjects.containsKey(this))
			return processedObjects.get(this);
		Annotation copy = (Annotation) super.copyForGUICutCopyPaste(processedObjects);
		// The vectors are new, but their Line and PosString elements are shared with this
		// annotation.
		copy._lines = new Vector(_lines);
		copy._textStrings = new Vector(_textStrings);
		// Points the copy's "_lines" entry at its own vector rather than this annotation's.
		copy.updateHashtable();
		return copy;
	}

	private transient Vector _lines = new Vector();
	private transient Vector _textStrings = new Vector();

	private static final String LINES_KEY = "_lines";
	private static final int TRANSIENT_VARIABLE_COUNT = 1;
	private static final long serialVersionUID = 1L;
}
