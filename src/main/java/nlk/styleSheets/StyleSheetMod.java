package nlk.styleSheets;

import core.base.Core;
import core.base.CorePalette;
import core.base.CoreWnd;
import core.base.MenuItemParams;
import core.event.MenuItemChosenEvt;
import core.event.WndActivatedEvt;
import core.event.WndClosedEvt;
import core.event.WndEvt;
import core.util.CoreOptionPane;
import core.util.I18N;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Vector;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreePath;

import nlk.base.ExtColor;
import nlk.base.ExtIcon;
import nlk.base.ExtInsets;
import nlk.base.GraphicalConcept;
import nlk.base.GraphicalConceptMap;
import nlk.base.GraphicalConnection;
import nlk.base.GraphicalEntity;
import nlk.base.GraphicalLinkingPhrase;
import nlk.base.ObjectId;
import nlk.base.ResourceInfo;
import nlk.base.ResourceReader;
import nlk.base.StyleSheet;
import nlk.base.StyleSheetGroup;
import nlk.cmap.CMapWnd;
import nlk.event.cmap.CMapAddStylesEvt;
import nlk.event.cmap.CMapDroppedStyleEvt;
import nlk.event.cmap.CMapEntitySelectionEvt;
import nlk.event.cmap.CMapModifyEntityStylesEvt;
import nlk.event.cmap.CMapRemoveStylesEvt;
import nlk.util.CMapComponent;
import nlk.util.CMapCreationHelper;
import nlk.util.FolderFetcher;

/**
 * The styles module. It keeps track of the map in focus (the last activated map window and the
 * selection made in it) and applies style values to it: a value changed in the Styles palette
 * goes to every selected entity (to the map's own default style when nothing is selected), a
 * named style or a style template applies all of its values at once. Every change is a
 * CMapAddStylesEvt (a removal, a CMapRemoveStylesEvt) handled by the map renderer, so it is
 * undoable and recorded like any other edit.
 *
 * The Styles palette (Format/Styles) holds the text, line and map pages, the templates page and
 * the named styles of the map; it shows the style values of the selection. Style templates are
 * whole map style sheets kept by name; the default template is the style new maps start with.
 */
public class StyleSheetMod implements core.base.Module
{
   public static final String MENU_STYLES = "Format/Styles";
   public static final String SETTINGS_DEFAULT_TEMPLATE = "styleSheets.defaultTemplate";

   /** The module's strings. */
   public static I18N _i18n = new I18N("nlk.styleSheets.encodings.StyleSheetMod");
   /** The font of the palette's controls. */
   public static Font _dlgFont = new Font("Dialog", Font.PLAIN, 11);

   protected static StyleSheetMod _defaultModule = null;
   protected static StyleSheet _defaultStyleSheet = null;
   protected static boolean _namedStylesVisible = true;

   public StyleSheetMod()
   {
   }

   /** The loaded styles module, or null before one is initialised. */
   public static StyleSheetMod getDefaultModule()
   {
      return _defaultModule;
   }

   // ------------------------------------------------------------------ Module

   public void initialize(Core core) throws Exception
   {
      _core = core;
      _defaultModule = this;
      _i18nNamedSS = new I18N("nlk.styleSheets.encodings.SSPanel");
      _hmTemplateIcons = new HashMap<String, ImageIcon>();
      _vTemplates = new Vector<String>();
      _templates = new HashMap<String, StyleSheet>();
      // The built-in template is the default style new maps are created with.
      String defName = _i18n.getString("defaultMapStyleName");
      StyleSheet def = CMapCreationHelper.getDefaultStyleSheet();
      addTemplate(defName, copyOf(def));
   }

   public String getName()
   {
      return _i18n.getString("Module_Name");
   }

   public String getVersion()
   {
      return "1.0";
   }

   public String getDescription()
   {
      return _i18n.getString("Module_Description");
   }

   public String getAuthorAddress()
   {
      return "";
   }

   public void registerDSTypes() throws Exception
   {
   }

   public void registerPopupTypes() throws Exception
   {
   }

   public void getFromCore() throws Exception
   {
   }

   public void addDSInstances() throws Exception
   {
   }

   public void addMenus() throws Exception
   {
      _core.addWndMenuItem(this, "CMapWnd", MENU_STYLES, new MenuItemParams(_i18n.getString("StylesMenu"), 500));
   }

