/*
 * Serializable ObjectId subtype used as the key that identifies one write in progress in
 * WriteManager's table.
 */
package nlk.resio;

import java.io.Serializable;

import nlk.base.ObjectId;

public class WriteToken extends ObjectId implements Serializable
{
  static final long serialVersionUID = 611743317263144704L;
  public WriteToken() {
    super();
  }
  public WriteToken(String id) {
    super(id);
  }
}
