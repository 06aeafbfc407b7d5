/*
 * Shows a progress frame while a LinksWorkShop validates and fixes resource links, then reports
 * the outcome. The constructor builds and centres the form, greys out the fixing and saving rows
 * in manual mode, sets the icon, stores its collaborators and starts two threads. The updater
 * thread waits for each workshop update and copies the current map, concept, link, fixing link and
 * saving map into the value labels until `_finish` is set. The operator thread waits for the saver
 * to finish, sets `_finish`, builds a summary, closes the frame through `exitForm` and shows the
 * summary. When some links stay unfixed it then opens a LinkValidatorWnd. `exitForm` is also
 * reached from the Stop button and from closing the window; it tells the workshop to stop, cancels
 * it and disposes the frame.
 */
package nlk.linkvalidator;

import core.base.Core;
import core.base.CoreWnd;
import core.util.I18N;

import edu.cyverix.utils.logger.LogAdmin;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.net.URL;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JSeparator;

import nlk.util.GeneralUtils;

import us.quadenia.swing.SafeJFrame;

public class ProgressWindow extends SafeJFrame
{

    /** Creates new form ProgressWindow */
    public ProgressWindow(final LinksWorkShop workshop, final Core core, LinkValidatorMod mod, final boolean manualFix)
    {
        // initComponents must run before centring, because it ends with pack() and only then do
        // getWidth/getHeight give the real frame size. Field initializers such as `_i18n` and
        // `_font12` have already run at this point, so the form can use them.
        initComponents();
        // Set window location
        Dimension windowSize = Toolkit.getDefaultToolkit().getScreenSize();
        // Centring example: a 1920x1080 screen and a 500x300 frame give x = (1920-500)/2 = 710 and
        // y = (1080-300)/2 = 390.
        final int x = (int)(windowSize.getWidth() - getWidth()) / 2;
        final int y = (int)(windowSize.getHeight() - getHeight()) / 2;
        setLocation(x, y);
        // Checking if must fix in auto or manual mode to set look
        if(manualFix)
        {
            // In manual mode the fixing-link and saving-map rows stay visible but are disabled.
            // The updater thread still writes their text.
            setManualFixLook();
        }
        // setting wnd icon
        try
        {
            // The icon path is resolved relative to LinkValidatorWnd's class, so it is looked up
            // under that class's package. Any exception here is only printed, and the frame
            // carries on without the icon.
            Class wndClass = Class.forName("nlk.linkvalidator.LinkValidatorWnd");
            URL iconURL = wndClass.getResource("images/en_US/cmapHead.gif");
            ImageIcon icon = new ImageIcon(iconURL);
            setIconImage(icon.getImage());
        } catch (Exception ex)
        {
            ex.printStackTrace();
        }

        // These fields must be set before updateWnd starts the threads. The operator reads
        // `_manualFix`, `_core` and `_mod`, and exitForm uses `_workShop`.
        _manualFix = manualFix;
        _workShop = workshop;
        _finish = false;
        _core = core;
        _mod = mod;
        updateWnd(workshop);
    }

    /**
     * If this is set before the operator thread reaches its dialog step, the result dialog is
     * parented to the frame this CoreWnd supplies instead of this progress window.
     */
    public void setCoreWnd(CoreWnd parent)
    {
        _coreWnd = parent;
    }

