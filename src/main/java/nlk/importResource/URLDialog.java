/*
 * Collects a web address's title, URL, description and keywords in a dialog, and adds a label
 * field and a resource group combo box when built for a link. Each constructor sets _isLink and
 * then calls build, which creates every field, places each one on its own grid row through addRow,
 * and wires the OK and Cancel buttons. The OK handler rejects text that java.net.URL cannot parse
 * and fills an empty title with the URL before it sets _selection. showDlg returns that value, and
 * the getters then read the fields, trimming all of them except the label.
 */
package nlk.importResource;

import core.base.CoreDialog;
import core.base.CoreWnd;
import core.util.CoreOptionPane;
import core.util.I18N;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import nlk.base.MIMEType;
import nlk.util.IconMapper;
import nlk.util.resourceChoosers.EditLinkDialog;

/**
 * Asks for the properties of a web address (a text/x-url resource): its title, the URL itself,
 * a description and keywords. For a resource link the dialog also asks for the link's label and
 * the resource group it belongs to. The creation and modification times, when given, are shown
 * read-only. showDlg returns OK_SELECTED once the user accepts a well-formed URL, and the getters
 * then return what was entered.
 */
public class URLDialog extends CoreDialog
{
   /**
    * These are the values of _selection that showDlg returns; _selection starts at
    * CANCEL_SELECTED, so closing the window without pressing OK reports cancel.
    */
   public static final int CANCEL_SELECTED = 0;
   public static final int OK_SELECTED = 1;

   /** The MIME type of a web address resource. */
   public static final MIMEType URL_MIME_TYPE = new MIMEType("text", "x-url");

   /** An empty dialog, for adding a new web address. */
   public URLDialog(CoreWnd parent)
   {
      this(null, null, null, new Vector(), null, null, null, parent);
   }

   /** The dialog for an existing web address resource. */
   public URLDialog(String title, String url, String description, Vector keywords, String creator,
                    Date timeCreated, Date timeModified, CoreWnd parent)
   {
      super(parent);
      // _isLink is final and must be set before build, which reads it to pick the dialog title and
      // to decide whether the label and group rows exist.
      _isLink = false;
      build(null, null, title, url, description, keywords, creator, timeCreated, timeModified);
   }

   /** The dialog for a resource link to a web address: adds the link's label and resource group. */
   public URLDialog(String label, String resourceGroupType, String title, String url, String description,
                    Vector keywords, String creator, Date timeCreated, Date timeModified, CoreWnd parent)
   {
      super(parent);
      _isLink = true;
      build(label, resourceGroupType, title, url, description, keywords, creator, timeCreated, timeModified);
   }

   /** Shows the dialog; when modal, returns OK_SELECTED or CANCEL_SELECTED once it closes. */
   public int showDlg()
   {
      pack();
      setVisible(true);
      // When setVisible returns at once, as for a non-modal dialog, this returns _selection as it
      // stands: CANCEL_SELECTED unless OK was accepted earlier.
      return _selection;
   }

   public String getURLTitle()
   {
      return _titleFld.getText().trim();
   }

   public String getURL()
   {
      return _urlFld.getText().trim();
   }

   public String getDescription()
   {
      return _descriptionArea.getText().trim();
   }

   public Vector getKeywords()
   {
      // The trimmed keywords text is turned back into a Vector by EditLinkDialog.getKeywords.
      return EditLinkDialog.getKeywords(_keywordsArea.getText().trim());
   }

   public String getLabel()
   {
      // Only the link constructor creates _labelFld, so this is null for a plain dialog; unlike
      // the other getters, the text is not trimmed.
      return (_labelFld == null) ? null : _labelFld.getText();
   }

   /** The resource group chosen for the link (the group's key), or the one given when none is chosen. */
   public String getResourceGroupType()
   {
      // Falls back to the group key given at construction when the dialog is not a link or the
      // combo box has no selection, for example when no group key had a usable name.
      if (_rgSelector == null || _rgSelector.getSelectedItem() == null)
         return _resourceGroupType;
      return ((EditLinkDialog.TypeLabel)_rgSelector.getSelectedItem()).getTypeString();
   }

   public MIMEType getMIMEType()
   {
      return new MIMEType(URL_MIME_TYPE);
   }

   // ---------------------------------------------------------------- layout