   public void addEvtHandlers() throws Exception
   {
      _core.registerForWndMenuItemEvt(this, "CMapWnd", MENU_STYLES, new MenuItemChosenEvt(), this,
                                      "handleShowPalette", Core.EXEC_ASYNC | Core.EXEC_SWING_THREAD);
      _core.registerForWndEvt(this, "CMapWnd", new WndActivatedEvt(), this, "handleWndActivated",
                              Core.EXEC_SYNC | Core.EXEC_ANY_THREAD);
      _core.registerForWndEvt(this, "CMapWnd", new WndClosedEvt(), this, "handleWndClosed",
                              Core.EXEC_SYNC | Core.EXEC_ANY_THREAD);
      _core.registerForModuleEvt(this, new CMapEntitySelectionEvt(), this, "handleSelectionChanged",
                                 Core.EXEC_SYNC | Core.EXEC_ANY_THREAD);
      _core.registerForModuleEvt(this, new CMapDroppedStyleEvt(), this, "handleDroppedStyle",
                                 Core.EXEC_SYNC | Core.EXEC_NON_SWING_THREAD);
   }

   public void initCompleted()
   {
      Object name = (_core.getAppSettings() == null) ? null : _core.getAppSettings().get(SETTINGS_DEFAULT_TEMPLATE);
      if (name instanceof String && _templates.containsKey(name))
         setDefaultStyleSheet((String)name);
   }

   public boolean okToTerminate()
   {
      return true;
   }

   public void preliminaryCleanup() throws Exception
   {
      if (_stylePalette != null)
         _stylePalette.setVisible(false);
   }

   public void finalCleanup()
   {
      if (_stylePalette != null)
         _stylePalette.dispose();
      _stylePalette = null;
      if (_defaultModule == this)
         _defaultModule = null;
   }

   // ------------------------------------------------------------------ the map in focus

   public CMapComponent getCurrentCMapComponent()
   {
      return _currentCMap;
   }

   public GraphicalConceptMap getCurrentGraphicalConceptMap()
   {
      return (_currentCMap == null) ? null : _currentCMap.getGraphicalConceptMapRef();
   }

   /** Makes cmc the map the module works on (as when its window is activated). */
   public void setCurrentCMapComponent(CMapComponent cmc)
   {
      if (_currentCMap != null)
         _lastCMap = _currentCMap;
      _currentCMap = cmc;
      if (cmc != null && cmc.getContainingCoreWnd() != null)
         _coreWnd = cmc.getContainingCoreWnd();
      updatePalette();
   }

   public void handleWndActivated(WndActivatedEvt evt)
   {
      if (evt._coreWnd instanceof CMapWnd)
      {
         _coreWnd = evt._coreWnd;
         setCurrentCMapComponent(((CMapWnd)evt._coreWnd).getCMapComponentInFocus());
      }
   }

   public void handleWndClosed(WndEvt evt)
   {
      if (_currentCMap != null && evt._coreWnd != null && _currentCMap.getContainingCoreWnd() == evt._coreWnd)
      {
         _currentCMap = null;
         _lastCMap = null;
         _coreWnd = null;
         updatePalette();
      }
   }

   public void handleSelectionChanged(CMapEntitySelectionEvt evt)
   {
      if (evt._cmapComp != null)
      {
         if (evt._cmapComp != _currentCMap)
            setCurrentCMapComponent(evt._cmapComp);
         else
            updatePalette();
      }
   }

   // ------------------------------------------------------------------ applying styles

   /** Sets key to value on the selected entities (or on the map's default style when none is selected). */
   public void setSelectedEntitiesAttribute(Object key, Object value)
   {
      setSelectedEntitiesAttribute(key, value, new ObjectId());
   }

   /**
    * Sets key to value on every selected entity, all under the one action id; a null value
    * removes the key. With nothing selected the value goes to the map's default style.
    */
   public void setSelectedEntitiesAttribute(Object key, Object value, ObjectId actionId)
   {
      if (_currentCMap == null || key == null)
         return;
      Vector targets = selectedEntities();
      if (targets.isEmpty())
         targets.addElement(_currentCMap.getGraphicalConceptMapRef());
      for (int i = 0; i < targets.size(); i++)
         postStyle((GraphicalEntity)targets.elementAt(i), key.toString(), value, actionId);
   }

   /** Sets key to value in the style of the map itself (background, size, ...); null removes it. */
   public void setMapAttribute(String key, Object value, ObjectId actionId)
   {
      if (_currentCMap == null || key == null)
         return;
      postStyle(_currentCMap.getGraphicalConceptMapRef(), key, value, actionId);
   }

