package nlk.soup.utils;

import core.util.I18N;

import java.util.Enumeration;

import nlk.base.ExtHashtable;
import nlk.base.ExtVector;
import nlk.soup.common.PublishedSoupClaim;
import nlk.soup.common.SoupProposition;
import nlk.soup.common.UserSoupClaim;

/**
 * This filter accepts published claims that pass the base filter and share more than
 * one, but not all, node labels (compared position by position, ignoring case) with a
 * published user claim that has the same number of nodes.
 */
public class TwoOfThreeFilter extends SoupFilter
{
  /** Place all highly volatile, runtime-only variables here.
   */
  private static final int TRANSIENT_VARIABLE_COUNT = 0;

  private static final long serialVersionUID = 3860404028219773542L;

	public TwoOfThreeFilter()
  {
    super(0);
  }

  @Override
  protected void initializeInternationalization()
  {
    // Initialize the I18N object for this UI.
    _i18n = new I18N("nlk.soup.utils.encodings.TwoOfThreeFilter");
  }

  /** Check to see if this filter was successful in filtering a claim.
   *
   * @param soupClaim The candidate published soup claim.
   * @param userClaims The user claims to compare against.
   * @return true if the claim passes this filter.
   */
  @Override
  public boolean filter(PublishedSoupClaim soupClaim, ExtHashtable userClaims)
  {
    // Apply the base filter first.
    if (super.filter(soupClaim, userClaims))
    {
      // First, extract all node labels on this candidate published soup claim.
      ExtVector soupClaimNodes = soupClaim.getProposition().getNodeLabels();

      // Now, cycle through the user claims for being similar with any of the node
      // labels on this candidate published soup claim.
      Enumeration userClaimEnum = userClaims.elements();

      while (userClaimEnum.hasMoreElements())
      {
        // Every value in userClaims must be a UserSoupClaim, or the cast throws.
        UserSoupClaim uClaim = (UserSoupClaim) userClaimEnum.nextElement();

        // We only consider user claims that have been published.
        if (!uClaim.isClaimPublished())
          continue;

        // Extract current node labels of this user claim.
        SoupProposition prop = uClaim.getProposition();
        ExtVector userClaimNodes = prop.getNodeLabels();

        // Skip user claims with a different number of nodes.
        if (userClaimNodes.size() != soupClaimNodes.size())
          continue;

        // Count the matching labels of both claims.
        int match = 0;

        for (int i = 0; i < userClaimNodes.size(); i++)
        {
          String userClaimNodeLabel = (String) userClaimNodes.elementAt(i);

          String soupClaimNodeLabel = (String) soupClaimNodes.elementAt(i);

          if (userClaimNodeLabel.equalsIgnoreCase(soupClaimNodeLabel))
            match++;
        }

        // Two or more labels must match, but not all of them. With three-node claims, exactly two
        // matches pass, while one or three fail. Two-node claims can never pass, and the first
        // qualifying user claim is enough.
        if ((match != userClaimNodes.size()) && (match > 1))
          return true;
      }
    }

    return false;
  }

  @Override
  public SoupFilter cloneFilter()
  {
    // Create and fill-in the new instance of the filter with correct
    // values.
    return new TwoOfThreeFilter();
  }
}
