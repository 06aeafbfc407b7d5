/*
 * Lets the user view and change concept-map editor preferences: style sheet defaults, connection
 * start and end positions, and node resizing. The constructor first runs loadSettings, which reads
 * string values from the application's CMapSettings into fields and pushes several into
 * CMapComponent statics, and then builds the controls from those fields, so that order matters.
 * okSelected compares each control with its field and, only where they differ, updates the field,
 * CMapComponent and the settings. Reverting the default style sheet is deferred: the button only
 * sets a flag that okSelected acts on. Several fields are static and so shared by every panel
 * instance.
 */
package nlk.cmap;

import core.base.CoreDialog;
import core.event.ModuleEvt;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

import nlk.base.ConceptMap;
import nlk.base.GraphicalConcept;
import nlk.base.GraphicalConceptMap;
import nlk.base.GraphicalConnection;
import nlk.base.GraphicalLinkingPhrase;
import nlk.base.GraphicalResourceGroup;
import nlk.base.GraphicalResourceLink;
import nlk.base.StyleSheet;
import nlk.profile.ProfilePanel;
import nlk.styleSheets.StyleSheetMod;
import nlk.styleSheets.StyleTemplateButton;
import nlk.util.CMapComponent;
import nlk.util.CMapCreationHelper;
import nlk.util.CMapSettings;
import nlk.xml.CXLImporter;

