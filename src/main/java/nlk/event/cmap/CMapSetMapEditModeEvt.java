/*
 * Asks for the map's edit mode to be set to one of five integer constants. The event can also
 * carry an optional module list and event authenticator.
 */
package nlk.event.cmap;

import java.util.Vector;

import core.base.Module;

/**
 * Indicates that the edit mode of the map should be set.
 */
public class CMapSetMapEditModeEvt extends CMapEvt
{
  public static final int EM_EDIT = 0;
  public static final int EM_VIEW = 1;
  public static final int EM_VIEW_NO_COPY = 2;
  public static final int EM_SPECIFIED_EDITORS = 3;
  public static final int EM_EVENT_AUTHENTICATOR = 4;

  /**
   * Unlike the other constructors, this one calls the superclass no-argument constructor instead
   * of passing a null module.
   */
  public CMapSetMapEditModeEvt() {}

  public CMapSetMapEditModeEvt( Module mod ) {
    super(mod);
  }

  public CMapSetMapEditModeEvt( Module mod, boolean priv ) {
    super(mod, priv);
  }

  /**
   * Defaults to EM_EDIT, which is 0. The list and the authenticator start null.
   */
  public int _editMode = EM_EDIT;
  public Vector _moduleList = null;
  public CMapEventAuthenticator _evtAuthenticator;
} // class CMapSetMapEditModeEvt
