package nlk.util.nodeTextHandlers.MathML;

import java.util.StringTokenizer;

/**
 * Marker for the mprescripts separator. It only exists during parsing, where MLMultiscripts
 * removes it, and otherwise behaves like an empty MLNone.
 */
public class MLPrescripts extends MLNone {

	/**
	 * Gets closing segment of MathML tag of this container.
	 * @return "mprescripts"
	 */
	public String getMLTag() { return "mprescripts"; }
	
	/**
	 * Parse MLPrescripts from stream.
	 */
	public AbstractMLItem parse(String tag, StringTokenizer stok, AbstractMLItem parent) {
		MLPrescripts mprescripts = new MLPrescripts();
		mprescripts.initialize(null, parent);
		return mprescripts;
	}
	
	public String getText() {
		return "<mprescripts/>";
	}
	
}
