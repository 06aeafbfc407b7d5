package us.quadenia.admintool.util;

/**
 * Loads the settings window of a service from the jar the admin service sent: builds a class
 * loader over the jar file, loads the named class from it and creates an instance through its
 * public no-argument constructor (see edu.cyverix.admintool.util.GuiLoader). getClassLoader
 * returns the loader of the last load, for the window to load its own resources with.
 */
public class GuiLoader extends edu.cyverix.admintool.util.GuiLoader
{
}
