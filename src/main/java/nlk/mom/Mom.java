/*
 * Holds shared constants for the map-of-maps module: localized labels, MIME types, fonts, layout
 * insets, font render contexts and property keys. The labels are read through MomMod.i18n when
 * this class is first loaded, so that lookup must already be usable then. The private constructor
 * keeps the class from being instantiated.
 */
package nlk.mom;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.font.FontRenderContext;
import java.awt.geom.AffineTransform;

import nlk.base.DrawingContext;
import nlk.base.MIMEType;

public class Mom {

  public static final String MOM_TXT = MomMod.i18n("mom_txt");

  public static final String MOM_RNAME = MomMod.i18n("mom_name_start");

  public static final MIMEType V3CMAP_MT = new MIMEType("x-cmap","x-storable");
  /**
   * Static fields initialize in textual order, so this line must stay below V3CMAP_MT or it would
   * read a null field.
   */
  public static final String V3CMAP_MT_MAJOR = V3CMAP_MT.getMajorType();
  public static final String V3FOLDER = "x-nlk-project";
  public static final MIMEType V3KMODEL = new MIMEType(V3FOLDER,"x-nlk-knowledgemodel");

  public static final int MAX_MOM_TXT_LEN = 22;

  public static final Font SERIF      = new java.awt.Font("Serif",      Font.PLAIN,  16);
  public static final Font SANSSERIF  = new java.awt.Font("SansSerif",  Font.PLAIN,  12);

  public static final int INSETX = 7;
  public static final int INSETY = 8;
  public static final int LINKS2_W = 45;
  public static final int LINKS2_H = 19;
  public static final String LINKS2_TXT = MomMod.i18n("links_to");

  /**
   * Both contexts use an identity transform and fractional metrics, and differ only in
   * antialiasing: on for FRCs, off for FRCss.
   */
  public static final FontRenderContext FRCs  = new FontRenderContext(new AffineTransform(), true, true);
  public static final FontRenderContext FRCss = new FontRenderContext(new AffineTransform(), false, true);

  public static final DrawingContext DRWC = new DrawingContext();

  public static final Dimension BUTTON_SIZE = nlk.util.GeneralUtils.BUTTON_SIZE;

  public static final String ROOT_MAP_REF_KEY = "rootMapRef";
  public static final String ROOT_MAP_KM_REF_KEY = "rootMapKMRef";


  /**
   * Private, so only the static members are used.
   */
  private Mom(){
  }
}
