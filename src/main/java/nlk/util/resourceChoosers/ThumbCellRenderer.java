/*
 * Renders each cell of a thumbnail table as a thumbnail image above a centred, at most two-line
 * text label, with a tooltip. ThumbTable calls getTableCellRendererComponent for each cell, and
 * the cell value decides the icon and text. A place entry shows its server status, a home folder
 * gets its own icon, and any other ViewEntry uses its ResourceInfo. Selection and focus come from
 * the table's ThumbSelectionModel rather than JTable's own flags. After each render the cell's
 * text size and preferred size are stored under a "row,col" key, which getTextSizeAt and
 * getPreferredSizeAt read back.
 */
package nlk.util.resourceChoosers;

import core.util.I18N;
import core.util.ImageLoader;
import core.util.SysUtils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.SystemColor;
import java.text.DateFormat;
import java.util.Hashtable;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.table.TableCellRenderer;

import nlk.base.ExtDate;
import nlk.base.MIMEType;
import nlk.base.ResourceInfo;
import nlk.cmapSrvLoc.ServerInfo;
import nlk.util.GeneralUtils;
import nlk.util.IconMapper;

public class ThumbCellRenderer implements TableCellRenderer
{
	public ThumbCellRenderer(boolean bShowExtraInfo)
	{
		// _i18n is static, so the first instance loads it; if loading fails it stays null and the
		// next constructor tries again.
		if (_i18n == null)
		{
			try
			{
				_i18n = new I18N("nlk.folderBrowser.encodings.FolderBrowserWnd");
			}
			catch (Exception xcp)
			{
				xcp.printStackTrace();
			}
		}
		_jlThumbnail = new JLabel();
		_jlThumbnail.setAlignmentX(0.5f);
		_jlThumbnail.setBorder(BorderFactory.createEmptyBorder(THUMBNAIL_BORDER_WIDTH, THUMBNAIL_BORDER_WIDTH,
				THUMBNAIL_BORDER_WIDTH, THUMBNAIL_BORDER_WIDTH));
		// 128 + 2 * 4 = 136, the same as PREFERRED_WIDTH, so the label fits the image plus its
		// border on every side.
		int size = THUMBNAIL_SIZE + 2 * THUMBNAIL_BORDER_WIDTH;
		_jlThumbnail.setPreferredSize(new Dimension(size, size));

		_jlText = new JLabel();
		// Gives the label two lines of content before any cell is rendered; every render replaces
		// this text.
		_jlText.setText(_sHTMLStart + "one" + _sHTMLEOL + "two" + _sHTMLEnd);
		_jlText.setBorder(BorderFactory.createEmptyBorder(0, 2, 0, 2));
		_jlText.setAlignmentX(0.5f);
		_jlText.setHorizontalAlignment(JLabel.CENTER);

		GeneralUtils.setFontTahoma11(_jlText);

		_bShowExtraInfo = bShowExtraInfo;

		_pCellComp = new JPanel(new BorderLayout());
		_pCellComp.setOpaque(false);
		_box = Box.createVerticalBox();
		_box.add(_jlThumbnail);
		_box.add(Box.createVerticalStrut(2));
		_box.add(_jlText);

		// The box sits in WEST and the empty panel fills CENTER, so any extra cell width goes to
		// the empty panel and the thumbnail column stays at the left.
		_pCellComp.add(_box, BorderLayout.WEST);
		JPanel emptyPanel = new JPanel(new BorderLayout());
		emptyPanel.setOpaque(false);
		_pCellComp.add(emptyPanel, BorderLayout.CENTER);

		// The loading icons are static and shared by all instances; a failed load leaves them null
		// and a later constructor retries.
		if (_loadingIcon1 == null || _loadingIcon2 == null)
		{
			try
			{
				_loadingIcon1 = ImageLoader.getImageAsImageIcon(this, "loading1.gif");
				_loadingIcon2 = ImageLoader.getImageAsImageIcon(this, "loading2.gif");
			}
			catch (Exception xcp)
			{
				xcp.printStackTrace();
			}
		}
	}

	/**
	 * Returns null for a cell that has not been rendered yet; a value holds the panel size from
	 * that cell's most recent render.
	 */
	public Dimension getPreferredSizeAt(int row, int col)
	{
		return _prefSize.get(row + "," + col);
	}

	public Dimension getTextSizeAt(int row, int col)
	{
		return _textSize.get(row + "," + col);
	}

