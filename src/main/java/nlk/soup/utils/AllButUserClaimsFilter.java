package nlk.soup.utils;

import core.util.I18N;

import nlk.base.ExtHashtable;
import nlk.soup.common.PublishedSoupClaim;

/**
 * This filter filters out those soup claims whose propositions are
 * among a user's claims.
 */
public class AllButUserClaimsFilter extends SoupFilter {
  
  /**
   * Constructor.
   */
  public AllButUserClaimsFilter() {
    super(TRANSIENT_VARIABLE_COUNT);
  }
  
  /**
   * Initialize the internationalization object this filter uses
   * to perform string
   * translations.
   */
  protected void initializeInternationalization() {
    _i18n = new I18N("nlk.soup.utils.encodings.AllButUserClaimsFilter");
  }
  
  /**
   * Returns false if the user claims contain the canonical form of the
   * specified soup claim's proposition; true otherwise.  See superclass
   * <code>SoupFilter</code> for more details.
   */
  public boolean filter(PublishedSoupClaim soupClaim, ExtHashtable userClaims) {
    // The argument checks run before the loop, so a null table fails even when the claim would not
    // be looked at.
    if (userClaims == null) {
      throw new NullPointerException("userClaims");
    }
    if (soupClaim == null) {
      throw new NullPointerException("soupClaim");
    }
    // An empty user table skips the loop and keeps the claim. The default rule in
    // SoupFilter.filter is not applied here.
    for (int i = 0; i < userClaims.size(); i++) {
      String claimCanonicalForm = soupClaim.getProposition().toCanonicalForm();
      // A claim is dropped when the user holds any claim with the same canonical form, whether or
      // not it is published.
      if (userClaims.containsKey(claimCanonicalForm)) {
        return false;
      }
    }
    return true;
  }
  
  /**
   * A fresh instance has the same behaviour because this filter holds no settings.
   */
  public SoupFilter cloneFilter() {
    return new AllButUserClaimsFilter();
  }

  private static final int TRANSIENT_VARIABLE_COUNT = 0;
  static final long serialVersionUID = -9053109685472567887L; 
}
