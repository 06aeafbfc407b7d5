/*
 * A search result subtype that adds nothing of its own; its constructor hands every value
 * unchanged to SearchResult.
 */
package nlk.indexer;

import javax.swing.ImageIcon;

import nlk.base.MIMEType;

public class CBRSearchResult extends SearchResult {

  public CBRSearchResult(String name, String description, MIMEType mimeType, Float score, ImageIcon icon) {
    super(name, description, mimeType, score, icon);
  }

}
