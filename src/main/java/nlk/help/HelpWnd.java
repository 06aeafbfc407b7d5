/*
 * A core window that shows help HTML in a read-only editor pane, next to a scrollable index of
 * topic links and under a header image strip. After construction, initWnd must be called with the
 * starting page URL. It lays out the panels, loads the page, and builds an IndexPanel from the
 * topic file that HelpMod locates. That IndexPanel gets the same editor pane, so clicking an index
 * entry replaces the shown page, and links activated inside a page load into the same pane. The
 * getters expose the pane and panels, for example to HelpMod's Print handler.
 */
package nlk.help;

import core.base.Core;
import core.base.CoreWnd;
import core.exception.ImageNotFoundXcp;
import core.util.I18N;
import core.util.ImageLoader;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

public class HelpWnd extends CoreWnd implements HyperlinkListener,
                                                ActionListener
{


    public HelpWnd(Core core)
    {
        super(core);

        _core = core;
        _i18n = new I18N("nlk.help.encodings.HelpWnd");
        // Passed on to IndexPanel, which uses it to pick language-suffixed versions of the topic
        // pages.
        _language = _i18n.getLanguage();
    }

    public void initWnd(String initialURL)
    {
    	setTitle(_i18n.getString("title"));
        _initialURL = initialURL;
        try{
            _img = ImageLoader.getImageAsImageIcon(this, HELP_ICON );
            _imageBackground = ImageLoader.getImageAsImageIcon(this,"PageBackground.gif");
        }catch(ImageNotFoundXcp xcp){
            xcp.printStackTrace();
        }
        GridBagConstraints ct = new GridBagConstraints();
        //Up PANEL
        _topPanel = new JPanelBackground(_imageBackground);
        _topPanel.setLayout(new GridBagLayout());
        ct.gridx = 0;
        ct.gridy = 0;
        ct.weightx = 1.0;
        ct.weighty = 1.0;
        ct.anchor = GridBagConstraints.WEST;
        ct.fill = GridBagConstraints.NONE;
        _topPanel.add( new JLabel( _img ), ct);
        // The header is fixed at the icon width plus 30 pixels by the icon height, by setting
        // size, preferred, maximum and minimum to the same value. For example, a 400x60 icon gives
        // a 430x60 panel.
        _topPanel.setSize( _img.getIconWidth()+30, _img.getIconHeight());
        _topPanel.setPreferredSize( new Dimension(_img.getIconWidth()+30, _img.getIconHeight()) );
        _topPanel.setMaximumSize( new Dimension(_img.getIconWidth()+30, _img.getIconHeight()) );
        _topPanel.setMinimumSize( new Dimension(_img.getIconWidth()+30, _img.getIconHeight()) );
        _topPanel.setOpaque(true);
        _topPanel.setBackground(Color.white);
        //Down Distances
        getContentPane().setLayout(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();
        //Main Panel
        _mainPanel = new JPanel();
        _mainPanel.setLayout(new GridBagLayout());
        //UPPER AUXILIAR PANEL
        JPanel pT = new JPanel();
        pT.setBackground(new Color(225,231,237));
        c.gridx = 0;
        c.gridy = 1;
        c.weightx = 0;
        c.weighty = 0;
        c.fill = GridBagConstraints.VERTICAL;
        // Forms a 2-pixel divider line in row 1 of the header, under the image. The 10000-pixel
        // width lets it span any realistic window width.
        pT.setPreferredSize( new Dimension(10000, 2) );
        pT.setMinimumSize( new Dimension(10000, 2) );
        pT.setMaximumSize( new Dimension(10000, 2) );
        _topPanel.add(pT, c );
        c.gridx = 0;
        c.gridy = 0;
        c.weightx = 1.0;
        c.weighty = 0;
        c.anchor = GridBagConstraints.WEST;
        c.fill =  GridBagConstraints.HORIZONTAL;
        // The constraints object c is reused throughout, so every field that matters is set again
        // before each add.
        _mainPanel.add(_topPanel, c);
        //Right and Left PANEL BODY
        JPanel downPanel = new JPanelBackground(_imageBackground);
        downPanel.setLayout(new GridBagLayout());
        downPanel.setBackground(Color.white);
        try
        {            
            // Loads the initial page while constructing the pane. If that fails, the user gets a
            // dialog, and neither the pane nor its scroll pane is added to the layout.
            _htmlPane = new JEditorPane(_initialURL);
            _htmlPane.setBorder( null );
            
            _htmlPane.setEditable(false);
            _htmlPane.addHyperlinkListener(this);
            _scrollPane = new JScrollPane( _htmlPane );
            _scrollPane.setBorder( null );
            // The page takes column 2 of the lower panel with a 10-pixel left inset, and it
            // receives the extra space through fill BOTH.
            c.gridx = 2;
            c.gridy = 0;
            c.weightx = 1.0;
            c.weighty = 2.0;
            c.insets = new Insets(0,10,0,0);
            c.anchor = GridBagConstraints.WEST;
            c.fill =  GridBagConstraints.BOTH;
            downPanel.add(_scrollPane, c);
        } catch(IOException ioe) { warnUser("Can't build HTML pane for " +
                                            _initialURL + ": " + ioe); }
        //NAVIGATION PANEL
        c.insets = new Insets(0,0,0,0);
        
        // The insets were reset just above because c still carried the 10-pixel left inset from
        // the HTML pane. The index gets the same editor pane and goes in column 0, anchored at the
        // top left.
        IndexPanel ip = new IndexPanel( HelpMod.locateIndexsFile(), _htmlPane, this._imageBackground, this._language );
        JScrollPane scrollPane = new JScrollPane( ip.getPanel());
        scrollPane.setBorder( null );
        c.gridx = 0;
        c.gridy = 0;
        c.weightx = 0.0;
        c.weighty = 0.0;
        c.anchor = GridBagConstraints.NORTHWEST;
        c.fill = GridBagConstraints.NONE;
        downPanel.add( scrollPane, c );
        //RIGTH AUXILIAR PANEL
        JPanel p = new JPanel();
        p.setBackground(new Color(225,231,237));
        c.gridx = 1;
        c.gridy = 0;
        c.weightx = 0.0;
        c.weighty = 0.0;
        c.fill = GridBagConstraints.VERTICAL;
        // A 2-pixel-wide vertical divider between the index in column 0 and the page in column 2.
        // Its height is taken from the content pane's preferred height at this point.
        p.setPreferredSize( new Dimension(2, (int)getContentPane().getPreferredSize().getHeight()) );
        p.setMinimumSize( new Dimension(2, (int)getContentPane().getPreferredSize().getHeight()) );
        p.setMaximumSize( new Dimension(2, (int)getContentPane().getPreferredSize().getHeight()) );
        downPanel.add(p, c);
        //Middle Tab;
        c.gridx = 1;
        c.gridy = 0;
        c.weightx = 1.0;
        c.weighty = 1.0;
        c.anchor = GridBagConstraints.WEST;
        c.fill =  GridBagConstraints.BOTH;
        //Adding Panel
        c.gridx = 0;
        c.gridy = 1;
        _mainPanel.add(downPanel, c);
        c.gridx = 0;
        c.gridy = 0;        
        getContentPane().add(_mainPanel, c);
        //Preferreds
        scrollPane.setPreferredSize( new Dimension(250, (int)getContentPane().getPreferredSize().getHeight()) );
        scrollPane.setMinimumSize( new Dimension(250, (int)getContentPane().getPreferredSize().getHeight()) );
        pack();
    }


    public void actionPerformed(ActionEvent event)
    {
        
    }

    public static String getStaticWndType()
    {
        return "HelpWnd";
    }

    public String getContainerType()
    {
        return "HelpWnd";
    }

    public void hyperlinkUpdate(HyperlinkEvent event)
    {
        // Only clicks (ACTIVATED) load a page. Hover events reach this method too and are ignored.
        if(event.getEventType() == HyperlinkEvent.EventType.ACTIVATED){
            try{
                _htmlPane.setPage(event.getURL());

            }catch(IOException ioe) { warnUser("Can't follow link to " +
                                        event.getURL().toExternalForm() + ": " + ioe); }
        }
    }

    private void warnUser(String message)
    {
        // With a null parent, the dialog is not attached to this window.
        JOptionPane.showMessageDialog(null, message, "Error", JOptionPane.ERROR_MESSAGE);
    }

    public JEditorPane getEditorPane(){
        return _htmlPane;
    }

    public JPanel getTopPanel(){
        return _topPanel;
    }

    public JScrollPane getScrollPane(){
        return _scrollPane;
    }

    private JPanel _mainPanel;
    private JPanel _topPanel;
    private JScrollPane _scrollPane;
    private I18N   _i18n;
    protected Core _core;

    private JButton homeButton, backButton;
    private JButton _forwardButton;
    /**
     * Public and also returned by getEditorPane. It is null if the initial page failed to load.
     */
    public JEditorPane _htmlPane;
    private String _initialURL;
    private static final String HELP_ICON = "TutorialHeader.gif";
    private ImageIcon _img;
    private ImageIcon _imageBackground;
    private String _language;
}
