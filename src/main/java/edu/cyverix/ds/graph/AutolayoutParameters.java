package edu.cyverix.ds.graph;

/**
 * This class is used in conjunction with AutoLayout to specify
 * the parameters to be used during graph autolayout.
 */
public class AutolayoutParameters {
	public int _lineShape = 1;
	public boolean _hierarchicalMethod = true;
	public boolean _applyToSelOnly = false;
	public boolean _applyToSelOnlyEnabled = false;
	public boolean _horizHierarchy = false;
	public boolean _lpLayering = true;
	public boolean _levelExpansionEnabled = true;
	public boolean _selOnTop = false;
	public boolean _selOnTopEnabled = true;
	public int _maxNodesPerLevel = 4;
	public int _minSpacingX = 25;
	public int _minSpacingY = 25;
	public int _forceSpacingParam = 25;
	public boolean _verbose = false;

	/**
	 * Ensure that the various parameters are set to legal values.
	 */
	public void validateParams() {
		// Legal line shapes are 1 to 4; an out-of-range value falls back to 2, not to the field
		// default of 1.
		if (_lineShape < 1 || _lineShape > 4) {
			_lineShape = 2;
		}
		// -1 is kept as a legal value, as is any positive count; 0 and values below -1 become 4.
		if (_maxNodesPerLevel < -1 || _maxNodesPerLevel == 0) {
			_maxNodesPerLevel = 4;
		}
		// Zero spacing is allowed for X and Y, but the force parameter must be strictly positive.
		if (_minSpacingX < 0) {
			_minSpacingX = 25;
		}
		if (_minSpacingY < 0) {
			_minSpacingY = 25;
		}
		if (_forceSpacingParam <= 0) {
			_forceSpacingParam = 25;
		}
	}

	private static void msg(String m) {
		AutoLayout.msg("(AutolayoutParameters): " + m);
	}

}