    /**
     * Start the updater and operator (finisher) threads.
     * @param workshop
     */
    private void updateWnd(final LinksWorkShop workshop)
    {
        // Updater thread
        Runnable updateRunnable = new Runnable()
        {
            @Override
            public void run()
            {
                // `_finish` is tested only between waits. Once the operator or exitForm sets it,
                // the loop ends after the current waitForUpdate returns.
                while(!_finish)
                {
                    // Blocks until the workshop signals new progress. Each label then shows
                    // whatever the workshop reports as current at that moment.
                    workshop.waitForUpdate();
                    // Updating vars with params values
                    _lblMap1.setText(workshop.getActualMap());
                    _lblCpt1.setText(workshop.getActualConcept());
                    _lblLnk1.setText(workshop.getActualRLink());
                    _lblFixRlink1.setText(workshop.getActualFixingLink());
                    _lblSvMap1.setText(workshop.getActualSavingMap());
                }
            }
        };
        // The toString override only returns a fixed text for this thread object. The thread's
        // real name is set on the next line.
        _updater = new Thread(updateRunnable)
        {
            @Override
            public String toString()
            {
                return "Link Updater Thread";
            }
        };
        _updater.setName("Link Val Updater Thread");
        _updater.start();

        // Operator thread
        final JFrame parent = this;
        // Runs the completion step once: wait, summarise, close, report, and possibly hand off to
        // the link validator window.
        Runnable operatorRunnable = new Runnable()
        {
            @Override
            public void run()
            {
                // Blocks this thread, not the UI, until the workshop's saving stage has finished.
                // Everything below runs only after that.
                workshop.waitForSaverToFinish();
                _finish = true;
                // The number of links left unfixed feeds the last line of the message and decides
                // whether the LinkValidatorWnd is opened.
                int nonFixedLinks = workshop.getNonFixedLinks().size();
                String title, msg;
                // The manual summary reports checked maps and unfixed links. The automatic summary
                // also reports fixed links and saved maps. For example, 4 maps checked, 7 fixed, 2
                // saved and 1 remaining gives four numbered lines after the opening sentence.
                if(_manualFix)
                {
                    title = _i18n.getString("wnd_title");
                    msg = _i18n.getString("The_validating_and_fixing_process_has_finished_succesfully")
                        + _i18n.getString("number_maps_checked") + " " + workshop.getNumCheckedMaps()+"\n"
                        + _i18n.getString("Nmber_of_not_fixed_resource_links:_") + " "+nonFixedLinks;
                } else
                {
                    title = _i18n.getString("wnd_title");
                    msg = _i18n.getString("The_validating_and_fixing_process_has_finished_succesfully") + " "
                        + _i18n.getString("number_maps_checked") + " " + workshop.getNumCheckedMaps()+"\n"
                        + _i18n.getString("fixed_rlinks") + " " + workshop.getNumFixedLinks()+"\n"
                        + _i18n.getString("Number_of_saved_maps:_") + " " + workshop.getNumFixMaps()+"\n"
                        + _i18n.getString("remaining_broken_rlinks") + " " + nonFixedLinks;
                }
                
                // Defaults the dialog parent to this frame. A CoreWnd given through setCoreWnd
                // replaces it.
                JFrame dlgParent = parent;
                if(_coreWnd!=null)
                {
                    dlgParent = _coreWnd.getDialogParentFrame();
                }
                
                // The progress frame is disposed and the workshop stopped before the summary
                // appears, so the dialog shows on its own. exitForm also sets `_finish` for the
                // updater loop.
                exitForm(null);
                LogAdmin.println("Opening the result dialog", 1);
                // showMessageDialog is modal and blocks this operator thread until the user
                // dismisses it. Only after that is the follow-up window opened.
                JOptionPane.showMessageDialog(dlgParent, msg, title, JOptionPane.INFORMATION_MESSAGE);
                // When links remain, for example nonFixedLinks = 3, a LinkValidatorWnd is created
                // through the core, placed at (300,100), shown and then given the workshop, module
                // and core. Any failure is printed and nothing else opens.
                if(nonFixedLinks>0)
                {
                    try
                    {
                        LinkValidatorWnd wnd = (LinkValidatorWnd)_core.createWnd("LinkValidatorWnd");
                        wnd.setLocation(300, 100);
                        wnd.setVisible(true);
                        wnd.setParams(workshop, _mod, _core);
                    } catch (Exception ex)
                    {
                        ex.printStackTrace();
                    }
                } else
                {
                    // With nothing left unfixed, this path goes through exitForm a second time
                    // after the dialog closes.
                    exitForm(null);
                }
            }
        };
        _operator = new Thread(operatorRunnable)
        {
            @Override
            public String toString()
            {
                return "Link Updater Thread";
            }
        };
        _operator.setName("Link Val operator Thread");
        _operator.start();
    }

    /**
     * Only disables the title and value labels of the fixing and saving rows. Nothing is removed,
     * so the layout keeps the same size in both modes.
     */
    private void setManualFixLook()
    {
        this._fixingLinksLbl.setEnabled(false);
        this._fixLinkTitleLbl.setEnabled(false);
        this._saveMapTitleLbl.setEnabled(false);
        this._lblFixRlink1.setEnabled(false);
        this._lblSvMap1.setEnabled(false);
    }
    