	/**
	 * Keyed by "row,col", for example "3,1", and overwritten on each render of that cell.
	 */
	private Hashtable<String, Dimension> _prefSize = new Hashtable<String, Dimension>();

	/**
	 * Caches one ResourceInfo per server id, so a place is wrapped only once; entries are only
	 * ever added.
	 */
	private Hashtable<Object, ResourceInfo> _placesRIs = new Hashtable<Object, ResourceInfo>();
	/**
	 * The first icon seen on a place whose status is "trying"; later "trying" renders compare
	 * against it to choose between the two loading icons.
	 */
	private static Icon _placeIcon1;
	private static ImageIcon _loadingIcon1;
	private static ImageIcon _loadingIcon2;

	/**
	 * The same _pCellComp panel is returned for every cell. Each call must therefore reset every
	 * property it sets: colours, borders, icons, text and tooltip.
	 */
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
		int row, int column)
	{
		ResourceInfo ri = null;
		boolean enabled = true;
		ImageIcon labelIcon = null;
		Color textColor = null;
		String tooltipText = null;
		ImageIcon icon;
		if (value instanceof ThumbnailEntry)
		{
			ThumbnailEntry entry = (ThumbnailEntry)value;
			try
			{
				// Wraps the entry's name in a ResourceInfo with no other data, so the text code
				// below can treat it like any other resource.
				ri = new ResourceInfo(entry.getName(), "", "", "", new MIMEType("x-thumbnail-entry/x-nlk"));
			}
			catch (Exception xcp)
			{
				xcp.printStackTrace();
				return null;
			}
			icon = (ImageIcon)entry.getIcon();
			if (entry instanceof ViewEntry)
			{
				enabled = ((ViewEntry)entry).isEnabled();
			}
		}
		else if (value instanceof ViewEntry)
		{
			ViewEntry ve = (ViewEntry)value;
			enabled = ve.isEnabled();
			// Replaces JTable's selection flag with the thumb model's flag, also counting
			// pseudo-selected entries. This happens only for a plain ViewEntry.
			isSelected = ((ThumbTable)table).getThumbSelectionModel().isSelected(row, column) || ve.isPseudoSelected();
			if (ve.isPlace())
			{
				ServerInfo si = ve.getServerInfo();
				ri = _placesRIs.get(si.getServerId());
				if (ri == null)
				{
					try
					{
						ri = new ResourceInfo(si.getServerName(), "", "", "", new MIMEType("x-nlk-project/x-place"));
						_placesRIs.put(si.getServerId(), ri);
					}
					catch (Exception xcp)
					{
						xcp.printStackTrace();
						return null;
					}
				}
				// The inactive colour is applied after the selection colours further down, so it
				// also overrides the selection foreground.
				if (si.getStatus().equals("down") || si.getStatus().equals("unknown"))
				{
					textColor = SystemColor.textInactiveText;
				}

				icon = IconMapper.getPlaceThumbnail(si.getStatus());

				if(si.getStatus().equals("trying"))
				{
					if(_placeIcon1 == null)
					{
						_placeIcon1 = ve.getIcon();
					}
					// Uses the first loading icon when the entry shows the same icon first
					// recorded for "trying", and the second loading icon otherwise.
					if(ve.getIcon() == _placeIcon1)
					{
						labelIcon = _loadingIcon1;
					}
					else
					{
						labelIcon = _loadingIcon2;
					}
				}

				// Maps known status codes to localized text; an unrecognised code appears in the
				// tooltip unchanged.
				String status = si.getStatus();
				if(status.equals("up"))
				{
					status = _i18n.getString("statusUp");
				}
				else if(status.equals("down"))
				{
					status = _i18n.getString("statusDown");
				}
				else if(status.equals("trying"))
				{
					status = _i18n.getString("statusTrying");
				}
				else if(status.equals("unknown"))
				{
					status = _i18n.getString("statusUnknown");
				}
				else if(status.equals("havent_tried"))
				{
					status = _i18n.getString("statusHaventTried");
				}

				tooltipText = "<html>"
					+ "<p>" + _i18n.getString("placeTooltipName", new String[]{si.getServerName()}) + "</p>"
					+ "<p>"+ _i18n.getString("placeTooltipStatus", new String[]{status}) + "</p>"
					+ "<p>" + _i18n.getString("placeTooltipAddress", new String[]{si.getHostName() + ":" + si.getPortNumber() + " (" + si.getWebserverPortNumber() + ")"}) + "</p>"
					+ "<p>" + _i18n.getString("placeTooltipVersion", new String[]{si.getServerVersion()})+ "</html>";
			}
			else if (ve.isHomeFolder())
			{
				icon = IconMapper.getHomeFolderThumbnail();
				try
				{
					ri = new ResourceInfo(ve.getName(), "", "", "",
						new MIMEType("x-nlk-project/x-nlk-homeFolder"));
				}
				catch (Exception xcp)
				{
					xcp.printStackTrace();
					return null;
				}
			}
			else
			{
				ri = ve.getResourceInfo();
				icon = IconMapper.getThumbnailIcon(ri);
			}
		}
		else
		{
			// Any other value gets a fresh blank label instead of the shared panel, and no sizes
			// are recorded for it.
			return new JLabel();
		}

		// When extra info is off, the label text stays as this trimmed plain name.
		String sTmp = ri.getResourceName().trim();

		boolean bClipart = false;
		if (_bShowExtraInfo == true)
		{
			boolean bPrependDash;
			StringBuffer sb = new StringBuffer(_sHTMLStart);
			sb.append(_sHTMLCenterStart);
			// Names longer than 20 characters keep their first 20 and gain "...".
			if (sTmp.length() > 20)
			{
				sTmp = sTmp.substring(0, 20) + "...";
			}
			sb.append(_sHTMLBoldStart);
			sb.append(sTmp);
			sb.append(_sHTMLBoldEnd);
			sb.append(_sHTMLEOL);

			bPrependDash = false;
			sTmp = ri.getResourceOtherTypeInfo();
			if (sTmp != null)
			{
				sTmp = sTmp.trim().toLowerCase();
				// Tests the whole lowercased string; bClipart is not read anywhere afterwards.
				bClipart = (sTmp.indexOf("clip_art") != -1);
				String[] sOtherTypeInfo = sTmp.split("\\|");
				if (sOtherTypeInfo != null)
				{
					for (int i = 0; i < sOtherTypeInfo.length; i++)
					{
						if (sOtherTypeInfo[i].trim().indexOf("img-dim_") != -1)
						{
							// "img-dim_640_480" splits into [img-dim, 640, 480] and gives "Image:
							// 640 x 480". If parsing fails the loop stops without adding anything.
							String[] args = sOtherTypeInfo[i].trim().split("_");
							try
							{
								int width = Integer.parseInt(args[1]);
								int height = Integer.parseInt(args[2]);
								sb.append("Image: ");
								sb.append(width);
								sb.append(" x ");
								sb.append(height);
								bPrependDash = true;
								break;
							}
							catch (Exception e)
							{
								break;
							}
						}
					}
				}
			}
			long iSize = ri.getResourceSize();

			// Rounds to the nearest unit: 2,500,000 becomes 2.5 + 0.5, truncated to "3M", and
			// 1,500 becomes "2k". Exactly 1,000 is not above 1,000 and shows as "1000b". A
			// negative size adds nothing.
			if (iSize > 1000000)
			{
				iSize = (long)((double)iSize / 1000000.0 + 0.5);
				// bPrependDash puts " - " between the image dimensions and the size only when both
				// are present.
				if (bPrependDash == true)
				{
					sb.append(" - ");
				}
				sb.append(iSize);
				sb.append("M");
				bPrependDash = true;
			}
			else if (iSize > 1000)
			{
				iSize = (long)((double)iSize / 1000.0 + 0.5);
				if (bPrependDash == true)
				{
					sb.append(" - ");
				}
				sb.append(iSize);
				sb.append("k");
				bPrependDash = true;
			}
			else if (iSize >= 0)
			{
				if (bPrependDash == true)
				{
					sb.append(" - ");
				}
				sb.append(iSize);
				sb.append("b");
				bPrependDash = true;
			}

			sb.append(_sHTMLCenterEnd);
			sb.append(_sHTMLEnd);
			sTmp = sb.toString();
		}

		_jlText.setText(sTmp);
		_jlText.setIcon(labelIcon);

		Border border = null;
		// getFocus falls back to the last selected cell when no explicit focus is set.
		ThumbSelectionModel.TableIndex focusIdx = ((ThumbTable)table).getThumbSelectionModel().getFocus();
		if (focusIdx != null && focusIdx.row == row && focusIdx.col == column)
		{
			if (isSelected)
			{
				// A focused, selected cell prefers the look-and-feel's selected-focus border and
				// falls back to the plain focus border.
				border = UIManager.getBorder("Table.focusSelectedCellHighlightBorder");
			}
			if (border == null)
			{
				border = UIManager.getBorder("Table.focusCellHighlightBorder");
			}
		}
		if (isSelected == true)
		{
			Color bg = table.getSelectionBackground();
			Color thumbBg = bg;
			// Some platforms get a light gray thumbnail background
			if (SysUtils.currentOS() == SysUtils.MAC_OS || SysUtils.currentOS() == SysUtils.MAC_OS_X)
			{
				thumbBg = Color.LIGHT_GRAY;
			}
			_jlThumbnail.setBackground(thumbBg);
			_jlThumbnail.setOpaque(true);
			_jlThumbnail.setBorder(BorderFactory.createMatteBorder(THUMBNAIL_BORDER_WIDTH, THUMBNAIL_BORDER_WIDTH,
				THUMBNAIL_BORDER_WIDTH, THUMBNAIL_BORDER_WIDTH, thumbBg));
			_jlText.setForeground(table.getSelectionForeground());
			_jlText.setBackground(bg);
			_jlText.setOpaque(true);
			if (border == null)
			{
				// The 2-pixel side stripes in the selection colour widen the highlighted text
				// area; the unselected branch adds the same widths as empty space, so text does
				// not shift between states.
				border = BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1),
					BorderFactory.createMatteBorder(0, 2, 0, 2, bg));
			}
			else
			{
				border = BorderFactory.createCompoundBorder(border, BorderFactory.createMatteBorder(0, 2, 0, 2, bg));
			}
		}
		else
		{
			_jlThumbnail.setBackground(null);
			_jlThumbnail.setOpaque(false);
			_jlThumbnail.setBorder(BorderFactory.createEmptyBorder(THUMBNAIL_BORDER_WIDTH, THUMBNAIL_BORDER_WIDTH,
				THUMBNAIL_BORDER_WIDTH, THUMBNAIL_BORDER_WIDTH));
			_jlText.setForeground(table.getForeground());
			_jlText.setBackground(null);
			_jlText.setOpaque(false);
			if (border == null)
			{
				border = BorderFactory.createEmptyBorder(1, 3, 1, 3);
			}
			else
			{
				border = BorderFactory.createCompoundBorder(border, BorderFactory.createEmptyBorder(0, 2, 0, 2));
			}
		}

		_jlText.setBorder(border);

		if (textColor != null)
		{
			_jlText.setForeground(textColor);
		}
		_jlThumbnail.setIcon(icon);

		_jlText.setEnabled(enabled);
		_jlThumbnail.setEnabled(enabled);

		// Text wider than 136 is split into two lines. The first line drops words from the end
		// until it fits the label's inner width, less any icon and gap. The second line holds the
		// rest, shortened in the middle if needed.
		int width = _jlText.getPreferredSize().width;
		boolean textFits = true;
		if (width > PREFERRED_WIDTH)
		{
			width = PREFERRED_WIDTH;
			// Starts from 136, which is larger than maxWidth whenever the label has insets or an
			// icon, so the loop runs at least once.
			int diff = width;
			Insets i = _jlText.getInsets();
			int maxWidth = PREFERRED_WIDTH - (i.left + i.right);
			if (_jlText.getIcon() != null)
				maxWidth -= (_jlText.getIcon().getIconWidth() + _jlText.getIconTextGap());
			String firstLine = _jlText.getText();
			while (diff > maxWidth)
			{
				int endIdx = firstLine.lastIndexOf(" ");
				if (endIdx < 0)
				{
					// With no space left, one character is removed per pass; the loop stops when
					// the string is empty.
					endIdx = firstLine.length() - 1;
					if (endIdx < 0)
					{
						break;
					}
				}
				firstLine = firstLine.substring(0, endIdx);
				diff = _jlText.getFontMetrics(_jlText.getFont()).stringWidth(firstLine);
			}

			String fullSecondLine = _jlText.getText().substring(firstLine.length()).trim();
			String secondLine = fullSecondLine;
			diff = _jlText.getFontMetrics(_jlText.getFont()).stringWidth(secondLine);
			textFits = (diff <= maxWidth);
			// Keeps numChars characters from each end around "..."; it starts at half the length
			// and shrinks by one until the line fits or numChars reaches 0.
			for (int numChars = secondLine.length() / 2; diff > maxWidth && numChars > 0; numChars--)
			{
				secondLine = fullSecondLine.substring(0, numChars).trim() + "..."
					+ fullSecondLine.substring(fullSecondLine.length() - numChars);
				diff = _jlText.getFontMetrics(_jlText.getFont()).stringWidth(secondLine);
			}
			_jlText.setText(_sHTMLStart + "<center>" + firstLine + _sHTMLEOL + secondLine + "</center>" + _sHTMLEnd);
		}

		int height = _jlText.getPreferredSize().height;
		// The stored width is the value clamped to 136, while the height comes from the label
		// after any rewrap.
		_textSize.put(row + "," + column, new Dimension(width, _jlText.getPreferredSize().height));

		// Clearing the preferred size first makes getPreferredSize recompute the height from the
		// current contents; the width is then pinned to 136.
		_box.setPreferredSize(null);
		_box.setPreferredSize(new Dimension(PREFERRED_WIDTH, _box.getPreferredSize().height));

		// Copies the Dimension so later changes to the panel do not alter the stored value.
		_prefSize.put(row + "," + column, new Dimension(_pCellComp.getPreferredSize()));

		// A place tooltip was already built above; otherwise this branch builds a detailed tooltip
		// or shows the bare name when the text was cut.
		if (tooltipText == null)
		{
			if (_bShowExtraInfo == true)
			{
				StringBuffer sb = new StringBuffer(_sHTMLStart);
				sb.append("Name : ");
				sb.append(ri.getResourceName().trim());
				sb.append(_sHTMLEOL);
				sb.append("Description : ");
				sTmp = ri.getResourceDescription();
				if (sTmp != null)
				{
					sTmp = sTmp.trim();
					sb.append(sTmp);
				}
				sb.append(_sHTMLEOL);
				sb.append("Creator : ");
				sTmp = ri.getResourceCreator();
				if (sTmp != null)
				{
					sTmp = sTmp.trim();
					sb.append(sTmp);
				}
				// Uses the default locale's date and time format.
				DateFormat df = DateFormat.getDateTimeInstance();
				sb.append(_sHTMLEOL);
				sb.append("Created : ");
				if (ri.getTimeResourceAddedRef() != null)
				{
					ExtDate date = ri.getTimeResourceAddedRef();
					if (date != null)
					{
						sb.append(df.format(date));
					}
				}
				sb.append(_sHTMLEOL);
				sb.append("Modified : ");
				if (ri.getTimeResourceModifiedRef() != null)
				{
					ExtDate date = ri.getTimeResourceModifiedRef();
					if (date != null)
					{
						sb.append(df.format(date));
					}
				}
				sb.append(_sHTMLEOL);
				sb.append("MIME Type : ");
				if (ri.getResourceMIMETypeRef() != null)
				{
					sTmp = IconMapper.getUserFriendlyName(ri.getResourceMIMETypeRef().toString());
					if (sTmp != null)
					{
						sb.append(sTmp);
					}
				}
				// Adds a Location line only when the resource carries a transient "ResSvrFldrPath"
				// value.
				sTmp = (String)ri.getTrans("ResSvrFldrPath");
				if (sTmp != null)
				{
					sb.append(_sHTMLEOL);
					sb.append("Location : ");
					sb.append(sTmp);
				}

				sb.append(_sHTMLEnd);
				tooltipText = sb.toString();
			}
			else if (textFits == false)
			{
				tooltipText = ri.getResourceName().trim();
			}
		}
		// A null tooltip clears any tooltip left on the shared panel by a previous cell.
		_pCellComp.setToolTipText(tooltipText);
		return _pCellComp;
	}

	private static I18N _i18n = null;

	protected JTextField _textField = new JTextField();
	protected JLabel _jlThumbnail;
	protected JLabel _jlText;
	protected JPanel _pCellComp;
	protected Box _box;
	protected boolean _bShowExtraInfo = true;

	protected Hashtable<String, Dimension> _textSize = new Hashtable<String, Dimension>();

	protected String _sHTMLStart = "<html><body>";
	protected String _sHTMLCenterStart = "<center>";
	protected String _sHTMLCenterEnd = "</center>";
	protected String _sHTMLBoldStart = "<B>";
	protected String _sHTMLBoldEnd = "</B>";
	protected String _sHTMLEOL = "<p>";
	protected String _sHTMLEnd = "</body></html>";

	/**
	 * PREFERRED_WIDTH equals THUMBNAIL_SIZE + 2 * THUMBNAIL_BORDER_WIDTH (128 + 8).
	 */
	public static final int THUMBNAIL_SIZE = 128;
	public static final int THUMBNAIL_BORDER_WIDTH = 4;
	public static final int PREFERRED_WIDTH = 136;
}
