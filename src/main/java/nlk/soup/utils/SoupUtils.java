package nlk.soup.utils;

import core.base.Core;
import core.exception.EvtHandlersFailedXcp;
import core.exception.InvalidParameterXcp;
import core.exception.NoReplyEvtXcp;
import core.util.EventSynchronizer;

import edu.cyverix.exception.GenericXcp;

import java.awt.Font;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import nlk.base.ExtHashtable;
import nlk.base.ObjectId;
import nlk.base.ResourceInfo;
import nlk.dtservice.data.dt.DTProperties;
import nlk.dtservice.data.user.DTUserAuthenticator;
import nlk.event.dt.AddNewDTRepEvt;
import nlk.event.dt.AddNewDTReqEvt;
import nlk.event.dt.OpenDTBypassPermissionsEvt;
import nlk.event.dt.RemoveDTBypassPermissionsEvt;
import nlk.exception.dt.DTXcp;
import nlk.exception.soup.SoupXcp;
import nlk.soup.common.PublishedSoupClaim;
import nlk.soup.common.SoupClaim;
import nlk.soup.common.SoupDTInfo;
import nlk.soup.common.SoupLocationInfo;
import nlk.soup.common.UserSoupClaim;
import nlk.util.CMapSettings;
import nlk.util.GeneralUtils;
import nlk.util.UserInfo;

/**
 * Utility methods for soup claims and discussion threads.
 */
public class SoupUtils
{
	public static final String CLAIMS_AS_STRINGS = "claims_as_strings";

  public static final String CLAIM_OWNERS_AS_STRINGS = "claim_owners_as_strings";

  public static final String DT_MODULE_NAME = "DTClientMod";

	/**
	 * A routine to convert strings to a canonical form to facilitate 
   * comparison between strings. Currently empty except to convert
   * to lower case.
	 *
	 * @param s The string to be converted to canonical form.
	 * @return The converted string.
	 * @throws NullPointerException if <code>s</code> is <b>null</b>.
	 */
	public static String toCanonicalForm(String s)
	{
		if (s == null)
			throw new NullPointerException("s");

		// toLowerCase() uses the default locale, so the canonical form of the same string can
		// differ between locales.
		return s.toLowerCase();
	}

	/** A convenience method to get the String representation of soup claims, and a 
   * hashtable where the key is the String representation of a published claim and the value
   * is a String of the claim publishers' names.
	 *
	 * @param claims The Vector of <code>UserSoupClaim</code> and <code>PublishedSoupClaim</code>.
	 * @param allowAnonymousParticipation Passed on when converting the publishers' names.
	 * @return A hashtable with two mapped objects. The first object, keyed by 
   * <code>CLAIMS_AS_STRINGS</code>, is a Vector of Strings representing the claims. The
   * second object, keyed by <code>CLAIM_OWNERS_AS_STRINGS</code>, is a hashtable with 
   * key-values pairs: {claim_as_string, claim_owner_names_as_string}.
	 */
	public static Hashtable convertClaimsToString(Vector claims, boolean allowAnonymousParticipation)
	{
		if (claims == null)
			throw new NullPointerException("claims");

		// Vector to hold string representations of claims.
		Vector claimsAsStrings = new Vector();

    // Hashtable to hold claim owners' names as strings.
    Hashtable claimOwnersAsStrings = new Hashtable();

    for (int i = 0; i < claims.size(); i++)
		{
			// Every element must be a SoupClaim, or the cast throws ClassCastException.
			SoupClaim claim = (SoupClaim) claims.elementAt(i);

			if (claim instanceof UserSoupClaim)
			{
				// UserSoupClaim is the simplest case. We simply obtain the string 
				// representation of the claim and add it to the Vector.
				String claimAsString = claim.toString();

				// Inserting at i keeps the output in the input's order. This relies on every
				// earlier element having added exactly one string. An element that is neither a
				// UserSoupClaim nor a PublishedSoupClaim adds nothing, so the next add(i, ...)
				// lands past the end and throws.
				claimsAsStrings.add(i, claimAsString);
			}
			else if (claim instanceof PublishedSoupClaim)
			{
				String claimAsString = claim.getProposition().toString();

				claimsAsStrings.add(i, claimAsString);

        // Add the list of the users publishing this claim in the Hashtable
        // and key by the claim name.
        PublishedSoupClaim psc = (PublishedSoupClaim) claim;

        String claimOwnersAsString =
          psc.convertClaimPublishersNamesToString(allowAnonymousParticipation);

        // Keyed by the proposition string, so a later published claim with the same proposition
        // text replaces the owners of an earlier one.
        claimOwnersAsStrings.put(claimAsString, claimOwnersAsString);
			}
		}

    Hashtable claimInfo = new Hashtable();

    claimInfo.put(CLAIMS_AS_STRINGS, claimsAsStrings);
    claimInfo.put(CLAIM_OWNERS_AS_STRINGS, claimOwnersAsStrings);

		return claimInfo;
	}

