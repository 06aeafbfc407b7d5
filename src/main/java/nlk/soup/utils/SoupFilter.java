package nlk.soup.utils;

import core.util.I18N;

import java.util.Enumeration;

import nlk.base.BaseStorableObject;
import nlk.base.ExtHashtable;
import nlk.exception.EssentialFieldMissingXcp;
import nlk.exception.IncompatibleVersionXcp;
import nlk.exception.VersionMismatchXcp;
import nlk.soup.common.PublishedSoupClaim;
import nlk.soup.common.UserSoupClaim;

/**
 * Abstract base class for SoupFilters.  User public soups contain various
 * combinations of public and/or private claims, depending on user-specific
 * filter settings.  Subclasses should implement the filter() method by
 * determining whether a claim in a public soup should be filtered out, i.e.,
 * not displayed, for a particular user.
 *
 */
public abstract class SoupFilter extends BaseStorableObject {

  /**
   *  Public constructor.
   *  @param subclassHashtableSize Subclass' hash table size.
   */
  public SoupFilter(int subclassHashtableSize) {
    // The base table is sized for this class's transient variables plus the subclass's own.
    super(TRANSIENT_VARIABLE_COUNT + subclassHashtableSize);
    // This call runs inside the superclass constructor, before subclass field initializers.
    // Overrides must therefore only set _i18n and must not read subclass fields.
    initializeInternationalization();
  }

  /**
   * Initialize the internationalization object this filter uses to perform
   * string compatible translations.
   * Implemented by subclasses.
   */
  protected abstract void initializeInternationalization();

  /**
   * Returns the given soup claims (specified by a hashtable of
   * <code>PublishedSoupClaim</code>
   * objects keyed by their claim canonical forms), with claims that should be
   * filtered removed.
   * @param soupClaims the un-filtered soup claims
   * @param userClaims the user's user claims
   * @return   the filtered soup claims
   */
  public ExtHashtable filter
    (ExtHashtable soupClaims, ExtHashtable userClaims) {

    // A new table is returned, and entries keep their canonical-form keys. An empty input gives an
    // empty result, and a null input fails at keys().
    ExtHashtable filteredSoupClaims = new ExtHashtable();
    Enumeration soupClaimsKeys = soupClaims.keys();
    while (soupClaimsKeys.hasMoreElements()) {
      String claimCanonicalForm = (String)soupClaimsKeys.nextElement();
      PublishedSoupClaim soupClaim =
        (PublishedSoupClaim)soupClaims.get(claimCanonicalForm);
      // This calls the overridable per-claim filter, so each subclass's rule decides what is kept.
      if (filter(soupClaim, userClaims)) filteredSoupClaims.put(claimCanonicalForm, soupClaim);
    }
    return filteredSoupClaims;
  }
  /**
   * Returns true if the given claim should be kept, that is,
   * displayed; false if it should be filtered out.
   * Default (superclass) implementation filters out claims the user has
   * already published.
   * @param soupClaim the soup claim to test for filtering
   * @param userClaims the user's user claims
   * @return   true if the soup claim should be kept (displayed)
   */
  public boolean filter (PublishedSoupClaim soupClaim, 
                         ExtHashtable userClaims)
  {
    if (soupClaim == null) {
      throw new NullPointerException("soupClaim");
    }
    if (userClaims == null) {
      throw new NullPointerException("userClaims");
    }
    // filter out claims the user has already published
    String claimCanonicalForm = soupClaim.getProposition().toCanonicalForm();
    // The user table is keyed by canonical form, the same key used for the soup table.
    UserSoupClaim userClaim =
      (UserSoupClaim)userClaims.get(claimCanonicalForm);
    // A claim is dropped only when the user has it and it is published. An unpublished user claim
    // or a missing entry keeps the claim.
    if (userClaim != null) {
      if (userClaim.isClaimPublished()) return false;
    }
    return true;
  }

  /**
   * Returns a clone of this filter.
   * @returns   a clone of this filter.
   */
  public abstract SoupFilter cloneFilter();

  /**
   * Returns a string representation of this filter
   * 
   */
  public String toString() {
    // _i18n is transient and may not be initialized yet
    if (_i18n == null){ 
      // _i18n is transient, so after loading from disk it is null until it is rebuilt here.
      initializeInternationalization(); 
      if (_i18n == null) { // initialization may have failed
        // Callers may receive null instead of a name.
        return null;
      }
    }
    return _i18n.getString("filterName");
  }

  /**
   * Updates the transient variables of an instance of this class that was
   * loaded from disk.  See superclass
   * <code>BaseStorableObject.updateTransients</code> for more details.
   * @throws IncompatibleVersionXcp if this subclass of SoupFilter is
   * incompatible with a previous version
   * @throws EssentialFieldMissingXcp if this subclass of SoupFilter is missing
   * an essential field
   * @throws VersionMismatchXcp if this subclass of SoupFilter is the wrong
   * version 
   */
  public void updateTransients() throws
    IncompatibleVersionXcp, EssentialFieldMissingXcp, VersionMismatchXcp {

    // No transient state is rebuilt here. _i18n is restored lazily in toString.
    super.updateTransients();
  }

  transient protected I18N _i18n;

  private static int TRANSIENT_VARIABLE_COUNT = 0;
  private static final long serialVersionUID = -5849568045259584583L;
}