    /**
     * This method is called from within the constructor to initialize the form.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents()
    {
        // Builds a single-column GridBag layout in jPanel5. Rows 0 to 8 are the heading, map,
        // concept, link, separator, fixing heading, fixing link, saving map, and the panel holding
        // the progress bar and Stop button.
        java.awt.GridBagConstraints gridBagConstraints;

        jPanel5 = new JPanel();
        jLabel1 = new JLabel();
        checkMapInfoPane = new JPanel();
        jLabel11 = new JLabel();
        _lblMap1 = new JLabel();
        checkingConceptinfoPane = new JPanel();
        jLabel41 = new JLabel();
        _lblCpt1 = new JLabel();
        checkingRlinkInfoPane = new JPanel();
        jLabel31 = new JLabel();
        _lblLnk1 = new JLabel();
        jSeparator11 = new JSeparator();
        _fixingLinksLbl = new JLabel();
        fixingLinkInfoPane = new JPanel();
        _fixLinkTitleLbl = new JLabel();
        _lblFixRlink1 = new JLabel();
        savingMapInfoPane = new JPanel();
        _saveMapTitleLbl = new JLabel();
        _lblSvMap1 = new JLabel();
        jPanel61 = new JPanel();
        jProgressBar11 = new JProgressBar();
        _stopBtn = new JButton();

        getContentPane().setLayout(new java.awt.GridBagLayout());

        setTitle(_i18n.getString("wnd_title"));
        // Closing the window runs the same shutdown as Stop. The adapter is kept in
        // `_windowAdapter` so exitForm can remove it.
        addWindowListener(_windowAdapter = new java.awt.event.WindowAdapter()
        {
            @Override
            public void windowClosing(java.awt.event.WindowEvent evt)
            {
                exitForm(evt);
            }
        });

        jPanel5.setLayout(new java.awt.GridBagLayout());

        jLabel1.setFont(new java.awt.Font("Tahoma", 0, 12));
        // Of the two setFont calls, the later one wins, so the label uses `_font12`. The same
        // pattern repeats for the other labels below.
        jLabel1.setFont(_font12);
        jLabel1.setText(_i18n.getString("Validating_links"));
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.insets = new java.awt.Insets(0, 0, 10, 0);
        jPanel5.add(jLabel1, gridBagConstraints);

        checkMapInfoPane.setLayout(new java.awt.FlowLayout(java.awt.FlowLayout.LEFT, 0, 0));

        checkMapInfoPane.setFont(new java.awt.Font("Arial", 0, 12));
        checkMapInfoPane.setFont(_font12);
        jLabel11.setFont(new java.awt.Font("Tahoma", 0, 12));
        jLabel11.setFont(_font12);
        jLabel11.setText(_i18n.getString("CheckinkMap"));
        checkMapInfoPane.add(jLabel11);

        _lblMap1.setFont(new java.awt.Font("Arial", 0, 12));
        _lblMap1.setFont(_font12);
        // The fixed 300x15 size keeps each row's width steady while the updater thread swaps texts
        // of different lengths.
        _lblMap1.setMaximumSize(new java.awt.Dimension(300, 15));
        _lblMap1.setPreferredSize(new java.awt.Dimension(300, 15));
        checkMapInfoPane.add(_lblMap1);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(0, 0, 5, 0);
        jPanel5.add(checkMapInfoPane, gridBagConstraints);

        checkingConceptinfoPane.setLayout(new java.awt.FlowLayout(java.awt.FlowLayout.LEFT, 0, 0));

        jLabel41.setFont(new java.awt.Font("Tahoma", 0, 12));
        jLabel41.setFont(_font12);
        jLabel41.setText(_i18n.getString("Checking_Concept:"));
        checkingConceptinfoPane.add(jLabel41);

        _lblCpt1.setFont(new java.awt.Font("Arial", 0, 12));
        _lblCpt1.setFont(_font12);
        _lblCpt1.setMaximumSize(new java.awt.Dimension(300, 15));
        _lblCpt1.setPreferredSize(new java.awt.Dimension(300, 15));
        checkingConceptinfoPane.add(_lblCpt1);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(0, 0, 5, 0);
        jPanel5.add(checkingConceptinfoPane, gridBagConstraints);

        checkingRlinkInfoPane.setLayout(new java.awt.FlowLayout(java.awt.FlowLayout.LEFT, 0, 0));

        jLabel31.setFont(new java.awt.Font("Tahoma", 0, 12));
        jLabel31.setFont(_font12);
        jLabel31.setText(_i18n.getString("Checking_Resource_Link:"));
        checkingRlinkInfoPane.add(jLabel31);

        _lblLnk1.setFont(new java.awt.Font("Arial", 0, 12));
        _lblLnk1.setFont(_font12);
        _lblLnk1.setMaximumSize(new java.awt.Dimension(300, 15));
        _lblLnk1.setPreferredSize(new java.awt.Dimension(300, 15));
        checkingRlinkInfoPane.add(_lblLnk1);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(0, 0, 10, 0);
        jPanel5.add(checkingRlinkInfoPane, gridBagConstraints);

        jSeparator11.setForeground(new java.awt.Color(1, 5, 3));
        jSeparator11.setMaximumSize(new java.awt.Dimension(32767, 2));
        jSeparator11.setMinimumSize(new java.awt.Dimension(0, 2));
        jSeparator11.setPreferredSize(new java.awt.Dimension(450, 2));
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 4;
        gridBagConstraints.insets = new java.awt.Insets(0, 0, 10, 0);
        jPanel5.add(jSeparator11, gridBagConstraints);

        _fixingLinksLbl.setFont(new java.awt.Font("Tahoma", 0, 12));
        _fixingLinksLbl.setFont(_font12);
        _fixingLinksLbl.setText(_i18n.getString("fixing_links"));
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 5;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.insets = new java.awt.Insets(0, 0, 10, 0);
        jPanel5.add(_fixingLinksLbl, gridBagConstraints);

        fixingLinkInfoPane.setLayout(new java.awt.FlowLayout(java.awt.FlowLayout.LEFT, 0, 0));

        _fixLinkTitleLbl.setFont(new java.awt.Font("Tahoma", 0, 12));
        _fixLinkTitleLbl.setFont(_font12);
        _fixLinkTitleLbl.setText(_i18n.getString("Trying_to_Fix_Resource_Link:"));
        fixingLinkInfoPane.add(_fixLinkTitleLbl);

        _lblFixRlink1.setFont(new java.awt.Font("Arial", 0, 12));
        _lblFixRlink1.setFont(_font12);
        _lblFixRlink1.setMaximumSize(new java.awt.Dimension(300, 15));
        _lblFixRlink1.setPreferredSize(new java.awt.Dimension(300, 15));
        fixingLinkInfoPane.add(_lblFixRlink1);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 6;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(0, 0, 5, 0);
        jPanel5.add(fixingLinkInfoPane, gridBagConstraints);

        savingMapInfoPane.setLayout(new java.awt.FlowLayout(java.awt.FlowLayout.LEFT, 0, 0));

        _saveMapTitleLbl.setFont(new java.awt.Font("Tahoma", 0, 12));
        _saveMapTitleLbl.setFont(_font12);
        _saveMapTitleLbl.setText(_i18n.getString("Saving_map:"));
        savingMapInfoPane.add(_saveMapTitleLbl);

        _lblSvMap1.setFont(new java.awt.Font("Arial", 0, 12));
        _lblSvMap1.setFont(_font12);
        _lblSvMap1.setMaximumSize(new java.awt.Dimension(300, 15));
        _lblSvMap1.setPreferredSize(new java.awt.Dimension(300, 15));
        savingMapInfoPane.add(_lblSvMap1);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 7;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(0, 0, 10, 0);
        jPanel5.add(savingMapInfoPane, gridBagConstraints);

        jPanel61.setLayout(new java.awt.GridBagLayout());

        // This panel holds the progress bar in row 0 and the Stop button in row 1. The bar's
        // 18-pixel bottom inset separates them.
        jPanel61.setPreferredSize(new java.awt.Dimension(450, 70));
        jProgressBar11.setFont(new java.awt.Font("Arial", 0, 12));
        // Indeterminate mode animates without a value. Nothing in this class sets a progress
        // amount.
        jProgressBar11.setIndeterminate(true);
        jProgressBar11.setMaximumSize(new java.awt.Dimension(32767, 15));
        jProgressBar11.setMinimumSize(new java.awt.Dimension(10, 15));
        jProgressBar11.setPreferredSize(new java.awt.Dimension(450, 15));
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(0, 0, 18, 0);
        jPanel61.add(jProgressBar11, gridBagConstraints);

        _stopBtn.setFont(new java.awt.Font("Tahoma", 0, 12));
        _stopBtn.setFont(_font12);
        _stopBtn.setText(_i18n.getString("Stop"));
        _stopBtn.setMaximumSize(new java.awt.Dimension(69, 25));
        _stopBtn.setMinimumSize(new java.awt.Dimension(69, 25));
        _stopBtn.setPreferredSize(new java.awt.Dimension(69, 25));
        // The listener is stored in `_stopButtonListener` so exitForm can detach it during
        // shutdown.
        _stopBtn.addActionListener(_stopButtonListener = new java.awt.event.ActionListener()
        {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                _stopBtnActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        jPanel61.add(_stopBtn, gridBagConstraints);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 8;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.weightx = 1.0;
        jPanel5.add(jPanel61, gridBagConstraints);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        // jPanel5 fills the whole content pane and grows with it, with 13, 20, 6 and 20 pixel
        // insets on top, left, bottom and right.
        gridBagConstraints.insets = new java.awt.Insets(13, 20, 6, 20);
        getContentPane().add(jPanel5, gridBagConstraints);

        pack();
    }// </editor-fold>//GEN-END:initComponents

    private void _stopBtnActionPerformed(java.awt.event.ActionEvent evt)//GEN-FIRST:event__stopBtnActionPerformed
    {//GEN-HEADEREND:event__stopBtnActionPerformed
        // Finishing window
        exitForm(null);
    }//GEN-LAST:event__stopBtnActionPerformed

    /** Stops the workshop and closes the progress window */
    private void exitForm(java.awt.event.WindowEvent evt)//GEN-FIRST:event_exitForm
    {
        // removing listeners
        _stopBtn.removeActionListener(_stopButtonListener);
        // Both listeners are detached and their fields cleared first, so the Stop button and
        // window-closing events no longer call back into exitForm during shutdown.
        _stopButtonListener = null;
        removeWindowListener(_windowAdapter);
        _windowAdapter = null;
        // setting workshop to stop processing data
        _workShop.setEndPuttingResourcesToValidate();
        _workShop.setEndPuttingResourcesToFix();
        _workShop.setEndPuttingMaps();
        _workShop.cancelAll();
        // Setting `_finish` lets the updater loop end. Clearing `_updater` and `_operator` only
        // drops these references and does not stop the threads.
        _finish = true;
        _updater = null;
        _operator = null;
        // closing the progress window
        dispose();
    } //GEN-LAST:event_exitForm
    // Variables declaration - do not modify//GEN-BEGIN:variables
    private JLabel _fixLinkTitleLbl;
    private JLabel _fixingLinksLbl;
    private JButton _stopBtn;
    private JLabel _lblCpt1;
    /**
     * These value labels are written by the updater thread from the workshop's current state. The
     * matching title labels are fixed texts set in initComponents.
     */
    private JLabel _lblFixRlink1;
    private JLabel _lblLnk1;
    private JLabel _lblMap1;
    private JLabel _lblSvMap1;
    private JLabel _saveMapTitleLbl;
    private JPanel checkMapInfoPane;
    private JPanel checkingConceptinfoPane;
    private JPanel checkingRlinkInfoPane;
    private JPanel fixingLinkInfoPane;
    private JLabel jLabel1;
    private JLabel jLabel11;
    private JLabel jLabel31;
    private JLabel jLabel41;
    private JPanel jPanel5;
    private JPanel jPanel61;
    private JProgressBar jProgressBar11;
    private JSeparator jSeparator11;
    private JPanel savingMapInfoPane;
    // End of variables declaration//GEN-END:variables
    // listeners
    private ActionListener _stopButtonListener;
    /**
     * Together with `_stopButtonListener`, this keeps the listeners installed in initComponents so
     * exitForm can remove them.
     */
    private WindowAdapter _windowAdapter;
    // Other fields
    private LinksWorkShop _workShop;
    private Font _font12 = GeneralUtils.FONT_TAHOMA_12;
    private Font _font11 = GeneralUtils.FONT_TAHOMA_11;
    private Font _font10 = GeneralUtils.FONT_TAHOMA_10;
    /**
     * Shared between threads. The operator thread and exitForm set it, and the updater loop reads
     * it to decide when to stop.
     */
    private boolean _finish;
    private boolean _manualFix;
    /**
     * Used only by the operator thread to create the LinkValidatorWnd when unfixed links remain.
     */
    private final Core _core;
    /**
     * Stays null unless setCoreWnd is called. While null, the result dialog is parented to this
     * frame.
     */
    private CoreWnd _coreWnd;
    private LinkValidatorMod _mod;
    private Thread _updater;
    private Thread _operator;
    /**
     * Resolves every visible text of this window, including the title, row headings, Stop button
     * and summary lines, from this bundle name.
     */
    private I18N _i18n = new I18N("nlk.linkvalidator.encodings.ProgressWnd");
}