  public static Vector sortSoupClaimsAlphabetically(ExtHashtable soupClaims)
  {
    return sortSoupClaims(soupClaims, new SoupClaim.SoupClaimsAlphabeticComparator());
  }

  public static Vector sortSoupClaimsBySequenceNumber(ExtHashtable soupClaims)
  {
    return sortSoupClaims(soupClaims, new SoupClaim.SoupClaimsSequenceNumberComparator());
  }

  /** Sort a hashtable of user or published soup claims by some criterion provided by the
   * Comparator object.
   *
   * @param soupClaims - The hashtable of user or published soup claims.
   * @param comparator - The <code>Comparator</code> implementation providing the
   * comparison logic for the objects in the hashtable.
   */
  private static Vector sortSoupClaims(ExtHashtable soupClaims, Comparator comparator)
  {
    // Place soupClaims in a Vector.
    Vector claims = new Vector();

    // Hashtable key order is unspecified; only the sort below fixes the result order. An empty
    // table yields an empty Vector.
    Enumeration claimKeys = soupClaims.keys();

    while (claimKeys.hasMoreElements())
    {
      String claimCanonicalForm = (String) claimKeys.nextElement();

      SoupClaim sc = (SoupClaim) soupClaims.get(claimCanonicalForm);

      claims.addElement(sc);
    }

    // Use the Collections sort algorithm to sort the claims.
    Collections.sort(claims, comparator);

    return claims;
  }

  public static SoupDTInfo createNewDiscussionThread(
    String dtName, SoupLocationInfo locationInfo,
    core.base.Module mod, Core core) throws GenericXcp
  {
    if (dtName == null)
      throw new NullPointerException("dtName");
    if (locationInfo == null)
      throw new NullPointerException("locationInfo");
    if (mod == null)
      throw new NullPointerException("mod");
    if (core == null)
      throw new NullPointerException("core");

    // Check the dt name and if necessary replace invalid characters.
    String validDTName = checkReplaceResourceName(dtName);

    try
    {
      // Get the user info.
      CMapSettings cmapSettings = (CMapSettings) core.getAppSettings();

      UserInfo userInfo = UserInfo.getUserInfo(cmapSettings);

      // Contact the DT client module to add a new discussion thread.
      ObjectId soupServerId = locationInfo.getServerId();

      ObjectId soupFolderId = locationInfo.getFolderId();

      AddNewDTReqEvt evt =
        new AddNewDTReqEvt(mod, soupServerId, soupFolderId, new DTProperties(), 
            validDTName, new DTUserAuthenticator(userInfo));

      // The thread is created without permission checks and is not opened afterwards.
      evt._bypassPermissions = true;
      evt._openDT = false;

      EventSynchronizer eventSync = new EventSynchronizer(core, mod);

      // reset() clears earlier state before this synchronizer is configured for exactly one
      // AddNewDTRepEvt reply.
      eventSync.reset();
      eventSync.addEventToPost(evt);
      eventSync.addExpectedReplyEvent(new AddNewDTRepEvt());
      eventSync.setNrExpectedReplies(1);

      // Set timeout to unlimited.
      eventSync.setTimeout(-1);

      eventSync.go(0L, Core.EXEC_SYNC | Core.EXEC_NON_SWING_THREAD);

      AddNewDTRepEvt repEvt = (AddNewDTRepEvt) eventSync.getReplyEvent();

      // A missing reply is reported with the same code, 30, as NoReplyEvtXcp below.
      if (repEvt == null)
        throw new SoupXcp(SoupXcp.NO_REPLY_RECEIVED);

      if (repEvt._exception != null)
      {
        GenericXcp xcp = repEvt._exception;

        // A DTXcp with code 3 is not treated as an error; the existing
        // thread's id is taken from the exception information.
        if ((xcp instanceof DTXcp) && (xcp.getCode() == DTXcp.DT_EXISTS))
        {
          // The returned name is dtName as passed, not validDTName, unlike the success path, which
          // takes the name from the server's ResourceInfo.
          SoupDTInfo dtInfo =
            new SoupDTInfo(soupServerId, soupFolderId, new ObjectId(xcp.getInformation()),
                dtName);

          return dtInfo;
        }
        else
          throw new DTXcp(xcp.getCode(), repEvt._errorMsg);
      }

      ResourceInfo dtRI = repEvt._resInfo;

      // Ids come from the server's reply rather than from locationInfo.
      SoupDTInfo dtInfo =
        new SoupDTInfo(dtRI.getCachedServerId(), dtRI.getCachedProjectId(),
            dtRI.getResourceId(), dtRI.getResourceName());

      return dtInfo;
    }
    catch (NoReplyEvtXcp nrex)
    {
      throw new SoupXcp(SoupXcp.NO_REPLY_RECEIVED);
    }
    catch (InvalidParameterXcp ipx)
    {
      throw new SoupXcp(SoupXcp.FAILED_TO_CREATE_DISCUSSION_THREAD);
    }
  }

