/*
 * Animates a placeholder tree node by swapping its icon between two images every half second on a
 * background daemon thread, posting a nodeChanged call to the Swing event thread after each swap
 * so the tree repaints. The label and both icons are loaded into static fields by the first
 * constructor call and shared by every instance.
 */
package nlk.folderBrowser;

import javax.swing.tree.DefaultTreeModel;

public class LoadingNode extends ViewNode {

	public static final nlk.base.ObjectId DUMMY_ID = new nlk.base.ObjectId("loadingNode");

	// data shared by all loading nodes
	private static boolean _initialized = false;
	private static String _loadingLabel;
	private static javax.swing.ImageIcon _loadingIcon1;
	private static javax.swing.ImageIcon _loadingIcon2;

	private LoadingLabelThread _thread;
	private DefaultTreeModel _model;

	public LoadingNode(DefaultTreeModel treeModel) {
		this(treeModel, null);
	}
	public LoadingNode(DefaultTreeModel treeModel, nlk.base.ObjectId parentId) {
		super(DUMMY_ID);

		if (!_initialized) {
			core.util.I18N i18N = new core.util.I18N("nlk.folderBrowser.encodings.LoadingNode");
			_loadingLabel = i18N.getString("label");
			_initialized = true;
			_loadingIcon1 = new javax.swing.ImageIcon(getClass().getResource("images/loading1.gif"));
			_loadingIcon2 = new javax.swing.ImageIcon(getClass().getResource("images/loading2.gif"));
		}

		if (parentId != null) _parentId = parentId;
		_nodeIcon = _loadingIcon1;
		_label = _loadingLabel;

		_model = treeModel;
		_thread = new LoadingLabelThread(treeModel, this);
	}

	public void startLoadingLabelThread() {
		_thread.start();
	}

	public void stopLoadingLabelThread() {
		_thread.kill();
		// A started thread cannot be started again, so a fresh unstarted thread replaces the
		// killed one and startLoadingLabelThread works again.
		_thread = new LoadingLabelThread(_model, this);
	}

	private class LoadingLabelThread extends Thread {
		public LoadingLabelThread(DefaultTreeModel treeModel, LoadingNode node) {
			super("FolderBrowser - LoadingLabel");
			_node = node;
			_model = treeModel;
			setDaemon(true);
		}
		public void run() {
			while (!_killThread) {
				try {
					_node._nodeIcon = _loadingIcon1;
					javax.swing.SwingUtilities.invokeLater(new NodeChangedRunnable());
					sleep(500);
					_node._nodeIcon = _loadingIcon2;
					javax.swing.SwingUtilities.invokeLater(new NodeChangedRunnable());
					sleep(500);
				}
				catch (Exception xcp) {}
			}
		}

		public void kill() { 
			_killThread = true; 
		} 

		private class NodeChangedRunnable implements Runnable {
			/**
			 * Drops the repaint once the node has left the tree (no parent), the thread was
			 * killed, or no model was given.
			 */
			public void run() {
				// At the time of thread.sleep there is a lag when 
				// the object has been deleted and it tries to nodechanged so I
				// guard by checking for valid parent 
				if (_node == null || _node.getParent() == null || _killThread || _model == null)
					return;
				try { _model.nodeChanged(_node); }
				catch (Throwable e) {}
			}
		}


		/**
		 * The loop checks this only once per two-icon cycle, so it may keep running for about a
		 * second after kill.
		 */
		private boolean _killThread = false;
		private LoadingNode _node;
		private DefaultTreeModel _model;
		private String _label;
	}
}
