package nlk.autoRecorder;

import core.base.CoreWnd;

import java.awt.BorderLayout;
import java.util.Date;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JTextField;

import nlk.cmapSidePanel.CMapSidePanel;
import nlk.util.CMapComponent;
import nlk.util.storableEvents.Action;

/**
 * Holds the recording state of one CMapWnd together with the
 * GUI components and icons used to interact with the history.
 */
public class AutoRecorderJob {

    //other useful variables
        public Date timeExpended;
        /**
         * Reset to 0 whenever a window is opened for this component.
         */
        public int _index = 0;        // Current action to be executed.
        /**
         * The same AutoRecorder that the module stores for this component in its history table.
         */
        public AutoRecorder _mh;
        public CMapComponent _cmc;
        /**
         * Both flags start false, because no constructor sets them.
         */
        public boolean _stop;// This way we know the state of the recorder
        public boolean _making;
        /**
         * Becomes true when a loaded history has events or when makeHistory starts a recording.
         */
        public boolean _existHistory;

    // gui componentes
    public CoreWnd _window;// frame where this widget is
    /**
     * GUI references are only held here. Nothing in this class creates or lays them out.
     */
    public BorderLayout _layoutManager;
    public JSlider _slider;
    public JLabel velLabel;

    public CMapSidePanel _sidePanel; //  container Center ( includes history Panel )
    public JPanel historyPanel; // North container in Center
    public JPanel bottomButtonPanel; // South container in Center
    public JPanel toolbar; // East Container
    
    public JButton gofirstButton;
    public JButton playButton;
    public JButton prevButton;
    public JButton nextButton;
    public JButton stopButton;
    public JButton makeHistory;
    public JButton stopReproduction;
    public JButton goLastButton;
    public JButton exportButton;
    public JButton clearButton;
    public JComboBox velocity;
    
    public JTextField goToStep;
    public JLabel numOfSteps;
    
    /**
     * Icons come in Lo, normal and Hi triplets per control.
     */
    public ImageIcon iconMakingHist1Lo;
    public ImageIcon iconMakingHist1;
    public ImageIcon iconMakingHist1Hi;
    
    public ImageIcon iconNoMakingHistLo;
    public ImageIcon iconNoMakingHist;
    public ImageIcon iconNoMakingHistHi;
    
    public ImageIcon iconShowingHistLo;
    public ImageIcon iconShowingHist;
    public ImageIcon iconShowingHistHi;
    
    public ImageIcon iconNoShowingHistLo;
    public ImageIcon iconNoShowingHist;
    public ImageIcon iconNoShowingHistHi;
    
    public ImageIcon iconGoFistLo;
    public ImageIcon iconGoFist;
    public ImageIcon iconGoFistHi;
    
    public ImageIcon iconPrevLo;
    public ImageIcon iconPrev;
    public ImageIcon iconPrevHi;
    
    public ImageIcon iconStopLo;
    public ImageIcon iconStop;
    public ImageIcon iconStopHi;
    
    public ImageIcon iconPlayLo;
    public ImageIcon iconPlay;
    public ImageIcon iconPlayHi;
    
    public ImageIcon iconNextLo;
    public ImageIcon iconNext;
    public ImageIcon iconNextHi;
    
    public ImageIcon iconGoLastLo;
    public ImageIcon iconGoLast;
    public ImageIcon iconGoLastHi;
    
    public ImageIcon recording;
    public ImageIcon playing;
    public ImageIcon recorderOff;
    public ImageIcon recorderStop;

    /**
     * A deep copy of the most recently recorded action, used to merge repeats of the same kind.
     * Null means the next action is always appended.
     */
    public Action _lastAction = null;
} // end of AutoRecorderJob