  /**
   * The event is only posted. Handler failures are printed and swallowed, so the caller never
   * learns the thread was not removed. core must not be null.
   */
  public static void removeDiscussionThread(SoupDTInfo dtInfo, core.base.Module mod, Core core)
  {
    if (dtInfo == null)
      throw new NullPointerException("dtInfo");

    RemoveDTBypassPermissionsEvt evt =
      new RemoveDTBypassPermissionsEvt(mod, dtInfo.getServerId(), dtInfo.getProjectId(),
          dtInfo.getDTResId());

    try
    {
      core.postModuleEvt(evt);
    }
    catch (EvtHandlersFailedXcp evtHandlersFailedXcp)
    {
      System.out.println("SoupUtils::removeDiscussionThread: exception removing");
      evtHandlersFailedXcp.printStackTrace();
    }
    catch (InvalidParameterXcp invalidParameterXcp)
    {
      System.out.println("SoupUtils::removeDiscussionThread: exception removing");
      invalidParameterXcp.printStackTrace();
    }
  }

  /**
   * Failures are printed and swallowed, as in removeDiscussionThread. core must not be null.
   */
  public static void displayDiscussionThread(SoupDTInfo dtInfo, core.base.Module mod, Core core,
    boolean openNewMessageDlg)
  {
    if (dtInfo == null)
      throw new NullPointerException("dtInfo");

    OpenDTBypassPermissionsEvt evt =
      new OpenDTBypassPermissionsEvt(mod, dtInfo.getServerId(), dtInfo.getProjectId(),
          dtInfo.getDTResId(), openNewMessageDlg);

    try
    {
      core.postModuleEvt(evt);
    }
    catch (EvtHandlersFailedXcp evtHandlersFailedXcp)
    {
      System.out.println("SoupUtils::displayDiscussionThread: exception displaying");
      evtHandlersFailedXcp.printStackTrace();
    }
    catch (InvalidParameterXcp invalidParameterXcp)
    {
      System.out.println("SoupUtils::displayDiscussionThread: exception displaying");
      invalidParameterXcp.printStackTrace();
    }
  }

  public static boolean isDTModuleAvailable(Core core)
  {
    String[] modNames = core.getModuleList();

    String name = "";

    for (int i = 0; i < modNames.length; i++)
    {
      name = modNames[i];

      // Matches by suffix, so any module whose name ends with DT_MODULE_NAME counts. An empty
      // module list returns false.
      if (name.endsWith(DT_MODULE_NAME))
      {
        return true;
      }
    }

    return false;
  }

  /** Replace characters not allowed in resource names with '_'.
   *
   * @param name The resource name to check.
   * @return The name with invalid characters replaced.
   * @throws NullPointerException if <code>name</code> is <b>null</b> or empty.
   */
  public static String checkReplaceResourceName(String name)
  {
    // Check to make sure the name is valid.
    if ((name == null) || name.equalsIgnoreCase(""))
      throw new NullPointerException("name");

      // Only a leading and a trailing '.' are replaced; inner dots stay. For example "..a:b."
      // becomes "_.a_b_", and "." becomes "_".
      char[] chars = new char[name.length()];

      name.getChars(0, name.length(), chars, 0);

      // filenames can't start with '.'
      if (name.startsWith("."))
        chars[0] = '_';

      // filenames can't end in '.'
      if (name.endsWith("."))
        chars[name.length() - 1] = '_';

      // Characters not allowed in file names.
      for (int i = 0; i < chars.length; i++)
      {
        char c = chars[i];

        if ((c == '\\') || (c == '/') || (c == ':') || (c == '*') || (c == '?') ||
            (c == '"') || (c == '<') || (c == '>') || (c == '|') || (c == '%'))
        {
          chars[i] = '_';
        }
      }

      return new String(chars);
    }

  public static final Font LARGE_FONT = GeneralUtils.FONT_TAHOMA_11;

  /**
   * Static fields initialize in textual order, so LARGE_FONT must stay declared above this line,
   * or it is still null here.
   */
  public static final Font BOLD_LARGE_FONT = new Font(LARGE_FONT.getName(), Font.BOLD, 
      LARGE_FONT.getSize());

  public static final Font SMALL_FONT = GeneralUtils.FONT_TAHOMA_9;
}
