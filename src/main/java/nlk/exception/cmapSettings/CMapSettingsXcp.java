package nlk.exception.cmapSettings;

import core.util.I18N;

import edu.cyverix.exception.GenericXcp;

/**
 * Error reading or writing the settings file. The code says what went wrong, the information is
 * the file path (or the key for KEY_NOT_STRING).
 */
public class CMapSettingsXcp extends GenericXcp
{
	/** The settings file could not be found or opened. */
	public static final int FILE_NOT_FOUND = 0;
	/** The settings file could not be read. */
	public static final int READ_FAILED = 1;
	/** The settings file could not be written. */
	public static final int WRITE_FAILED = 2;
	/** A key that is not a string was given. */
	public static final int KEY_NOT_STRING = 3;

	/**
	 * Indexed by the code constants, so the order must match their values 0 to 3; a new code needs
	 * its key at that index.
	 */
	private static final String[] KEYS = { "FILE_NOT_FOUND", "READ_FAILED", "WRITE_FAILED", "KEY_NOT_STRING" };

	public CMapSettingsXcp(int code, String information)
	{
		super(code, information);
	}

	public String getErrMsg()
	{
		// Codes outside 0..3 skip the bundle and get the plain message.
		if (getCode() >= 0 && getCode() < KEYS.length) {
			try {
				// Loaded on first use, then shared by all instances.
				if (_i18n == null)
					_i18n = new I18N("nlk.exception.cmapSettings.encodings.CMapSettingsXcp");
				// The information, e.g. the file path, is the only argument to the text.
				return _i18n.getString(KEYS[getCode()], new Object[] { getInformation() });
			}
			catch (RuntimeException e) {
				// no bundle text: fall back to the plain message
			}
		}
		return super.getErrMsg();
	}

	private static I18N _i18n;

	static final long serialVersionUID = 1L;
}
