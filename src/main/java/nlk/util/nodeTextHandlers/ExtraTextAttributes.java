/*
 * Defines three extra text attribute keys, each a single shared instance registered by name in a
 * static map, so that deserializing an attribute yields the same registered object and identity
 * comparisons keep working.
 */
package nlk.util.nodeTextHandlers;

import java.io.InvalidObjectException;
import java.text.AttributedCharacterIterator;
import java.util.HashMap;
import java.util.Map;

public final class ExtraTextAttributes extends AttributedCharacterIterator.Attribute {
 private static final long serialVersionUID = 7659194340382567772L;
 
  /**
   * Declared before the constant fields below, since static fields initialize in order and each
   * constant's constructor puts itself into this map.
   */
  private static final Map instanceMap  = new HashMap(29);
  
  
  protected ExtraTextAttributes(String name) {
    super(name);
    if(getClass() == ExtraTextAttributes.class) // register only instances of this class itself
      instanceMap.put(name, this);
  }

  protected Object readResolve() throws InvalidObjectException {
    if(getClass() != ExtraTextAttributes.class)
      throw new InvalidObjectException("subclass didn't correctly implement readResolve");

    ExtraTextAttributes instance = (ExtraTextAttributes)instanceMap.get(getName());
    if(instance != null)
      return instance;

    throw new InvalidObjectException("unknown attribute name");
  }

  public static final ExtraTextAttributes MAX_WIDTH = new ExtraTextAttributes("max.width");
  public static final ExtraTextAttributes FONT_LEADING = new ExtraTextAttributes("font.leading");
  public static final ExtraTextAttributes PARAGRAPH_BLANKLINE_HEIGHT = new ExtraTextAttributes("paragraph.blankline.height");
}
