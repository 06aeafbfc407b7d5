/*
 * Gives the CBR code shared helpers. They load the toolbar icons, merge concept keywords through
 * TextParser, look up the local server id and the concept-map MIME type, open a suggestion on a
 * background thread and count a node's links. init fills the static icon fields and must run
 * before anything reads them.
 */
package nlk.cbr;

import core.base.Core;
import core.base.Module;

import java.util.Enumeration;
import java.util.HashSet;
import java.util.Vector;

import javax.swing.ImageIcon;

import nlk.base.Concept;
import nlk.base.MIMEType;
import nlk.base.Node;
import nlk.base.ObjectId;
import nlk.resio.PrivServer;

public class Util
{
	/**
	 * These fields are null until init runs.
	 */
	protected static ImageIcon _recycleIcon, _propositionIcon,  _propositionClearIcon,  _cmapIcon,  _urlIcon,  _textIcon,
			_imageIcon,  _audioIcon,  _videoIcon;
	protected static ImageIcon _propositionIconOff,  _cmapIconOff,  _urlIconOff,  _textIconOff,  _imageIconOff,  _audioIconOff,
			_videoIconOff;
	protected static ImageIcon _homeIcon;
	protected static ImageIcon _worldIcon;

	public static void init()
	{
		String imagePath = "images/";

		_recycleIcon = new ImageIcon(Util.class.getResource(imagePath + "cbr-recycle.gif"));
		_propositionIcon = new ImageIcon(Util.class.getResource(imagePath + "cbr-prop.GIF"));
		_propositionClearIcon = new ImageIcon(Util.class.getResource(imagePath + "cbr-prop-clear.gif"));
		_cmapIcon = new ImageIcon(Util.class.getResource(imagePath + "cbr-cmapfile.GIF"));
		_urlIcon = new ImageIcon(Util.class.getResource(imagePath + "cbr-genericDoc.GIF"));
		_textIcon = new ImageIcon(Util.class.getResource(imagePath + "cbr-textFile.GIF"));
		_imageIcon = new ImageIcon(Util.class.getResource(imagePath + "cbr-picturefile.GIF"));
		_audioIcon = new ImageIcon(Util.class.getResource(imagePath + "cbr-audioFile.GIF"));
		_videoIcon = new ImageIcon(Util.class.getResource(imagePath + "cbr-moviefile.GIF"));

		_propositionIconOff = new ImageIcon(Util.class.getResource(imagePath + "cbr-prop-off.GIF"));
		_cmapIconOff = new ImageIcon(Util.class.getResource(imagePath + "cbr-cmapfile-off.GIF"));
		_urlIconOff = new ImageIcon(Util.class.getResource(imagePath + "cbr-genericDoc-off.GIF"));
		_textIconOff = new ImageIcon(Util.class.getResource(imagePath + "cbr-textFile-off.GIF"));
		_imageIconOff = new ImageIcon(Util.class.getResource(imagePath + "cbr-picturefile-off.GIF"));
		_audioIconOff = new ImageIcon(Util.class.getResource(imagePath + "cbr-audioFile-off.GIF"));
		_videoIconOff = new ImageIcon(Util.class.getResource(imagePath + "cbr-moviefile-off.GIF"));

		_homeIcon = new ImageIcon(Util.class.getResource(imagePath + "home.GIF"));
		_worldIcon = new ImageIcon(Util.class.getResource(imagePath + "world.GIF"));
	}

	public static Vector getKeywordsFromConcepts(Vector concepts)
	{
		// The HashSet drops keywords repeated across concepts. The returned Vector follows the
		// set's iteration order, not the order of the concepts. Example: labels 'water cycle' and
		// 'water vapor' give water, cycle and vapor once each, if none of them is in the stop
		// list.
		HashSet keywords = new HashSet(concepts.size() * 2);
		Enumeration enumConcepts = concepts.elements();
		while (enumConcepts.hasMoreElements())
		{
			String label = ((Concept) enumConcepts.nextElement()).getLabel();
			// A concept with a null label adds nothing.
			if (label == null)
				continue;

			Vector keywordsConcept = TextParser.getKeywordsFromConcept(label);
			int numEntries = keywordsConcept.size();
			for (int i = 0; i < numEntries; i++)
			{
				String keyword = (String) keywordsConcept.elementAt(i);
				keywords.add(keyword);
			}
		}

		return new Vector(keywords);
	}

	// Get the local server id.
	public static ObjectId getLocalServerId()
	{
		return PrivServer.getPrivServer().getServerId();
	}
	
	/**
	 * Get the MIME type for concept maps.
	 */
	public static MIMEType getCMapMIMEType()
	{
		try
		{
			// Any exception from the constructor is printed and turned into a null result, which
			// the caller gets as the MIME type.
			return new MIMEType("x-cmap/x-storable");
		}
		catch(Exception xcp)
		{
			xcp.printStackTrace();
			return null;
		}
	}

	public static void openResource(Core core, Module module, CBRSuggestion suggestion)
	{
		// The work runs on a new thread, so this method returns as soon as the thread is started.
		OpenResourceThread thread = new OpenResourceThread(core, module, suggestion);
		thread.start();
	}
	
	public static int getNumOutgoingLinks(Node node)
	{
		int numOutgoingLinks = 0;
		// The Enumeration is walked only to count its elements, so each call makes one full pass
		// over it.
		Enumeration en = node.getOutgoingConnectionRefs();
		while (en.hasMoreElements())
		{
			numOutgoingLinks++;
			en.nextElement();
		}
		
		return numOutgoingLinks;
	}
	
	public static int getNumIncomingLinks(Node node)
	{
		int numIncomingLinks = 0;
		Enumeration en = node.getIncomingConnectionRefs();
		while (en.hasMoreElements())
		{
			numIncomingLinks++;
			en.nextElement();
		}
		
		return numIncomingLinks;
	}
}
