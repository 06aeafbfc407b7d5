/*
 * Concept-suggester panel built on the shared suggestions component. Its main area is a card
 * layout that switches between a hint card and the suggestion list, and a hidden tip strip sits
 * below the list. The hint card is shown first. Any refresh or on/off action, including a click on
 * the hint's icon, switches to the list card. Nothing in this class switches back to the hint
 * card. The inner panels read the shared _i18n bundle, so it must exist before they are built.
 */
package nlk.conceptSuggester.gui;

import core.util.I18N;

import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.ListSelectionModel;

import nlk.suggestions.DefaultSuggestionsPanelComponent;
import nlk.suggestions.SuggestionsPanel;

public class ConceptSuggesterComp extends DefaultSuggestionsPanelComponent {

   /**
    * Card names used both when adding and when showing a card; each pair must match exactly or
    * CardLayout.show does nothing.
    */
   private static final String SUGGESTION_PANEL = "SUGGESTION_PANEL";
   private static final String INFO_PANEL = "INFO_PANEL";
   private TipPanel _tipPanel;
   private InfoPanel _infoPanel;
   protected CardLayout _mainPanelCardLayout;
   /**
    * Resource bundle for the tip and hint texts; the inner panel classes read it while they are
    * constructed.
    */
   private I18N _i18n;

   public ConceptSuggesterComp(core.base.Module ownerMod, String title,
                               String type, SuggestionsPanel parent, ImageIcon unreadIcon, ImageIcon readIcon,
                               int order) {
      super(ownerMod, title, type, parent, unreadIcon, readIcon, order);
      setBackground(Color.white);
      // Created here only if createMainPanel has not already done it, so there is one bundle
      // whichever runs first.
      if (_i18n == null) {
         _i18n = new I18N("nlk.conceptSuggester.encodings.ConceptSuggesterMod");
      }
      // The list allows one selected suggestion at a time.
      _suggestionsList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

      // Run after the superclass constructor so the tip strip is added to a layout that already
      // exists; it starts hidden.
      createTipPanel();
   }


   public void showTipPanel() {
      _tipPanel.setVisible(true);
   }

   public void hideTipPanel() {
      _tipPanel.setVisible(false);
   }

   /**
    * Builds the main panel as a card layout holding the suggestion list and
    * the info panel; the info panel is shown first.
    */
   protected void createMainPanel() {
      // Created lazily here as well so that the InfoPanel labels built below always find a bundle,
      // whatever the call order relative to the constructor body.
      if (_i18n == null) {
         _i18n = new I18N("nlk.conceptSuggester.encodings.ConceptSuggesterMod");
      }
      _listScroll = createSuggestionsScrollPane();
      _mainPanelCardLayout = new CardLayout();
      _mainPanel = new JPanel(_mainPanelCardLayout);
      _mainPanel.setBorder(null);
      _mainPanel.add(_listScroll, SUGGESTION_PANEL);
      _infoPanel = new InfoPanel();
      _mainPanel.add(_infoPanel, INFO_PANEL);
      // The hint card stays visible until the first refresh or on/off action calls
      // displaySuggestionsPanel.
      _mainPanelCardLayout.show(_mainPanel, INFO_PANEL);
   }

   protected void displaySuggestionsPanel() {
      _mainPanelCardLayout.show(_mainPanel, SUGGESTION_PANEL);
   }


   protected void refreshAction(boolean postEvt) {
      super.refreshAction(postEvt);
      // Every refresh switches to the list card after the superclass has done its work.
      displaySuggestionsPanel();
   }


   protected void onOffAction() {
      super.onOffAction();
      // Toggling on or off also switches to the list card; the hint icon's click handler reaches
      // here too.
      displaySuggestionsPanel();
   }


