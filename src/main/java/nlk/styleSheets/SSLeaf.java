package nlk.styleSheets;

import java.io.Serializable;

import javax.swing.tree.DefaultMutableTreeNode;

import nlk.base.StyleSheet;
import nlk.base.StyleSheetGroup;

/**
 * Class that contains a leaf of the tree, represents the style by itself.
 *
 */

class SSLeaf extends DefaultMutableTreeNode
        implements Serializable{

  /**
   * The style.
   */
  public StyleSheet _ss;

  /**
   * Style sheet group.
   */
  public StyleSheetGroup _ssg;

  /**
   * Constructor.
   */

  protected SSLeaf() {
    _ss = null;
    _ssg = null;
    // The empty node may hold children, acting as a container.
    this.setAllowsChildren(true);
  }

  /**
   * Constructor
   * @param ss a Style Sheet.
   */

  protected SSLeaf( StyleSheet ss ) {
    super( ss ); //this parameter is the userObject
    _ss = ss;
    _ssg = null;
    // A single sheet is a true leaf, while a group may contain children.
    this.setAllowsChildren( false );
  }

  protected SSLeaf( StyleSheetGroup ssg ) {
    super( ssg );
    _ssg = ssg;
    _ss = null;
    this.setAllowsChildren( true );
  }

  /**
   * Get the label that this leaf represents.
   * @return <code>String</code> with the name of the style.
   */
  public String getLabel(){
    // A sheet's name takes precedence; a node with neither yields null.
    if( _ss != null)
      return _ss.getName();
    if( _ssg != null)
      return _ssg.getName();
    else
      return null;
  }

  /**
   * Visibility flag of the node in the Style Sheet tree.
   */
  public boolean _isVisible = false;

}
