package nlk.base;

/**
 * Marks graphical entities that act as buttons on the map (resource links, resource groups,
 * notes): a click opens them, and the map shows the hand cursor over them.
 */
public interface ButtonTypeEntity
{
}