/** 
	Edit Preferences configuration panel.
*/
public class CMapEditPreferencesPanel
	extends ProfilePanel
	implements ActionListener
{
	private static final long serialVersionUID = 122456670L;
	
	//----------------------------------
	// Properties
	//----------------------------------
	protected CMapEditMod _editMod				= null;
	
	// Preference names
	public static final String PREF_DEFAULT_STYLE_SHEET						= "editor.default.style.sheet";
	public static final String PREF_SHOW_RESIZE_KNOB						= "editor.show.resize.knob";
	public static final String PREF_SHOW_NAMED_STYLES						= "editor.show.named.styles.in.style.palette";
	public static final String PREF_USE_LATEST_CHANGES						= "editor.use.latest.changes";
	public static final String PREF_DONT_ADD_LINKING_PHRASES				= "editor.do.not.add.linking.phrases";
	
	/**
	 * okSelected stores the combo box index as a decimal string under these keys, and loadSettings
	 * passes the stored text to CXLImporter.getAlignment.
	 */
	public static final String PREF_CONN_START_KNOB							= "editor.connection.start.knob";
	public static final String PREF_CONN_END_KNOB							= "editor.connection.end.knob";
	
	//Variables which hold the values of the above options.
	public static StyleSheet _defaultStyleSheet		= null;
	/**
	 * Boxed values, compared with booleanValue() in okSelected to detect whether a control was
	 * changed.
	 */
	public Boolean _bAllowResizingOfNodes			= true;
	public Boolean _bUseLatestChanges				= true;
	public Boolean _bShowNamedStyles				= true;
	public Boolean _bDoNotAddLinkingPhrases			= false;
	/**
	 * Indexes into the nine connection-point labels built in initPanel; kept equal to the matching
	 * CMapComponent statics.
	 */
	public static Integer _iFromPos					= 0;
	public static Integer _iToPos					= 0;
	/**
	 * Only read from settings; no control on this panel changes it.
	 */
	public static Boolean _bAllowExplicitConnectionEndPointPlacement 	= false;

	/**
	 * Cleared whenever settings are reloaded, values are reset or the revert button is pressed.
	 */
	public static StyleSheet			_tempDefaultStyleSheet		= null;

	/**
	 * Set by the revert button and consumed and reset by okSelected, so a revert only takes effect
	 * on OK.
	 */
	protected boolean _bDefaultStyleReverted						= false;

	protected StyleTemplateButton		_btnDefaultStyleSheetSelection	= null;


	//----------------------------------
	// Components
	//----------------------------------
	protected JCheckBox					_jcbAllowResizingOfNodes;
	/**
	 * Shows the inverse of _bDoNotAddLinkingPhrases: checked means phrases are added.
	 */
	protected JCheckBox					_jcbAddLinkingPhrases;
	protected JCheckBox 				_jcbShowNamedStyles;
	protected JCheckBox 				_jcbUseLatestChanges;
	protected JComboBox                 _jcmbFromPos;
	protected JComboBox                 _jcmbToPos;

	//----------------------------------
	// Methods:Constructor
	//----------------------------------
	public CMapEditPreferencesPanel(CMapEditMod mod)
	{
		super();
		
		// Must be assigned before loadSettings, which returns false without reading anything when
		// the module is null.
		_editMod = mod;
		loadSettings();
		initPanel();
		// Applies the explicit end-point flag even when no setting was found, using the static's
		// current value.
		CMapComponent.setDrawNodeCtrlPts( _bAllowExplicitConnectionEndPointPlacement );
	}

	/** Loads the editor preferences from the application settings.
	*/
	public boolean loadSettings()
	{
		if (_editMod == null) {return false;}
		
		// A reload drops any pending style sheet choice and any revert not yet confirmed.
		_defaultStyleSheet = CMapCreationHelper.getDefaultStyleSheet();
		_tempDefaultStyleSheet = null;
		_bDefaultStyleReverted = false;
		
		// Without settings the method returns false after only refreshing the style fields.
		CMapSettings cmapSettings = (CMapSettings)_editMod._core.getAppSettings();		
		if(cmapSettings!=null)
		{	
			// check for resize nodes enabled value 
			String sTmp = (String)cmapSettings.get(PREF_SHOW_RESIZE_KNOB);
			if(sTmp==null) sTmp = (String)cmapSettings.get("editor.nodes.resizable");	//For backward compatibility

			// Default is true allowing node to be resized
			if (sTmp!=null)
			{
				// Not trimmed, so only the text false in any letter case disables resizing; values
				// such as no or " false" leave it enabled.
				_bAllowResizingOfNodes = !sTmp.equalsIgnoreCase("false");
				if (_bAllowResizingOfNodes)
					CMapComponent.setAllowResizingNodes(true);
				else
					CMapComponent.setAllowResizingNodes(false);
			}

			sTmp = (String)cmapSettings.get(PREF_SHOW_NAMED_STYLES);  
			// When the key is absent, named styles are hidden unless a saved_one_map setting
			// exists, in which case the field keeps its value (true initially).
			if(sTmp!=null) 
			{
				sTmp = sTmp.trim();
				sTmp = sTmp.toLowerCase();

				// Trimmed and lower-cased first, so " TRUE " counts as true; any other text turns
				// the option off.
				if(sTmp.equals("true"))
					_bShowNamedStyles = true;		
				else
					_bShowNamedStyles = false;		
			}
			else if(null == cmapSettings.get("saved_one_map"))
				_bShowNamedStyles = false;

			sTmp = (String)cmapSettings.get(PREF_USE_LATEST_CHANGES);
			// Same trimmed test as above; with neither key present the default of true stays.
			if(sTmp==null) sTmp = (String)cmapSettings.get("editor.store.style.changes");	//For backward compatibility

			// Default is true
			if (sTmp!=null)
			{
				sTmp = sTmp.trim();
				sTmp = sTmp.toLowerCase();
				
				if(sTmp.equals("true"))
					_bUseLatestChanges = true;		
				else 
					_bUseLatestChanges = false;		
			}
			
			sTmp = (String)cmapSettings.get("editor.dont.add.linkingphrases");  
			if(sTmp!=null) 
			{
				sTmp = sTmp.trim();
				sTmp = sTmp.toLowerCase();

				// Same trimmed, case-insensitive test; any text other than true turns the flag
				// off.
				if(sTmp.equals("true"))
					_bDoNotAddLinkingPhrases = true;		
				else
					_bDoNotAddLinkingPhrases = false;		
			}

			//----BEGIN CONNECTION ANCHOR SPECIFICATIONS -----------
			sTmp = (String)cmapSettings.get(PREF_CONN_END_KNOB);
			if(sTmp==null) sTmp = (String)cmapSettings.get("editor.default.connection.end.point");	//For backward compatibility
			
			if ( sTmp!=null )
				{
					// The converted position is also copied into CMapComponent's static.
					_iToPos = CXLImporter.getAlignment( sTmp );
					CMapComponent._iToPos = _iToPos;
				}
			sTmp = (String)cmapSettings.get( PREF_CONN_START_KNOB );
			if(sTmp==null) sTmp = (String)cmapSettings.get("editor.default.connection.start.point");	//For backward compatibility
			
			if( sTmp!=null )
				{
					_iFromPos = CXLImporter.getAlignment( sTmp );
					CMapComponent._iFromPos = _iFromPos;
				}	

			// Default is false if no key is found.
			sTmp = (String)cmapSettings.get("editor.allow.other.than.default.connection.end.points");
			//Default is false if no key is found.
			if(sTmp!=null)
			{
				sTmp = sTmp.trim();
				sTmp = sTmp.toLowerCase();
				
				if(sTmp.equals("true"))
					_bAllowExplicitConnectionEndPointPlacement = true;		
				else 
					_bAllowExplicitConnectionEndPointPlacement = false;
	
				// Reapplied here because the value may have changed from the one applied earlier.
				CMapComponent.setDrawNodeCtrlPts( _bAllowExplicitConnectionEndPointPlacement );
	
			}
					
			// ------ END CONNECTION ANCHOR SPECIFICATIONS --------
			return true;
		}
	
		return	false;		
	}

	/** Returns the style sheet of the given concept map, merged with its
	 *  latest-changes style sheet if it has one.
	 */
	public static StyleSheet getDefaultStyleSheetFromCmap(ConceptMap cm)
	{
		GraphicalConceptMap gcm = null;
		StyleSheet retss = null;

		if (cm!=null)
		{
			// Only the first graphical representation of the map is used.
			gcm = (GraphicalConceptMap)cm.getGraphicalRepRefs().nextElement();
			
			StyleSheet ss = gcm.getStyleSheet();
			StyleSheet lc = gcm.getLatestChangesStyleSheet();

			//Merge the two : Convert the actual StyleSheet into a Default one.  
			if(ss != null)
			{ 
				// When the map also has a latest-changes sheet, the result of its mergeWithParent
				// replaces the sheet and is renamed _Default_; with no base sheet null is returned
				// even if latest changes exist.
				if(lc != null)
				{
					ss = lc.mergeWithParent();
					ss.setName("_Default_");
				}
				// A null map also ends with null here.
				retss = ss;
			}
			gcm = null;
		}

		cm = null;
		
		return retss;
	}
	
	/** Initializes GUI component values */
	public void initializeValues(CoreDialog parent)
	{
		_jcbShowNamedStyles.setSelected(_bShowNamedStyles); 
		_jcbUseLatestChanges.setSelected( _bUseLatestChanges);
		// Stored positions must lie in 0..8, since JComboBox.setSelectedIndex rejects an index
		// outside its nine entries.
		_jcmbFromPos.setSelectedIndex( _iFromPos.intValue() );
		_jcmbToPos.setSelectedIndex( _iToPos.intValue() );
		// Inverted because the box asks whether phrases are added.
		_jcbAddLinkingPhrases.setSelected(!_bDoNotAddLinkingPhrases); 
		_jcbAllowResizingOfNodes.setSelected(_bAllowResizingOfNodes);
		
		// Discards any pending import or revert from an earlier, cancelled use of the dialog and
		// redraws the button.
		_defaultStyleSheet = CMapCreationHelper.getDefaultStyleSheet();
		_tempDefaultStyleSheet = null;
		_bDefaultStyleReverted = false;
		_btnDefaultStyleSheetSelection.updateStyleIcon();
	}

	/**
	 * Builds the built-in sheet from every graphical element type's default styles, then lets an
	 * optional CXL file near the config file override it.
	 */
	protected StyleSheet getCmapToolsDefaultStyleSheet()
	{
		//Now construct the default
		StyleSheet defSS = new StyleSheet();
		defSS.setName("Default");
		
		//Add all the Default Style template definitions to this
		GraphicalConcept.addDefaultStyles(defSS);
		GraphicalConceptMap.addDefaultStyles(defSS);
		GraphicalConnection.addDefaultStyles(defSS);
		GraphicalLinkingPhrase.addDefaultStyles(defSS);
		GraphicalResourceGroup.addDefaultStyles(defSS);
		GraphicalResourceLink.addDefaultStyles(defSS);

		// Registered before any file override, so StyleSheetMod holds the built-in sheet until the
		// caller registers the returned one.
		StyleSheetMod.setDefaultStyleSheet(defSS);
		
		CMapSettings cmapSettings = (CMapSettings)_editMod._core.getAppSettings();		
		// Without settings there is no config directory, so the built-in sheet is returned.
		if(cmapSettings==null) return defSS;

		//Optional default StyleSheet file, relative to the config file's directory
		String sTmp = (String)cmapSettings.get("editor.default.stylesheet.cxl");
		if(sTmp != null)
		{
			sTmp = sTmp.trim();
			// A value of styles/def.cxl, with the config file in directory cfg, resolves to
			// cfg/styles/def.cxl.
			File cfgParent = (new File( cmapSettings.getConfigFile())).getParentFile(), xml = new File(cfgParent, sTmp);
			if(xml.exists())
			{
				System.out.println("Need to load the StyleSheet from : " + xml.getPath());
				try
				{
					//load the concept-map.
					FileInputStream fis = new FileInputStream(xml);
					ConceptMap cm = CXLImporter.getDecodedMap(fis);
					StyleSheet ss = CMapEditPreferencesPanel.getDefaultStyleSheetFromCmap(cm); 

					// A map that yields no sheet leaves the built-in one in place.
					if(ss != null)
						defSS = ss;
				}catch(FileNotFoundException fnfe){
				}catch(Exception ex)
				{
					// Any decoding failure is logged and the built-in sheet is kept.
					System.out.println("Failed to load Default StyleSheet from: " + xml.getPath());
					ex.printStackTrace();
				}
			}
		}

		return defSS;
	}
	
	
	/** 
	 * Called if "OK" is selected. Allows modifying settings
	 * data based on GUI.
	 */
	public ModuleEvt okSelected( CoreDialog parent ) throws Exception
	{
	   		
		CMapSettings cmapSettings = (CMapSettings)_editMod._core.getAppSettings();	
		
		if(cmapSettings!=null)
		{
			// Removing the key lets the next loadSettings fall back to the built-in or file sheet.
			if(_bDefaultStyleReverted)
			{
				_bDefaultStyleReverted = false;
				cmapSettings.remove(PREF_DEFAULT_STYLE_SHEET);
				
				CMapEditPreferencesPanel._defaultStyleSheet
						= getCmapToolsDefaultStyleSheet();
				StyleSheetMod.setDefaultStyleSheet(
							CMapEditPreferencesPanel._defaultStyleSheet);
			}
			else
			{
				// Without a revert, the sheet shown on the button, possibly just imported, becomes
				// the default if it is not already.
				if(!_btnDefaultStyleSheetSelection.defaultSelected())
				{
					_btnDefaultStyleSheetSelection.setSelectedAsDefault();
				}
			}
			
			// check for "Show Named Styles in Style Palette" check box
			if (_jcbShowNamedStyles.isSelected() != _bShowNamedStyles.booleanValue())
			{
				// value changed - save to settings
				_bShowNamedStyles = _jcbShowNamedStyles.isSelected();
				// Stored as true or false, which loadSettings reads back with its trimmed test.
				cmapSettings.put(PREF_SHOW_NAMED_STYLES, _bShowNamedStyles.toString());
   				StyleSheetMod.setNamedStylesVisible(_bShowNamedStyles);
			}
			
			// check for "Use Latest Style Changes " check box
			if (_jcbUseLatestChanges.isSelected() != _bUseLatestChanges.booleanValue())
			{
				// value changed - save to settings
				
				_bUseLatestChanges = _jcbUseLatestChanges.isSelected();
				cmapSettings.put(PREF_USE_LATEST_CHANGES, _bUseLatestChanges.toString());
			}

			// ---- BEGIN: CONNECTION ANCHOR SPECIFICATIONS HANDLING 	   ----------------
		    if ( _jcmbFromPos.getSelectedIndex() != _iFromPos.intValue() )
			{
		    	// The new index is stored as text under the start key and mirrored into
		    	// CMapComponent.
		    	_iFromPos = _jcmbFromPos.getSelectedIndex();
				CMapComponent._iFromPos = _iFromPos.intValue(); 

		    	cmapSettings.put(PREF_CONN_START_KNOB, _iFromPos.toString() );
			}
			if ( _jcmbToPos.getSelectedIndex() != _iToPos.intValue() )
			{

				_iToPos = _jcmbToPos.getSelectedIndex();
				CMapComponent._iToPos = _iToPos.intValue();
				
				cmapSettings.put(PREF_CONN_END_KNOB, _iToPos.toString() );
			}

			// Equality means the user changed the box, since it shows the inverse: with the flag
			// false the box starts checked; unchecking gives false == false, so the flag becomes
			// true and true is stored.
			if ( _jcbAddLinkingPhrases.isSelected() == _bDoNotAddLinkingPhrases.booleanValue())
			{
				_bDoNotAddLinkingPhrases = !_jcbAddLinkingPhrases.isSelected();
		    	cmapSettings.put(PREF_DONT_ADD_LINKING_PHRASES, _bDoNotAddLinkingPhrases.toString() );
			}

			// ---- END: CONNECTION ANCHOR SPECIFICATIONS HANDLING ----- 
				
				// check for resize nodes enabled value 
			if(!(_jcbAllowResizingOfNodes.isSelected() == _bAllowResizingOfNodes.booleanValue()))
			{
				// The resize change is applied to CMapComponent at once as well as saved.
				_bAllowResizingOfNodes = _jcbAllowResizingOfNodes.isSelected();
				CMapComponent.setAllowResizingNodes(_bAllowResizingOfNodes);
				cmapSettings.put(PREF_SHOW_RESIZE_KNOB, _bAllowResizingOfNodes.toString());
							
			}
		}

		// Always returns null, so no module event follows OK.
		return null;
	}
	
	/** GUI Initialization*/
	private void initPanel()
	{
		Box bMain = Box.createVerticalBox();
		JPanel panel = new JPanel(new GridBagLayout());
		panel.setBorder(BorderFactory.createTitledBorder(_editMod._i18N.getString("EditPref_Style_Title")));
		
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.anchor = GridBagConstraints.WEST;
		gbc.fill = GridBagConstraints.NONE;
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.weightx = 0.0;
		gbc.weighty = 1.0;
		// gbc is reused for every control below, so each field set here carries over until reset.
		gbc.insets = new Insets(0,5,5,0);
		
		_btnDefaultStyleSheetSelection =	
			new StyleTemplateButton(StyleTemplateButton.StyleTemplateButtonMode.DEFAULT_STYLE_SELECTION);

		panel.add(_btnDefaultStyleSheetSelection, gbc);
		gbc.gridx++;
		
		JButton importStyle = new JButton(_editMod._i18N.getString("EditPref_DefStyle_Import"));
		importStyle.setActionCommand("import_style");
		importStyle.addActionListener(this);
		
		panel.add(importStyle, gbc);
		gbc.gridx++;

		JButton revertStyle = new JButton(_editMod._i18N.getString("EditPref_DefStyle_Revert"));
		revertStyle.setActionCommand("revert_style");
		revertStyle.addActionListener(this);
		// Giving the last column the spare width keeps the earlier buttons packed to the left.
		gbc.weightx =1.0;
		panel.add(revertStyle, gbc);
		
		gbc.weightx = 0.0;
		gbc.gridy++;
		gbc.gridx = 0;
		// The checkboxes span the whole row under the three buttons.
		gbc.gridwidth = GridBagConstraints.REMAINDER;

		_jcbShowNamedStyles = new JCheckBox(_editMod._i18N.getString("EditPref_ShowNamedStylesInStylePalette"), 
												  _bShowNamedStyles.booleanValue());
		panel.add(_jcbShowNamedStyles, gbc); 
		gbc.gridy++;
		
		_jcbUseLatestChanges = new JCheckBox(_editMod._i18N.getString("EditPref_UseLastestStyleChanges"), 
												  _bUseLatestChanges.booleanValue());
		panel.add(_jcbUseLatestChanges, gbc); 

		bMain.add(panel);
		bMain.add(Box.createVerticalStrut(10));
		
		panel = new JPanel(new GridBagLayout());
		panel.setBorder(BorderFactory.createTitledBorder(_editMod._i18N.getString("EditPref_ConOptions_Title")));
		// Reset because the checkbox rows left gridwidth at REMAINDER.
		gbc.gridwidth = 1;
		gbc.weightx = 0.0;
		gbc.gridy = 0;
		gbc.gridx = 0;
		
		// The order of these labels fixes which combo index each position gets, and that index is
		// what okSelected stores.
		String[] conPointOptions = {
			_editMod._i18N.getString("EditPref_Center"),
			_editMod._i18N.getString("EditPref_Top"),
			_editMod._i18N.getString("EditPref_Top_Right"),
			_editMod._i18N.getString("EditPref_Right"),
			_editMod._i18N.getString("EditPref_Bottom_Right"),
			_editMod._i18N.getString("EditPref_Bottom"),
			_editMod._i18N.getString("EditPref_Bottom_Left"),
			_editMod._i18N.getString("EditPref_Left"),
			_editMod._i18N.getString("EditPref_Top_Left")
			};
		
		panel.add(new JLabel(_editMod._i18N.getString("EditPref_Conn_Start_Point")), gbc);
		_jcmbFromPos = new JComboBox(conPointOptions);
		// Uses the position read by loadSettings, which ran before this method.
		_jcmbFromPos.setSelectedIndex(_iFromPos.intValue());
		gbc.gridx++;
		panel.add ( _jcmbFromPos, gbc );
		
		gbc.gridy++;
		gbc.gridx = 0;

		panel.add(new JLabel(_editMod._i18N.getString("EditPref_Conn_End_Point")), gbc);
		_jcmbToPos = new JComboBox(conPointOptions);
		_jcmbToPos.setSelectedIndex(_iToPos.intValue());
		// The end-point row takes the spare width, keeping the label column narrow.
		gbc.weightx = 1.0;
		gbc.gridx++;
		panel.add ( _jcmbToPos, gbc );
		
		bMain.add(panel);	
		bMain.add(Box.createVerticalStrut(10));
		
		panel = new JPanel(new GridBagLayout());
		panel.setBorder(BorderFactory.createTitledBorder(_editMod._i18N.getString("EditPref_OtherOptions_Title")));
		
		gbc.anchor = GridBagConstraints.WEST;
		gbc.weightx = 1.0;
		gbc.gridy = 0;
		gbc.gridx = 0;
		// Created but not added to the panel
		_jcbAddLinkingPhrases = new JCheckBox(_editMod._i18N.getString("EditPref_Add_Linking_Phrases_Between_Concepts"),
												  !_bDoNotAddLinkingPhrases.booleanValue());
		
		_jcbAllowResizingOfNodes = new JCheckBox(_editMod._i18N.getString("EditPref_Allow_Nodes_To_Be_Manually_Resized"),
												  _bAllowResizingOfNodes.booleanValue());
		
		// Only the resize checkbox appears in this last group.
		panel.add(_jcbAllowResizingOfNodes, gbc);

		bMain.add(panel);
		
		setLayout(new BorderLayout());
		add( bMain );
	}

	//Implement ActionListener interface	
	public void actionPerformed(ActionEvent e)
	{
		if(e.getActionCommand().equals("import_style"))
		{
			// Importing is handled by the button; okSelected later marks its sheet as the default
			// unless a revert is pending.
			_btnDefaultStyleSheetSelection.importStyleSheet();
		}
		else if(e.getActionCommand().equals("revert_style"))
		{
			//Applied only when OK is selected.
			_bDefaultStyleReverted = true;
			_tempDefaultStyleSheet = null;
			
			// The button previews the built-in sheet. This call also registers that sheet with
			// StyleSheetMod, so the current default is registered again until OK is selected.
			StyleSheet ss = getCmapToolsDefaultStyleSheet();
			StyleSheetMod.setDefaultStyleSheet(_defaultStyleSheet);
		
			//Now set the default icon for the StyleTemplateIcon
			_btnDefaultStyleSheetSelection.setButtonIconFromSS(ss);
		}
	}
	
	protected static String _lastKnownDirectory = null;

}
