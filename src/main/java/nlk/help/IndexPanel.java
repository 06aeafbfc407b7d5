/*
 * Builds a vertical list of clickable topic labels from a tab-separated index file and loads the
 * chosen topic into a shared editor pane. Each valid line holds a bundle key and a page path. The
 * key becomes the label text, and the path becomes an absolute path under HelpMod.HELP_FILES_PATH,
 * replaced by a language-suffixed file when one exists. Clicking a label highlights it, restores
 * the previously highlighted label, and loads its page into the pane. Both label fonts are derived
 * once in the static block from a shared base font.
 */
package nlk.help;

import core.util.I18N;
import core.util.ImageLoader;

import java.awt.Color;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.URL;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

import nlk.util.GeneralUtils;

public class IndexPanel
    extends JPanelBackground
{

    public IndexPanel( String file, JEditorPane htmlPane, ImageIcon imageBackground, String language ){
		super( imageBackground );
        initI18N();        
        _language = language;
        setLayout(new GridBagLayout());
        setBackground(Color.white);
        setBorder( new EmptyBorder( new Insets( 10, 10, 10, 10 ) ) );
        GridBagConstraints cp = new GridBagConstraints();
        cp.gridx = 0;
        cp.weightx = 1.0;
        cp.weighty = 1.0;
        cp.insets = new java.awt.Insets(0,0,0,0);
        GridBagConstraints c = new GridBagConstraints ();
        c.insets = new java.awt.Insets(0, 0, 0, 0);
        // A read failure returns only the lines gathered so far, possibly none, so the panel can
        // come out empty without any error shown.
        Vector vll = getLines( file );
        int countLabels = 0;             
        // A label's position in this array equals its row number and the pos it carries, which
        // setColorLabel uses to find it again.
        _labels = new HelpLabel[ vll.size() ];
        for( Enumeration e = vll.elements(); e.hasMoreElements(); ){
	        JPanel panelL = new JPanel(); 
	        panelL.setLayout( new GridBagLayout()  );
	        panelL.setBorder( new EmptyBorder( new Insets(0, 0, 2, 0) ) );
	        LabelLink ld = (LabelLink)e.nextElement();
	        //Put a little point before the link name
    	    c.gridx = 0; c.gridy = 0;
            try{
               JLabel imageLabel = new JLabel( ImageLoader.getImageAsImageIcon(this,"bullet.gif"));
               imageLabel.setBackground(Color.white);
               imageLabel.setOpaque( false );
               panelL.add( imageLabel, c ); 
	        }catch(Exception ex){
    	    	ex.printStackTrace();
	        }
    	    //Put the link in the HTML Page Label
        	c.gridx = 1; 
        	panelL.setBackground(Color.white);
        	HelpLabel hl = new HelpLabel( ld.getLabel(), ld.getLink(), htmlPane, countLabels );
        	_labels[ countLabels ] = hl;
        	panelL.add( hl , c ); 
        	
        	panelL.setOpaque( false );
        	cp.anchor = GridBagConstraints.WEST;        	
        	// Each entry goes into its own row, so the labels stack in the order of the file.
        	cp.gridy = countLabels;
        	add( panelL, cp );
        	setOpaque(true);
        	countLabels++;	
        }                
    }
    
    public IndexPanel getPanel(){
    	return this;
    }
    
    public void initI18N()
    {
        if(_i18n == null)
            _i18n = new I18N("nlk.help.encodings.index");
    }


	/**
	 * Example: with language "es" and fileDef "/opt/app/help/intro.html", this returns
	 * "/opt/app/help/intro_es.html" if that file exists. Otherwise it returns the original
	 * absolute path, and it does the same when the original file does not exist.
	 */
	public String getLanguageHtml(String fileDef){

	    File file = new File( fileDef );
	    if( _language != null && !_language.equals("")){
	    	
	    	// Adds the underscore once and stores the result back in _language, so later calls see
	    	// "_es" and leave it as it is. A language that already contains an underscore is
	    	// appended unchanged.
	    	if( _language.indexOf("_") == -1 ){
	    		_language = "_" + _language;
	    	}
	    	if( file.exists() ){
	    		
	    		String absolutePath = file.getAbsolutePath();

	    		File fileLanguage = new File( absolutePath.substring(0, absolutePath.lastIndexOf(".")) +
	    			_language + absolutePath.substring(absolutePath.lastIndexOf("."), absolutePath.length()) );

	    		
   	    		if( fileLanguage.exists() ){
	    			return fileLanguage.getAbsolutePath();
	    		}
	    		
	    	}
	    }

		return file.getAbsolutePath();
	}

    public Vector getLines( String file ){
		
		Vector labelsLinks = new Vector();
		
		try{
		
			RandomAccessFile raf = new RandomAccessFile( file, "r" );

			String line = null;
			String label, link;
			
			while ( ( line = raf.readLine() ) != null) { 
				_st = new StringTokenizer( line, DELIM );
				// StringTokenizer merges runs of tabs and ignores empty fields.
				// "intro\tintro.html" gives two tokens, while a blank line or a line with a third
				// field is skipped with a message.
				if( _st.countTokens() == 2 ){					
					// The first field is a bundle key, not display text. The text shown on the
					// label comes from the "nlk.help.encodings.index" bundle.
					label = (String)_i18n.getObject(_st.nextToken());
					link = _st.nextToken();
					LabelLink lb = new LabelLink( label, getLanguageHtml( HelpMod.HELP_FILES_PATH+File.separator+link ) );
					labelsLinks.add( lb );					
				}else{
					System.out.println( ">>HelpMod Error reading the labels and links file" );
				}
    		}			
		} catch (Exception e) {
	 		System.out.println("Exception: " + e.getMessage());
        } 
       		
		return labelsLinks;
	}

	public class LabelLink{		
		
		private String label;
		private String link;
		
		LabelLink( String label, String link ){
			this.label = label;
			this.link = link;
		}
		
		public String getLabel(){ return label; }
		
		public String getLink(){ return link; }	
	}   
	
	/**
	 * The first click only highlights the label. Every later click first restores the previously
	 * highlighted label's color and font. Clicking the same label twice restores it and then
	 * highlights it again, so it stays highlighted.
	 */
	public void setColorLabel( int pos ){
		if( _firstClick ){
			_labels[pos].setForeground( new Color(0, 66, 33) );
			_labels[pos].setFont( BIG_BOLD_FONT );
			_lastPos = pos;
			_firstClick = false;
		}else{
			_labels[_lastPos].setForeground( new Color(17, 38, 83) );
			_labels[_lastPos].setFont( BOLD_FONT );
			
			_labels[pos].setForeground( new Color(0, 66, 33) );
			_labels[pos].setFont( BIG_BOLD_FONT );			
			_lastPos = pos;			
		}
	}
	
	
	public class HelpLabel extends javax.swing.JLabel{
	
		private String label;
		private String link;
		private JEditorPane htmlPane;
		private int pos;
		
		HelpLabel( String label, String link, JEditorPane htmlPane, int pos ){
			this.pos = pos;
			this.link = HelpMod.getProtocol()+link;
			this.label = label;
			this.htmlPane = htmlPane;
            
			setText( label );
			setFont( BOLD_FONT );
			setForeground( new Color(17, 38, 83) );
			addMouseListener(new MouseAdapter() {
                public void mousePressed(MouseEvent e) {

                	// Highlights first, then loads the page, and repaints both the label and the
                	// whole panel so the font and color changes show.
                	setColorLabel(pos);
                	linkUpdate();
                	repaint();
                	IndexPanel.this.repaint();
                }
                public void MouseEntered(MouseEvent e){
                }
                public void MouseExited(MouseEvent e){
                }
                public void MouseClicked(MouseEvent e){
                }
            });
		}
		
		public void linkUpdate(){
				    
			try{	    	
				// Building the URL first makes a malformed link raise MalformedURLException, which
				// is an IOException. It is therefore handled by the same catch as a page that
				// fails to load, which prints the error and shows a dialog.
				URL fullLink = new URL( link );
				htmlPane.setPage(link);
			}catch(IOException ioe) { System.out.println( "Can't follow link to " +
				link + ": " + ioe.getMessage() );
			warnUser("Can't follow link to " +
				link + ": " + ioe.getMessage()); }
		}
		
		private void warnUser(String message){
			JOptionPane.showMessageDialog(null, message, "Error", JOptionPane.ERROR_MESSAGE);
		}  	
	}		
	
	// VARIABLES    
	public static Font BOLD_FONT = null;
	public static Font BIG_BOLD_FONT = null;
	private I18N            _i18n;
    private StringTokenizer _st;
    /**
     * Tab is the only separator, so label keys and paths may contain spaces.
     */
    private String			DELIM = "\t";
    private HelpLabel []    _labels;
    private int				_lastPos;
    /**
     * _lastPos is meaningless until the first click has set it. This flag keeps setColorLabel from
     * restoring a label that was never highlighted.
     */
    private boolean			_firstClick = true;
    private String _language;  
    
    static{
    
	    // Both fonts use the base font's name. BOLD_FONT is bold at the same size, and
	    // BIG_BOLD_FONT is bold two points larger, for the selected label.
	    Font f = GeneralUtils.FONT_TAHOMA_11;
		BOLD_FONT = new Font( f.getName(), Font.BOLD, f.getSize() );
		BIG_BOLD_FONT = new Font( f.getName(), Font.BOLD, f.getSize()+2 );
    }
}
