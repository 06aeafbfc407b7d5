package us.quadenia.admintool.util;

/**
 * Operating system checks for the admin tool's windows: which system runs it and whether a
 * mouse event is a right (menu) click there; see edu.cyverix.admintool.util.SysUtils.
 */
public class SysUtils extends edu.cyverix.admintool.util.SysUtils
{
}