   /** Applies every value of the named style ss to the selected entities. */
   public void applyStyle(StyleSheet ss)
   {
      if (_currentCMap == null || ss == null)
         return;
      StyleSheet values = copyOf(ss);
      ObjectId actionId = new ObjectId();
      Vector targets = selectedEntities();
      for (int i = 0; i < targets.size(); i++)
      {
         CMapAddStylesEvt evt = new CMapAddStylesEvt(this);
         evt._actionId = actionId;
         evt._cmapComp = _currentCMap;
         evt._ge = (GraphicalEntity)targets.elementAt(i);
         evt._styles = values;
         post(evt);
      }
      updatePalette();
   }

   /**
    * Named styles dragged from the Styles palette (its tree's nodes) and dropped. Dropped into a
    * folder of the Views window (server and folder ids set), each style or group is saved there
    * as a resource, under its own name, with no dialog. Dropped on an entity of a map, the values
    * of each style are applied to that entity (to the map's own style when there is none), all
    * under one action id.
    */
   public void handleDroppedStyle(CMapDroppedStyleEvt evt)
   {
      if (evt._stylesEntries == null)
         return;
      ObjectId actionId = new ObjectId();
      for (int i = 0; i < evt._stylesEntries.size(); i++)
      {
         Object entry = evt._stylesEntries.elementAt(i);
         StyleSheet ss = (entry instanceof SSLeaf) ? ((SSLeaf)entry)._ss
            : (entry instanceof StyleSheet) ? (StyleSheet)entry : null;
         StyleSheetGroup ssg = (entry instanceof SSLeaf) ? ((SSLeaf)entry)._ssg
            : (entry instanceof StyleSheetGroup) ? (StyleSheetGroup)entry : null;
         if (evt._serverId != null && evt._folderId != null)
         {
            if (ss != null)
               new SaveStyles(ss, this, evt._serverId, evt._folderId).saveAsResource();
            else if (ssg != null)
               new SaveStyles(ssg, this, evt._serverId, evt._folderId).saveAsResource();
         }
         else if (evt._cmc != null && ss != null)
         {
            CMapAddStylesEvt add = new CMapAddStylesEvt(this);
            add._actionId = actionId;
            add._cmapComp = evt._cmc;
            add._ge = (evt._ge != null) ? evt._ge : evt._cmc.getGraphicalConceptMapRef();
            add._styles = copyOf(ss);
            post(add);
         }
      }
      if (evt._cmc != null && evt._cmc == _currentCMap)
         updatePalette();
   }

   /** Makes template name the style of the whole map in focus. */
   public void applyStyleTemplate(String name)
   {
      StyleSheet template = _templates.get(name);
      if (template == null || _currentCMap == null)
         return;
      CMapAddStylesEvt evt = new CMapAddStylesEvt(this);
      evt._actionId = new ObjectId();
      evt._cmapComp = _currentCMap;
      evt._ge = _currentCMap.getGraphicalConceptMapRef();
      evt._styles = copyOf(template);
      evt._bReplaceAll = true;
      post(evt);
      updatePalette();
   }

   /**
    * A new named style holding the style values of the first selected entity (the background
    * values only when copyBackground is set), or null when nothing is selected.
    */
   public StyleSheet createNewStyleSheet(boolean copyBackground)
   {
      Vector sel = selectedEntities();
      if (sel.isEmpty())
         return null;
      GraphicalEntity ge = (GraphicalEntity)sel.firstElement();
      StyleSheet ss = new StyleSheet();
      String[] keys = ge.getStyleSheetKeys();
      for (int i = 0; keys != null && i < keys.length; i++)
      {
         if (!copyBackground && keys[i].startsWith(styleKey(ge, "background.")))
            continue;
         Object v = ge.getStyleSheet().get(keys[i]);
         if (v != null)
            ss.put(keys[i], v);
      }
      return ss;
   }

   private Vector selectedEntities()
   {
      Vector v = new Vector();
      if (_currentCMap == null)
         return v;
      Enumeration en = _currentCMap.getSelectedGraphicalEntitys();
      while (en != null && en.hasMoreElements())
         v.addElement(en.nextElement());
      return v;
   }

   private void postStyle(GraphicalEntity ge, String key, Object value, ObjectId actionId)
   {
      CMapModifyEntityStylesEvt evt;
      StyleSheet ss = new StyleSheet();
      key = styleKey(ge, key);
      if (value == null)
      {
         evt = new CMapRemoveStylesEvt(this);
         ss.put(key, "null");
      }
      else
      {
         evt = new CMapAddStylesEvt(this);
         ss.put(key, value);
      }
      evt._styles = ss;
      evt._ge = ge;
      evt._cmapComp = _currentCMap;
      evt._actionId = actionId;
      post(evt);
   }

