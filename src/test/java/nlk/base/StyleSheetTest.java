package nlk.base;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Style sheets with a parent: merging one into a single sheet keeps what both levels hold.
 */
public class StyleSheetTest
{
	@Test
	public void mergingWithTheParentKeepsTheKeysOnlyTheChildHolds()
	{
		StyleSheet parent = new StyleSheet();
		parent.put("font.size", "12");
		parent.put("color", "0,0,0,255");
		StyleSheet child = new StyleSheet();
		child.put("color", "255,0,0,255");
		child.put("border.thickness", "3");
		child.setParent(parent);

		StyleSheet merged = child.mergeWithParent();

		assertEquals("12", merged.get("font.size"));
		assertEquals("255,0,0,255", merged.get("color"));
		assertEquals("3", merged.get("border.thickness"));
	}
}