   private void build(String label, String resourceGroupType, String title, String url, String description,
                      Vector keywords, String creator, Date timeCreated, Date timeModified)
   {
      _i18N = new I18N("nlk.importResource.encodings.URLDialog");
      _resourceGroupType = resourceGroupType;
      // A link always gets editLinkTitle; otherwise a null url means a new address (addURLTitle)
      // and any other value means an existing one (editURLTitle).
      setTitle(_i18N.getString(_isLink ? "editLinkTitle" : (url == null ? "addURLTitle" : "editURLTitle")));

      JPanel fields = new JPanel(new GridBagLayout());
      // row is the next free grid row; addRow returns row + 1, so each optional row added below
      // pushes the later ones down.
      int row = 0;
      if (_isLink)
      {
         _labelFld = new JTextField((label == null) ? "" : label, 30);
         row = addRow(fields, row, _i18N.getString("label"), _labelFld);
         _rgSelector = new JComboBox();
         _rgSelector.setRenderer(new EditLinkDialog.MyCellRenderer(20));
         Enumeration keys = IconMapper.getResourceGroupKeys();
         while (keys.hasMoreElements())
         {
            String key = (String)keys.nextElement();
            String niceName = IconMapper.getUserFriendlyName(key);
            // Keys whose friendly name is null or at most one character long are left out of the
            // choices.
            if (niceName == null || niceName.length() <= 1)
               continue;
            EditLinkDialog.TypeLabel tl = new EditLinkDialog.TypeLabel(niceName, IconMapper.getAssociatedIcon(key),
                                                                       JLabel.LEFT, key);
            _rgSelector.addItem(tl);
            // JComboBox selects the first item added, so a resourceGroupType that matches no
            // listed key leaves the first group chosen, and getResourceGroupType then returns that
            // key rather than the given one.
            if (key.equals(resourceGroupType))
               _rgSelector.setSelectedItem(tl);
         }
         row = addRow(fields, row, _i18N.getString("resourceGroup"), _rgSelector);
      }
      _titleFld = new JTextField((title == null) ? "" : title, 30);
      row = addRow(fields, row, _i18N.getString("title"), _titleFld);
      // A null url prefills the scheme so the user types only the rest.
      _urlFld = new JTextField((url == null) ? "http://" : url, 30);
      row = addRow(fields, row, _i18N.getString("url"), _urlFld);
      _descriptionArea = new JTextArea((description == null) ? "" : description, 4, 30);
      _descriptionArea.setLineWrap(true);
      _descriptionArea.setWrapStyleWord(true);
      row = addRow(fields, row, _i18N.getString("description"), new JScrollPane(_descriptionArea));
      _keywordsArea = new JTextArea(EditLinkDialog.getKeywordsStr(keywords), 2, 30);
      _keywordsArea.setLineWrap(true);
      _keywordsArea.setWrapStyleWord(true);
      row = addRow(fields, row, _i18N.getString("keywords"), new JScrollPane(_keywordsArea));
      // Creator and the two times appear only when given, as read-only labels; the times are
      // formatted by Date.toString.
      if (creator != null)
         row = addRow(fields, row, _i18N.getString("creator"), new JLabel(creator));
      if (timeCreated != null)
         row = addRow(fields, row, _i18N.getString("created"), new JLabel(timeCreated.toString()));
      if (timeModified != null)
         row = addRow(fields, row, _i18N.getString("modified"), new JLabel(timeModified.toString()));

      JButton okBtn = new JButton(_i18N.getString("ok"));
      JButton cancelBtn = new JButton(_i18N.getString("cancel"));
      okBtn.addActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent ae)
         {
            // A rejected URL shows an error and returns early, which leaves the dialog open and
            // _selection unchanged.
            if (!isURLValid(getURL()))
            {
               CoreOptionPane.showMessage(URLDialog.this, _i18N.getString("invalidURLTitle"),
                                          _i18N.getString("invalidURL"), JOptionPane.ERROR_MESSAGE);
               return;
            }
            // A title that is empty after trimming is replaced with the URL; a valid URL is never
            // empty, so getURLTitle is non-empty after a successful OK.
            if (getURLTitle().length() == 0)
               _titleFld.setText(getURL());
            _selection = OK_SELECTED;
            // The dialog is hidden rather than disposed, so the fields still hold their text for
            // the getters after showDlg returns.
            setVisible(false);
         }
      });
      cancelBtn.addActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent ae)
         {
            _selection = CANCEL_SELECTED;
            setVisible(false);
         }
      });
      JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
      buttons.add(okBtn);
      buttons.add(cancelBtn);
      // Pressing Enter in a single-line field triggers OK and its URL check.
      getRootPane().setDefaultButton(okBtn);

      getContentPane().setLayout(new BorderLayout());
      getContentPane().add(fields, BorderLayout.CENTER);
      getContentPane().add(buttons, BorderLayout.SOUTH);
      // Packing here gives the dialog its size before showDlg, which packs again.
      pack();
   }

   /**
    * Puts the label in column 0, anchored top-left, and comp in column 1, which alone takes extra
    * width and stretches horizontally; the 13-pixel outer insets make the side margins and 5
    * pixels separate the rows. Example: three calls starting at row 0 fill rows 0, 1 and 2 and
    * return 3.
    */
   private int addRow(JPanel panel, int row, String labelText, JComponent comp)
   {
      GridBagConstraints gbc = new GridBagConstraints();
      gbc.gridy = row;
      gbc.gridx = 0;
      gbc.anchor = GridBagConstraints.NORTHWEST;
      gbc.insets = new Insets(5, 13, 0, 5);
      panel.add(new JLabel(labelText), gbc);
      gbc.gridx = 1;
      gbc.weightx = 1.0;
      gbc.fill = GridBagConstraints.HORIZONTAL;
      gbc.insets = new Insets(5, 0, 0, 13);
      panel.add(comp, gbc);
      return row + 1;
   }

   /** A URL is accepted when java.net.URL can parse it. */
   static boolean isURLValid(String url)
   {
      // Only the syntax is checked and nothing is opened, so an address that cannot be reached is
      // still accepted.
      try
      {
         new URL(url);
         return true;
      }
      catch (MalformedURLException xcp)
      {
         return false;
      }
   }

   private final boolean _isLink;
   private I18N _i18N;
   private int _selection = CANCEL_SELECTED;
   /**
    * This is the group key given at construction, which getResourceGroupType returns when nothing
    * is selected.
    */
   private String _resourceGroupType;
   /**
    * These two fields stay null unless the dialog is for a link, and the getters check for that.
    */
   private JTextField _labelFld = null;
   private JComboBox _rgSelector = null;
   private JTextField _titleFld;
   private JTextField _urlFld;
   private JTextArea _descriptionArea;
   private JTextArea _keywordsArea;
}