   /**
    * Create the panel that goes below the suggestion list (the "Drag-n-drop"
    * tip)
    */
   private void createTipPanel() {

      _tipPanel = new TipPanel();

      // The strip takes grid row 2, column 0, and fills the full width. A vertical weight of 0
      // keeps it at its preferred height while the list above absorbs extra space.
      GridBagConstraints gbc = new GridBagConstraints();
      gbc.fill = GridBagConstraints.BOTH;
      gbc.anchor = GridBagConstraints.SOUTH;
      gbc.gridy = 2;
      gbc.gridx = 0;
      gbc.weighty = 0.0;
      gbc.weightx = 1.0;
      gbc.insets = new Insets(1, 1, 1, 1);
      // Hidden until showTipPanel is called.
      _tipPanel.setVisible(false);
      addAdditionalComponents(_tipPanel, gbc);
   }

   class TipPanel extends JPanel {

      JLabel _dndMsgLabel;

      public TipPanel() {
         initComponents();
      }

      private void initComponents() {
         setLayout(new GridBagLayout());
         setBackground(new Color(225, 231, 237));

         _dndMsgLabel = new JLabel("- "
            + _i18n.getString("ConcSugg_Panel_DnD_Tip"));
         // Two points smaller than the panel's default font, e.g. 12pt becomes 10pt.
         Font fontAux = getFont().deriveFont(getFont().getSize() - 2f);
         _dndMsgLabel.setFont(fontAux);

         GridBagConstraints gbc = new GridBagConstraints();
         gbc.fill = GridBagConstraints.HORIZONTAL;
         gbc.anchor = GridBagConstraints.EAST;
         gbc.insets = new Insets(5, 5, 5, 5);
         gbc.weightx = 1.0;
         gbc.weighty = 1.0;
         gbc.gridx = 0;
         gbc.gridy = 0;
         add(_dndMsgLabel, gbc);

      }
   }


   class InfoPanel extends JPanel {

      public InfoPanel() {
         initComponents();
      }

      private void initComponents() {
         setLayout(new GridBagLayout());
         setBackground(Color.white);
         LabelPanel labelPanel = new LabelPanel();
         add(labelPanel);
      }

   }


   /**
    * Lays out the hint as "hint 1 [icon]" on row 0, with hint 2 on row 1 spanning both columns.
    */
   class LabelPanel extends JPanel {

      public LabelPanel() {

         setLayout(new GridBagLayout());
         setBackground(Color.white);
         Font font = new Font("SanSerif", Font.PLAIN, 10);

         JLabel labelA = new JLabel(
            _i18n.getString("ConcSugg_Panel_Turn_On_Hint_1"));
         labelA.setFont(font);
         labelA.setForeground(Color.gray);

         JLabel labelB = new JLabel(
            _i18n.getString("ConcSugg_Panel_Turn_On_Hint_2"));
         labelB.setFont(font);
         labelB.setForeground(Color.gray);

         // Reuses the on/off button's icon so the hint shows the control it refers to; clicking it
         // runs the same onOffAction as the button.
         JLabel imgLabel = new JLabel(_onOffButton.getIcon());
         imgLabel.setBackground(Color.lightGray);
         imgLabel.setOpaque(true);
         imgLabel.addMouseListener(new MouseAdapter() {

            @Override
            public void mouseClicked(MouseEvent evt) {
               ConceptSuggesterComp.this.onOffAction();
            }

         });

         GridBagConstraints gbc = new GridBagConstraints();
         gbc.fill = GridBagConstraints.VERTICAL;
         gbc.anchor = GridBagConstraints.EAST;
         gbc.gridx = 0;
         gbc.gridy = 0;
         gbc.weightx = 1.0;
         gbc.weighty = 1.0;
         add(labelA, gbc);

         // The same constraints object is reused, so every earlier setting carries over unless it
         // is changed here.
         gbc.insets.left = 2;
         gbc.gridx = 1;
         gbc.anchor = GridBagConstraints.WEST;
         add(imgLabel, gbc);

         // Resets the left inset set for the icon, and widens the second hint to span both columns
         // of row 0.
         gbc.insets.left = 0;
         gbc.gridwidth = 2;
         gbc.gridy = 1;
         gbc.gridx = 0;
         gbc.fill = GridBagConstraints.HORIZONTAL;
         add(labelB, gbc);
      }

   }
}
