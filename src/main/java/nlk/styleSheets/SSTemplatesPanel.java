/*
 * Builds the style template panel. On the left is the current-map-style template button, then a
 * vertical separator, then a stack of two buttons, one with the "create" action command and one
 * with "import". Both stacked buttons register the template button as their ActionListener, so it
 * handles all three actions. The action command on each event tells create and import apart.
 * updateStyleIcon passes icon refreshes on to that same template button.
 */
package nlk.styleSheets;

import core.exception.ImageNotFoundXcp;
import core.util.ImageLoader;

import java.awt.Dimension;
import java.awt.FlowLayout;

import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JSeparator;

public class SSTemplatesPanel extends StylePanel
{

  protected StyleTemplateButton _btnShowTemplates = null;

  public SSTemplatesPanel(StyleSheetMod styleMod)
  {
    super(styleMod);

    initComponents();
  }

  public void initComponents()
  {
    Dimension d = null;


    String path = _i18n.getString("icons");

    ImageIcon icon =
      _styleMod._hmTemplateIcons.get(_i18n.getString("defaultMapStyleName"));

    _btnShowTemplates =
      new StyleTemplateButton(StyleTemplateButton.StyleTemplateButtonMode.CURRENT_MAP_STYLE);
    this.fixUpButton(_btnShowTemplates, _btnShowTemplates.getToolTipText());


    JButton btnNewFromCmap = new JButton();
    // The template button receives this button's clicks and sees the action command "create" set
    // below.
    btnNewFromCmap.addActionListener(_btnShowTemplates);

    try
    {
      icon =
        ImageLoader.getImageAsImageIcon(this, path + "newStyleTemplate.png");
      btnNewFromCmap.setIcon(icon);
    }
    catch (ImageNotFoundXcp e)
    {
      // If the icon image cannot be loaded, the button shows its tooltip text as a label, so it
      // stays visible and usable.
      btnNewFromCmap.setText(_i18n.getString("Templates_Popup_NewFromCMap_Text"));
    }

    btnNewFromCmap.setToolTipText(_i18n.getString("Templates_Popup_NewFromCMap_Text"));
    btnNewFromCmap.setActionCommand("create");
    this.fixUpButton(btnNewFromCmap, btnNewFromCmap.getToolTipText());
    btnNewFromCmap.setSize(40,40);

JButton btnImport = new JButton();
// Clicks arrive at the template button with the action command "import".
btnImport.addActionListener(_btnShowTemplates);

try
{
  icon =
      ImageLoader.getImageAsImageIcon(this, path + "importStyleTemplate.png");
  btnImport.setIcon(icon);
}
catch (ImageNotFoundXcp e)
{
  btnImport.setText(_i18n.getString("Templates_Popup_Import_Text"));
}
btnImport.setToolTipText(_i18n.getString("Templates_Popup_Import_Text"));
btnImport.setActionCommand("import");
this.fixUpButton(btnImport, btnImport.getToolTipText());
btnImport.setSize(40,40);


    Box b = Box.createVerticalBox();
    b.add(btnNewFromCmap);
    b.add(btnImport);


    Box b2 = Box.createHorizontalBox();

    b2.add(_btnShowTemplates);
    b2.add(Box.createHorizontalStrut(5));
    b2.add(new JSeparator(JSeparator.VERTICAL));
    b2.add(Box.createHorizontalStrut(5));
    b2.add(b);

    // A centered FlowLayout keeps the combined box at its preferred size in the middle of the
    // panel.
    this.setLayout(new FlowLayout(FlowLayout.CENTER));
    this.add(b2);
  }


  public void updateStyleIcon()
  {
    _btnShowTemplates.updateStyleIcon();
  }

}
