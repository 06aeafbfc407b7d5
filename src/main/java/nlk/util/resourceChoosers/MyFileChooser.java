/*
 * File chooser that shows each file's icon by mapping the file's MIME type to an icon.
 */
package nlk.util.resourceChoosers;

import java.io.File;

import javax.swing.Icon;
import javax.swing.JFileChooser;

import nlk.util.IconMapper;
import nlk.util.MIMETypeFileInfoMapper;

public class MyFileChooser extends JFileChooser {
	public Icon getFileIcon (File file) {
		return IconMapper.getAssociatedIcon(MIMETypeFileInfoMapper.getMIMEType(file));
	}

	@Override
	public Icon getIcon (File f) {
		Icon ret = getFileIcon(f);

		// When no mapped icon exists, fall back to the look-and-feel icon.
		return ret != null ? ret : super.getIcon(f);
	}
}