   /**
    * The key under which ge's renderer reads the palette's key: under the entity's style type
    * (text.font.size of a concept is nlk.base.graphicalconcept.text.font.size); a key that
    * already names its type stays as it is.
    */
   static String styleKey(GraphicalEntity ge, String key)
   {
      if (key.startsWith("nlk.base."))
         return key;
      if (ge instanceof GraphicalConcept)
         return GraphicalConcept.getEntityStyleType() + "." + key;
      if (ge instanceof GraphicalLinkingPhrase)
         return GraphicalLinkingPhrase.getEntityStyleType() + "." + key;
      if (ge instanceof GraphicalConnection)
         return GraphicalConnection.getEntityStyleType() + "." + key;
      if (ge instanceof GraphicalConceptMap)
         return GraphicalConceptMap.getEntityStyleType() + "." + key;
      return key;
   }

   private void post(CMapModifyEntityStylesEvt evt)
   {
      try
      {
         _core.postModuleEvt(evt);
      }
      catch (Exception xcp)
      {
         System.out.println("StyleSheetMod: posting a style change failed");
         xcp.printStackTrace();
      }
   }

   static StyleSheet copyOf(StyleSheet src)
   {
      StyleSheet ss = new StyleSheet();
      if (src == null)
         return ss;
      for (Enumeration en = src.getAllKeys(); en.hasMoreElements(); )
      {
         String key = (String)en.nextElement();
         Object v = src.get(key);
         if (v != null)
            ss.put(key, v);
      }
      if (src.getName() != null)
         ss.setName(src.getName());
      return ss;
   }

   // ------------------------------------------------------------------ default style

   /** The style new maps start with. */
   public static void setDefaultStyleSheet(StyleSheet ss)
   {
      _defaultStyleSheet = ss;
      CMapCreationHelper.setDefaultStyleSheet(ss);
   }

   /** Makes template name the style new maps start with, and remembers the choice. */
   public void setDefaultStyleSheet(String name)
   {
      StyleSheet template = _templates.get(name);
      if (template == null)
         return;
      setDefaultStyleSheet(copyOf(template));
      if (_core.getAppSettings() != null)
         _core.getAppSettings().put(SETTINGS_DEFAULT_TEMPLATE, name);
   }

   /** Shows or hides the named styles of the map in the palette. */
   public static void setNamedStylesVisible(boolean visible)
   {
      _namedStylesVisible = visible;
      StyleSheetMod mod = _defaultModule;
      if (mod != null && mod._ssPanel != null)
      {
         mod._ssPanel.setVisible(visible);
         if (mod._stylePalette != null)
            mod._stylePalette.pack();
      }
   }

   // ------------------------------------------------------------------ templates

   protected void addTemplate(String name, StyleSheet ss)
   {
      ss.setName(name);
      _templates.put(name, ss);
      if (!_vTemplates.contains(name))
         _vTemplates.addElement(name);
      _hmTemplateIcons.put(name, getImageIconFromSS(ss));
   }

   /** Asks for a name and keeps the style of the map in focus as a new template. */
   public boolean newFromCmap()
   {
      GraphicalConceptMap gcm = getCurrentGraphicalConceptMap();
      if (gcm == null || gcm.getStyleSheet() == null)
         return false;
      String name = askName(_i18n.getString("Templates_NewName"), "");
      if (name == null)
         return false;
      addTemplate(name, copyOf(gcm.getStyleSheet()));
      return true;
   }

   public boolean renameTemplate(String name)
   {
      StyleSheet ss = _templates.get(name);
      if (ss == null)
         return false;
      String newName = askName(_i18n.getString("Templates_Rename"), name);
      if (newName == null || newName.equals(name) || _templates.containsKey(newName))
         return false;
      _templates.remove(name);
      _hmTemplateIcons.remove(name);
      int idx = _vTemplates.indexOf(name);
      _vTemplates.remove(name);
      ss.setName(newName);
      _templates.put(newName, ss);
      _hmTemplateIcons.put(newName, getImageIconFromSS(ss));
      _vTemplates.add(Math.max(0, Math.min(idx, _vTemplates.size())), newName);
      return true;
   }

   public boolean deleteTemplate(String name)
   {
      if (name == null || name.equals(_i18n.getString("defaultMapStyleName")) || !_templates.containsKey(name))
         return false;
      _templates.remove(name);
      _hmTemplateIcons.remove(name);
      _vTemplates.remove(name);
      return true;
   }

