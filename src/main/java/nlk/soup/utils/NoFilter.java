package nlk.soup.utils;

import core.util.I18N;

import nlk.base.ExtHashtable;
import nlk.soup.common.PublishedSoupClaim;

/**
 * This filter keeps every claim except those the default rule removes, namely ones the user has
 * already published.
 */
public class NoFilter extends SoupFilter {

  /**
   * Constructor.
   */
  public NoFilter() {
    super(TRANSIENT_VARIABLE_COUNT);
  }
  
  /**
   * Initialize the internationalization object this filter uses
   * to perform string
   * translations.
   */
  protected void initializeInternationalization() {
    _i18n = new I18N("nlk.soup.utils.encodings.NoFilter");
  }
  
  /**
   * Applies only the default filtering.  See
   * <code>SoupFilter.filter</code> for more details.
   */
  public boolean filter(PublishedSoupClaim soupClaim, ExtHashtable userClaims) {
    return super.filter(soupClaim, userClaims);
  }
  
  /**
   * A fresh instance is an equivalent copy because this filter has no settings.
   */
  public SoupFilter cloneFilter() {
    return new NoFilter();
  }

  /**
   * The subclass adds no transient variables, so the base table size is unchanged.
   */
  private static final int TRANSIENT_VARIABLE_COUNT = 0;
  private static final long serialVersionUID = 3860404028219773542L;
}
