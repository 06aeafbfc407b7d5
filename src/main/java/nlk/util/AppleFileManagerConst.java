/*
 * Holds four-character folder type codes and short domain values, plus a helper that packs a
 * four-character code into an int.
 */
package nlk.util;

public class AppleFileManagerConst
{
						
public static final String kSystemFolderType = "macs";
public static final String kDesktopFolderType = "desk";
public static final String kSystemDesktopFolderType = "sdsk";
public static final String kTrashFolderType = "trsh";
public static final String kSystemTrashFolderType = "strs";
public static final String kWhereToEmptyTrashFolderType = "empt";
public static final String kPrintMonitorDocsFolderType = "prnt";
public static final String kStartupFolderType = "strt";
public static final String kShutdownFolderType = "shdf";
public static final String kAppleMenuFolderType = "amnu";
public static final String kControlPanelFolderType = "ctrl";
public static final String kSystemControlPanelFolderType = "sctl";
public static final String kExtensionFolderType = "extn";
public static final String kFontsFolderType = "font";
public static final String kPreferencesFolderType = "pref";
public static final String kSystemPreferencesFolderType = "sprf";
public static final String kTemporaryFolderType = "temp";

public static final short kSystemDomain = -32766;
public static final short kLocalDomain = -32765;
public static final short kNetworkDomain = -32764;
public static final short kUserDomain = -32763;

/**
 * Packs the four bytes big-endian, first character highest: "ABCD" gives 0x41424344. Null or any
 * length other than four gives 0. The bytes come from the platform default charset.
 */
public static int getIntegerFromOsType(String typeStr) 
{
	if(typeStr == null || typeStr.length() != 4) return 0;
	
	int type = 0;
	byte[] bytes = typeStr.getBytes();

	for(int i = 0; i < 4; i++) 
	{
		int t = bytes[i];
		t = t & 0xFF;
		t = t << ((3-i)*8);
		type = type | t;
	}
	return type;
}
}
