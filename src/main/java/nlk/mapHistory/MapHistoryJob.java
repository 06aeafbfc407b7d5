package nlk.mapHistory;

import core.base.CoreWnd;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JSlider;
import javax.swing.JTextField;

import nlk.cmapSidePanel.CMapSidePanel;
import nlk.util.CMapComponent;
import nlk.util.storableEvents.Action;

/**
 * The recording/playback state of one open map, kept by the MapHistoryMod per CMapComponent:
 * the map and its window, the history read from or being recorded into the map, the position of
 * playback, the thread that plays it, and the controls of the side panel that show and drive it.
 */
public class MapHistoryJob
{
   /**
    * Every field starts null, false or 0; the owner fills them in as the map's history and
    * controls come to exist.
    */
   public MapHistoryJob()
   {
   }

   // --- the map and its history
   /** The map recorded or played. */
   public CMapComponent _cmc = null;
   /** The window showing the map. */
   public CoreWnd _window = null;
   /** The side panel of that window holding the history controls. */
   public CMapSidePanel _sidePanel = null;
   /** The history; null until one is read or recording starts. */
   public MapHistory _mh = null;
   /** Whether the map holds a history. */
   public boolean _existHistory = false;
   /** The last action recorded, to fold repeated modifications of the same entities into one. */
   public Action _lastAction = null;
   /** The state shown by the controls: MapHistoryMod.CLEAR/NO_MAKING, or "stop", "rec", "pause", "play". */
   public String _state = null;
   /** Whether actions are being recorded. */
   public boolean _recording = false;
   /** Index of the next action to play. */
   public int _index = 0;
   /** Set to stop the playback thread. */
   public boolean _stop = false;
   /** The thread playing the history, or null. */
   public Thread _reproductionThread = null;
   /** Whether a collaboration session is running on the map, and whether this client leads it. */
   public boolean _isCollaborationRunning = false;
   /**
    * Read together with _isCollaborationRunning; it is not cleared when the session ends unless
    * the owner does so.
    */
   public boolean _isSessionMaster = false;

   // --- the controls
   public JSlider _slider = null;
   /**
    * Every control may still be null; code updating them must allow for a side panel that has not
    * been built yet.
    */
   public JLabel _statusArea = null;
   public JLabel _recordLabel = null;
   public JLabel stepsRecorded = null;
   public JLabel numOfStepInRecording = null;
   public JLabel numOfSteps = null;
   public JLabel velLabel = null;
   public JComboBox velocity = null;
   public JTextField goToStep = null;
   public JButton changeStateButton = null;
   public JButton playButton = null;
   public JButton pauseButton = null;
   public JButton stopButton = null;
   public JButton nextButton = null;
   public JButton prevButton = null;
   public JButton goFirstButton = null;
   public JButton goLastButton = null;
   public JButton enterButton = null;
   public JButton exportButton = null;
   public JButton clearButton = null;

   // --- the icons of the controls and of the side-panel button
   public ImageIcon iconRecord_REC = null;
   /**
    * Each control state has a plain icon and a roll-over icon; swap them as a pair, or hovering
    * will show the wrong state.
    */
   public ImageIcon iconRecord_REC_rollOver = null;
   public ImageIcon iconRecord_PAUSE = null;
   public ImageIcon iconRecord_PAUSE_rollover = null;
   public ImageIcon iconRecord_STOP = null;
   public ImageIcon iconRecord_STOP_rollOver = null;
   public ImageIcon iconPlay_PLAY_NORMAL = null;
   public ImageIcon iconPlay_PLAY_NORMAL_rollOver = null;
   public ImageIcon iconPlay_PLAY_SELECTED = null;
   public ImageIcon iconPlay_PLAY_SELECTED_rollOver = null;
   public ImageIcon iconPlay_PAUSE_NORMAL = null;
   public ImageIcon iconPlay_PAUSE_NORMAL_rollOver = null;
   public ImageIcon iconPlay_PAUSE_SELECTED = null;
   public ImageIcon iconPlay_PAUSE_SELECTED_rollOver = null;
   public ImageIcon iconPlay_STOP_NORMAL = null;
   public ImageIcon iconPlay_STOP_NORMAL_rollOver = null;
   /**
    * The side-panel button has one icon for each history state, in an open set and a closed set.
    */
   public ImageIcon iconSPOpen_CLEAR = null;
   public ImageIcon iconSPOpen_PLAYING = null;
   public ImageIcon iconSPOpen_RECORDING = null;
   public ImageIcon iconSPOpen_STOPED = null;
   public ImageIcon iconSPClosed_CLEAR = null;
   public ImageIcon iconSPClosed_PLAYING = null;
   public ImageIcon iconSPClosed_RECORDING = null;
   public ImageIcon iconSPClosed_STOPED = null;
}