   /** Reads a template from a file chosen by the user. */
   public boolean importTemplate()
   {
      JFileChooser fc = new JFileChooser();
      if (fc.showOpenDialog(_coreWnd == null ? null : _coreWnd.getFrame()) != JFileChooser.APPROVE_OPTION)
         return false;
      File f = fc.getSelectedFile();
      try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(f)))
      {
         in.setObjectInputFilter(TEMPLATE_CLASSES);
         StyleSheet ss = (StyleSheet)in.readObject();
         String name = (ss.getName() == null) ? f.getName() : ss.getName();
         addTemplate(name, ss);
         return true;
      }
      catch (Exception xcp)
      {
         CoreOptionPane.showMessage(_coreWnd, _i18n.getString("Templates_ImportFailed"), String.valueOf(xcp.getMessage()),
                                    JOptionPane.ERROR_MESSAGE);
         return false;
      }
   }

   /** Writes template name to a file chosen by the user. */
   public void exportTemplate(String name)
   {
      StyleSheet ss = _templates.get(name);
      if (ss == null)
         return;
      JFileChooser fc = new JFileChooser();
      fc.setSelectedFile(new File(name + ".style"));
      if (fc.showSaveDialog(_coreWnd == null ? null : _coreWnd.getFrame()) != JFileChooser.APPROVE_OPTION)
         return;
      try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(fc.getSelectedFile())))
      {
         out.writeObject(ss);
      }
      catch (Exception xcp)
      {
         CoreOptionPane.showMessage(_coreWnd, _i18n.getString("Templates_ExportFailed"), String.valueOf(xcp.getMessage()),
                                    JOptionPane.ERROR_MESSAGE);
      }
   }

   private String askName(String prompt, String initial)
   {
      Object answer = JOptionPane.showInputDialog(_coreWnd == null ? null : _coreWnd.getFrame(), prompt,
                                                  _i18n.getString("Templates_Title"), JOptionPane.QUESTION_MESSAGE,
                                                  null, null, initial);
      if (answer == null || answer.toString().trim().length() == 0)
         return null;
      return answer.toString().trim();
   }

   /** The icon of the style of the map in focus (the default template's without a map). */
   public ImageIcon getCurrentMapSSIcon()
   {
      GraphicalConceptMap gcm = getCurrentGraphicalConceptMap();
      if (gcm == null || gcm.getStyleSheet() == null)
         return _hmTemplateIcons.get(_i18n.getString("defaultMapStyleName"));
      return getImageIconFromSS(gcm.getStyleSheet());
   }

   /**
    * A small picture of a style: the map background, two concepts and the line between them in
    * the style's colours.
    */
   public ImageIcon getImageIconFromSS(StyleSheet ss)
   {
      int w = 64, h = 48;
      BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
      Graphics2D g = img.createGraphics();
      g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
      Color back = colorOf(ss, "background.color", Color.white);
      Color conceptBack = colorOf(ss, "nlk.base.graphicalconcept.background.color", new Color(255, 255, 204));
      Color border = colorOf(ss, "nlk.base.graphicalconcept.border.color", Color.black);
      Color line = colorOf(ss, "line.color", Color.black);
      g.setColor(back);
      g.fillRect(0, 0, w, h);
      g.setColor(line);
      g.setStroke(new BasicStroke(1.5f));
      g.drawLine(20, 14, 44, 34);
      for (int i = 0; i < 2; i++)
      {
         int x = (i == 0) ? 4 : 30, y = (i == 0) ? 6 : 28;
         g.setColor(conceptBack);
         g.fillRoundRect(x, y, 30, 14, 6, 6);
         g.setColor(border);
         g.drawRoundRect(x, y, 30, 14, 6, 6);
      }
      g.setColor(Color.gray);
      g.drawRect(0, 0, w - 1, h - 1);
      g.dispose();
      return new ImageIcon(img);
   }

   private static Color colorOf(StyleSheet ss, String key, Color dflt)
   {
      Object v = (ss == null) ? null : ss.get(key);
      return (v instanceof Color) ? (Color)v : dflt;
   }

   // ------------------------------------------------------------------ named styles

   /** Removes the named styles and groups of the given tree nodes from the map and from the tree. */
   public void removeStyles(Enumeration nodes)
   {
      GraphicalConceptMap gcm = getCurrentGraphicalConceptMap();
      DefaultTreeModel model = (_ssPanel == null) ? null : (DefaultTreeModel)_ssPanel._tree.getModel();
      while (nodes.hasMoreElements())
      {
         MutableTreeNode node = (MutableTreeNode)nodes.nextElement();
         if (!(node instanceof SSLeaf))
            continue;
         SSLeaf leaf = (SSLeaf)node;
         try
         {
            if (leaf._ss != null)
            {
               if (leaf._ss.getName() == null)
                  continue; // the map's default style stays
               StyleSheetGroup group = leaf._ss.getStyleGroup();
               if (group == null && gcm != null)
                  group = gcm.getStyleSheetGroupByName(NO_GROUP_NAME);
               if (group != null)
                  group.removeStyleSheet(leaf._ss);
            }
            else if (leaf._ssg != null && gcm != null)
            {
               gcm.removeStyleSheetGroup(leaf._ssg);
            }
         }
         catch (Exception xcp)
         {
            xcp.printStackTrace();
         }
         if (model != null && node.getParent() != null)
            model.removeNodeFromParent(node);
      }
   }

   /** Saves the named style (or group) selected in the palette as a resource. */
   public void saveStyle()
   {
      SSLeaf leaf = selectedLeaf();
      if (leaf == null)
         return;
      try
      {
         if (leaf._ss != null)
            new SaveStyles(leaf._ss, this).saveAs();
         else if (leaf._ssg != null)
            new SaveStyles(leaf._ssg, this).saveAs();
      }
      catch (Exception xcp)
      {
         xcp.printStackTrace();
      }
   }

   /**
    * Whether a style (or group) named like ss (or ssg) other than itself already is in target
    * (for a group: among the map's groups).
    */
   public boolean compareNameAndObject(StyleSheet ss, StyleSheetGroup ssg, StyleSheetGroup target, boolean caseSensitive)
   {
      if (ss != null)
      {
         if (target == null)
            target = (getCurrentGraphicalConceptMap() == null) ? null
               : getCurrentGraphicalConceptMap().getStyleSheetGroupByName(NO_GROUP_NAME);
         if (target == null || ss.getName() == null)
            return false;
         for (Enumeration en = target.getAllStyleSheets(); en.hasMoreElements(); )
         {
            StyleSheet other = (StyleSheet)en.nextElement();
            if (other != ss && sameName(other.getName(), ss.getName(), caseSensitive))
               return true;
         }
         return false;
      }
      if (ssg != null && getCurrentGraphicalConceptMap() != null)
      {
         for (Enumeration en = getCurrentGraphicalConceptMap().getAllStyleSheetGroups(); en.hasMoreElements(); )
         {
            StyleSheetGroup other = (StyleSheetGroup)en.nextElement();
            if (other != ssg && sameName(other.getName(), ssg.getName(), caseSensitive))
               return true;
         }
      }
      return false;
   }

   private static boolean sameName(String a, String b, boolean caseSensitive)
   {
      if (a == null || b == null)
         return false;
      return caseSensitive ? a.equals(b) : a.equalsIgnoreCase(b);
   }

   public void handleStyleTreeCopy()
   {
      _styleClipboard = copySelectedStyles();
   }

   public void handleStyleTreeCut()
   {
      _styleClipboard = copySelectedStyles();
      if (_ssPanel == null)
         return;
      TreePath[] paths = _ssPanel._tree.getSelectionPaths();
      Vector nodes = new Vector();
      for (int i = 0; paths != null && i < paths.length; i++)
         nodes.addElement(paths[i].getLastPathComponent());
      removeStyles(nodes.elements());
   }

   /** Adds copies of the styles in the style clipboard to the group selected in the palette (or the top). */
   public void handleStyleTreePaste()
   {
      if (_ssPanel == null || _styleClipboard.isEmpty())
         return;
      DefaultTreeModel model = (DefaultTreeModel)_ssPanel._tree.getModel();
      DefaultMutableTreeNode parent = (DefaultMutableTreeNode)model.getRoot();
      SSLeaf sel = selectedLeaf();
      if (sel != null && sel._ssg != null)
         parent = sel;
      for (int i = 0; i < _styleClipboard.size(); i++)
      {
         StyleSheet ss = copyOf((StyleSheet)_styleClipboard.elementAt(i));
         String name = ss.getName();
         int n = 1;
         StyleSheetGroup target = (parent instanceof SSLeaf) ? ((SSLeaf)parent)._ssg : null;
         while (compareNameAndObject(ss, null, target, false))
            ss.setName(name + "(" + (n++) + ")");
         _ssPanel.addStyle(ss, parent, parent.getChildCount(), true);
      }
   }

   private Vector copySelectedStyles()
   {
      Vector v = new Vector();
      if (_ssPanel == null)
         return v;
      TreePath[] paths = _ssPanel._tree.getSelectionPaths();
      for (int i = 0; paths != null && i < paths.length; i++)
      {
         Object node = paths[i].getLastPathComponent();
         if (node instanceof SSLeaf && ((SSLeaf)node)._ss != null && ((SSLeaf)node)._ss.getName() != null)
            v.addElement(copyOf(((SSLeaf)node)._ss));
      }
      return v;
   }

   private SSLeaf selectedLeaf()
   {
      if (_ssPanel == null || _ssPanel._tree.getSelectionPath() == null)
         return null;
      Object node = _ssPanel._tree.getSelectionPath().getLastPathComponent();
      return (node instanceof SSLeaf) ? (SSLeaf)node : null;
   }

   // ------------------------------------------------------------------ resources

   public FolderFetcher getFolderFetcher()
   {
      if (_folderFetcher == null)
         _folderFetcher = new FolderFetcher(_core, this);
      return _folderFetcher;
   }

   /** The image resource ri, read from its place, or null when it cannot be read. */
   public Icon getImage(ResourceInfo ri)
   {
      try
      {
         ResourceReader rr = getFolderFetcher().getResourceReader(ri.getCachedServerId(), ri.getCachedProjectId(),
                                                                  ri.getResourceId());
         if (rr == null)
            return null;
         try (InputStream in = rr.getInputStream())
         {
            return new ExtIcon(in);
         }
         finally
         {
            rr.closeResource();
         }
      }
      catch (Exception xcp)
      {
         xcp.printStackTrace();
         return null;
      }
   }

   // ------------------------------------------------------------------ the palette

   public void handleShowPalette(MenuItemChosenEvt evt)
   {
      if (evt.menuContainer instanceof CMapWnd)
      {
         _coreWnd = (CoreWnd)evt.menuContainer;
         setCurrentCMapComponent(((CMapWnd)evt.menuContainer).getCMapComponentInFocus());
      }
      showPalette();
   }

   /** Shows the Styles palette, building it on first use. */
   public void showPalette()
   {
      if (_stylePalette == null)
      {
         _stylePalette = new CorePalette();
         _stylePalette.setTitle(_i18n.getString("PaletteTitle"));
         _textPanel = new TextPanel(this);
         _linePanel = new LinePanel(this);
         _mapPanel = new MapPanel(this);
         _templatesPanel = new SSTemplatesPanel(this);
         _ssPanel = new SSPanel(this);
         _ssPanel.setVisible(_namedStylesVisible);
         SSFeedBack feedBack = new SSFeedBack(this, _ssPanel);
         feedBack.setVisible(false);
         _ssPanel.setFeedBack(feedBack);
         javax.swing.Box namedStyles = javax.swing.Box.createVerticalBox();
         namedStyles.add(_ssPanel);
         namedStyles.add(feedBack);
         JTabbedPane tabs = new JTabbedPane();
         tabs.addTab(_i18n.getString("TextTab"), _textPanel);
         tabs.addTab(_i18n.getString("LineTab"), _linePanel);
         tabs.addTab(_i18n.getString("MapTab"), _mapPanel);
         tabs.addTab(_i18n.getString("TemplatesTab"), _templatesPanel);
         _stylePalette.getContentPane().setLayout(new java.awt.BorderLayout());
         _stylePalette.getContentPane().add(tabs, java.awt.BorderLayout.CENTER);
         _stylePalette.getContentPane().add(namedStyles, java.awt.BorderLayout.SOUTH);
         _stylePalette.pack();
      }
      updatePalette();
      _stylePalette.setVisible(true);
   }

   /** Shows the style values of the selection (or of the map) in the palette's pages. */
   protected void updatePalette()
   {
      if (_stylePalette == null)
         return;
      boolean enabled = _currentCMap != null;
      _textPanel.setEnabled(enabled);
      _linePanel.setEnabled(enabled);
      _mapPanel.setEnabled(enabled);
      if (!enabled)
         return;
      Vector sel = selectedEntities();
      if (sel.isEmpty())
         sel.addElement(_currentCMap.getGraphicalConceptMapRef());
      _textPanel.setAttributes((Integer)common(sel, "text.font.style"), (Integer)common(sel, "text.font.size"),
                               (String)common(sel, "text.font.name"), (Integer)common(sel, "text.horizontal_alignment"),
                               (Integer)common(sel, "text.vertical_alignment"), (ExtColor)common(sel, "text.color"),
                               (ExtInsets)common(sel, "insets"), (Float)common(sel, "text.blank.line.height"),
                               (Float)common(sel, "text.font.leading"));
      Vector cons = new Vector();
      for (int i = 0; i < sel.size(); i++)
         if (!(sel.elementAt(i) instanceof GraphicalConceptMap))
            cons.addElement(sel.elementAt(i));
      if (cons.isEmpty())
         cons = sel;
      _linePanel.setAttributes((ExtColor)common(cons, "line.color"), (Integer)common(cons, "line.style"),
                               (Integer)common(cons, "line.type"), (Integer)common(cons, "line.thickness"),
                               (Integer)commonConnection(cons, "direction"));
      GraphicalConceptMap gcm = _currentCMap.getGraphicalConceptMapRef();
      StyleSheet mss = gcm.getStyleSheet();
      _mapPanel.setAttributes(mss == null ? null : (ExtColor)mss.get(styleKey(gcm, "background.color")),
                              mss == null ? null : (Icon)mss.get(styleKey(gcm, "background.bitmap")),
                              mss == null ? null : (Integer)mss.get(styleKey(gcm, "background.bitmap.draw_mode")),
                              0, 0, 100, 100, intOf(gcm.get("nlk.base.graphicalconceptmap.width")),
                              intOf(gcm.get("nlk.base.graphicalconceptmap.height")));
      _templatesPanel.updateStyleIcon();
   }

   private static int intOf(Object o)
   {
      return (o instanceof Number) ? ((Number)o).intValue() : 0;
   }

   /** The value of key shared by all the entities, or null when they differ or have none. */
   private static Object common(Vector entities, String key)
   {
      Object value = null;
      for (int i = 0; i < entities.size(); i++)
      {
         GraphicalEntity ge = (GraphicalEntity)entities.elementAt(i);
         StyleSheet ss = ge.getStyleSheet();
         Object v = (ss == null) ? null : ss.get(styleKey(ge, key));
         if (v == null)
            return null;
         if (i == 0)
            value = v;
         else if (!v.equals(value))
            return null;
      }
      return value;
   }

   private static Object commonConnection(Vector entities, String key)
   {
      Vector cons = new Vector();
      for (int i = 0; i < entities.size(); i++)
         if (entities.elementAt(i) instanceof GraphicalConnection)
            cons.addElement(entities.elementAt(i));
      return cons.isEmpty() ? null : common(cons, key);
   }

   // ------------------------------------------------------------------ fields

   /** The name of the group of a map's named styles that belong to no group. */
   static final String NO_GROUP_NAME = "//*@!#$%%^&*()() No Grouped StyleSheets @";

   /** The classes an exported template holds (a style sheet and its style values); others are refused. */
   static final ObjectInputFilter TEMPLATE_CLASSES = ObjectInputFilter.Config.createFilter(
      "nlk.base.StyleSheet;nlk.base.Resource;nlk.base.Entity;nlk.base.BaseStorableObject;nlk.base.ObjectId;"
      + "nlk.base.ExtColor;nlk.base.ExtInsets;nlk.base.ExtIcon;java.awt.Color;java.awt.Insets;java.awt.Point;"
      + "java.awt.Dimension;java.lang.Number;java.lang.Integer;java.lang.Float;java.lang.Boolean;"
      + "java.util.Hashtable;java.util.Map$Entry;!*");

   public Core _core;
   /** The window of the map in focus (parent of the module's dialogs). */
   public CoreWnd _coreWnd = null;
   /** The map in focus, and the one before it. */
   public CMapComponent _currentCMap = null;
   public CMapComponent _lastCMap = null;
   /** The Styles palette, null until first shown. */
   public CorePalette _stylePalette = null;
   /** The strings of the named-styles part of the palette. */
   public I18N _i18nNamedSS;

   /** What the named-styles popup menu offers for the current selection in the style tree. */
   public boolean _enableNewStyle = false;
   public boolean _enableNewGroup = true;
   public boolean _enableSaveStyle = false;
   public boolean _enableSetDefault = false;
   public boolean _enableCopy = false;
   public boolean _enableCut = false;
   public boolean _enableDelete = false;
   public boolean _enableRename = false;

   /** The style templates: their names in order, their icons and their style sheets. */
   public Vector<String> _vTemplates;
   public HashMap<String, ImageIcon> _hmTemplateIcons;
   protected HashMap<String, StyleSheet> _templates;

   protected TextPanel _textPanel;
   protected LinePanel _linePanel;
   protected MapPanel _mapPanel;
   protected SSTemplatesPanel _templatesPanel;
   protected SSPanel _ssPanel;
   protected Vector _styleClipboard = new Vector();
   protected FolderFetcher _folderFetcher = null;
}
