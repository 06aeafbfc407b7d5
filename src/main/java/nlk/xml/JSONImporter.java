/*
 * Builds a ConceptMap or a ResourceInfo from a JSON-encoded concept map. It reads the whole input
 * as UTF-8 text, parses it with org.json and feeds each section into the add and set methods
 * inherited from CmapImportHelper, which then generate the result. readJSON walks the document in
 * a fixed order: resource metadata, map info, images, concepts, linking phrases, connections,
 * resource groups and style sheets. Small static getters resolve a key path such as {"appearance",
 * "style", "font-size"} and return a given default whenever a step is absent or unreadable, so
 * most missing fields become null, -1 or similar placeholders rather than errors. When the static
 * debug folder is set, each map import also opens a temporary backup file there, which is kept
 * under a new name if the inherited error flag is set and deleted otherwise.
 */
package nlk.xml;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Iterator;
import java.util.Vector;

import nlk.base.ConceptMap;
import nlk.base.ExtIcon;
import nlk.base.ResourceInfo;
import nlk.exception.InvalidParameterXcp;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each instance wraps one input; its text is read once in the constructor, and every later call
 * works from that copy.
 */
public class JSONImporter extends CmapImportHelper
{
  /**
   * When non-null, getDecodedMapWithXcp creates its backup and error files in this directory; it
   * is static, so setting it affects every importer in the process, and if the first temp file
   * cannot be created there the import runs without a backup.
   */
  public static String IMPORT_ERROR_DEBUG_FOLDER = null;

  /**
   * Non-null only while a debug backup is open; getDecodedMapWithXcp closes it in its finally
   * block, and it stays null when no debug folder is set or the file could not be created.
   */
  protected BufferedOutputStream _backupFileOutputStream = null;
  /**
   * Temporary backup file in the debug folder; at the end of an import it is either moved to an
   * error name or deleted.
   */
  protected File _backupFile = null;
  /**
   * The constructor reads this stream to its end, and nothing in this class closes it, so the
   * caller keeps ownership.
   */
  protected InputStream _inputStream = null;

  //decoded...
  protected JSONObject _json = null;
  /**
   * Whole input as text, or null if reading failed; readJSON parses it afresh on every call,
   * replacing _json.
   */
  protected String _jsonTxt = null;


  /**
   * Reads the stream eagerly so the input is consumed once and can then be parsed any number of
   * times.
   */
  public JSONImporter(InputStream inputStream)
  {
    _inputStream = inputStream;

    try {
      // Decodes the bytes as UTF-8 regardless of any other encoding; on an IOException the trace
      // is printed only, _jsonTxt stays null and any later parse starts from null text.
      _jsonTxt = IOUtils.toString(_inputStream, "UTF-8");
    } catch (IOException e) {
      e.printStackTrace();
    }
  }


  /**
   * Convenience entry that builds a one-off importer and returns its map, or null if reading or
   * parsing failed.
   */
  public static ConceptMap getDecodedMap(InputStream inputStream)
  {
    JSONImporter importer = new JSONImporter(inputStream);

    return importer.getDecodedMap();
  }


  /**
   * Same as getDecodedMap, but IOException and JSONException reach the caller instead of turning
   * into a null result.
   */
  public static ConceptMap getDecodedMapWithXcp(InputStream inputStream) throws IOException, JSONException
  {
    JSONImporter importer = new JSONImporter(inputStream);

    return importer.getDecodedMapWithXcp();
  }


  /**
   * One-off importer for metadata only; readJSON still walks the entire map, so every section is
   * parsed and fed to the helper even though only the resource info is returned.
   */
  public static ResourceInfo getDecodedResourceInfo(InputStream inputStream)
  {
    JSONImporter importer = new JSONImporter(inputStream);

    return importer.getDecodedResourceInfo();
  }


  /**
   * Raw JSON text as read by the constructor, null if reading failed.
   */
  public String getCmapJson()
  {
    return _jsonTxt;
  }


  /**
   * Returns the parsed resource metadata, or null on any reading, parsing or missing-data failure.
   */
  public ResourceInfo getDecodedResourceInfo()
  {
    return parseResMeta();
  }


  /**
   * Prints failures and returns null, so callers must check the result; unchecked exceptions still
   * propagate.
   */
  public ConceptMap getDecodedMap()
  {
    ConceptMap cm = null;

    try {
      cm = getDecodedMapWithXcp();
    } catch (IOException ioe) {
      System.out.println("Error reading input file:" + ioe.getMessage());
      ioe.printStackTrace();
    } catch (JSONException se) {
      System.out.println("Error parsing input file:" + se.getMessage());
      se.printStackTrace();
    }

    return cm;
  }


  /**
   * readJSON must run first so that the inherited setters hold the resource-info values before
   * generateResourceInfo reads them; each call re-parses the text and repeats every add and set
   * call on this instance.
   */
  public ResourceInfo parseResMeta()
  {
    try {
      readJSON();
      return generateResourceInfo();
    } catch (IOException ioe) {
      System.out.println("Error reading input file:" + ioe.getMessage());
      ioe.printStackTrace();
    } catch (JSONException se) {
      System.out.println("Error parsing input file:" + se.getMessage());
      se.printStackTrace();
    } catch (InvalidParameterXcp e) { 
      System.out.println("Error missing data in input file:" + e.getMessage());
      e.printStackTrace();
    }

    // Reached only after one of the three caught exceptions.
    return null;
  }


  /**
   * The backup is set up before parsing so that the finally block can decide its fate once the
   * outcome is known.
   */
  public ConceptMap getDecodedMapWithXcp() throws IOException, JSONException
  {
    if (IMPORT_ERROR_DEBUG_FOLDER != null) {
      try {
        // createTempFile makes a uniquely named empty file, for example tmp12345.cxl, in the debug
        // folder, which must already exist.
        _backupFile = File.createTempFile("tmp", ".cxl", new File(IMPORT_ERROR_DEBUG_FOLDER));
        _backupFileOutputStream = new BufferedOutputStream(new FileOutputStream(_backupFile));
      } catch (IOException e) {
        // A backup failure is not fatal: both fields are reset to null, the finally block then
        // skips all cleanup, and the import continues.
        e.printStackTrace();
        _backupFile = null;
        _backupFileOutputStream = null;
      }
    }


    ConceptMap cm = null;

    try {
      // Order matters: readJSON feeds every element into the inherited state, fixUpReferences runs
      // only after all of them are present, and generateConceptMap then builds from the result.
      readJSON();
      fixUpReferences();
      cm = generateConceptMap();
    } catch (IOException ioe) {
      // Both checked exceptions pass through unchanged; the try exists so that the finally cleanup
      // always runs.
      throw ioe;
    } catch (JSONException se) {
      throw se;
    } finally {
            //close and clean up the backup file
            if (_backupFileOutputStream != null)
            {
                    try {
                        // Closed before the move or delete so the file is no longer held open; a
                        // failure to close is ignored.
                        _backupFileOutputStream.close();
                    } catch (IOException e) {}

                    
                    // Inherited flag set during parsing; when true, the backup is kept for
                    // inspection instead of being deleted.
                    if (_bHadErrorParsingCmapInfo)
            {
                            // createTempFile already creates an empty JSONError_*.json file, which
                            // is why the move below needs REPLACE_EXISTING to overwrite it. An
                            // IOException from this block escapes the method and, if the body had
                            // already thrown, takes that exception's place.
                            File errorFileName = File.createTempFile("JSONError_", ".json", new File(IMPORT_ERROR_DEBUG_FOLDER));

              Files.move(_backupFile.toPath(), errorFileName.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    } else{
                            // No error was flagged, so the backup is discarded.
                            Files.deleteIfExists(_backupFile.toPath());
            }
            }
            

    }

    // Reached only when all three steps completed; the value is exactly what generateConceptMap
    // returned.
    return cm;
  }


  //follows all keys but the last one, returning the object that should hold the last key
  protected static JSONObject getLastObject(JSONObject json, String[] keys)
  {
    // Precondition: keys has at least one element, because every caller indexes keys[keys.length -
    // 1]. With one key the loop does not run and json itself is returned; with {"rightsHolder",
    // "email"} it descends once and returns the "rightsHolder" object.
    JSONObject jsonObj = json;

    try {
      for (int i = 0; i < keys.length - 1; i++)
        if (jsonObj != null && jsonObj.has(keys[i]))
          jsonObj = jsonObj.getJSONObject(keys[i]);
        else return null;
    } catch (JSONException e) {
      // An intermediate value that exists but is not an object ends up here and is treated the
      // same as a missing key.
      return null;
    }

    return jsonObj;
  }

  
  /**
   * Returns the string at the key path, or valueIfNotThere if any step is missing, is not an
   * object, or the final value cannot be read as a string.
   */
  protected static String getString(JSONObject json, String[] keys, String valueIfNotThere)
  {
    String value = valueIfNotThere;

    JSONObject jsonObj = getLastObject(json, keys);

    try {
      // The default is kept when the final key is absent or reading it throws; no error is
      // reported either way.
      if (jsonObj != null && jsonObj.has(keys[keys.length - 1]))
        value = jsonObj.getString(keys[keys.length - 1]);
    } catch (JSONException e) {}

    return value;
  }


  /**
   * Same path lookup for int values; callers mostly turn the result into text with "" + value, so
   * a missing field arrives as "-1".
   */
  protected static int getInt(JSONObject json, String[] keys, int valueIfNotThere)
  {
    int value = valueIfNotThere;

    JSONObject jsonObj = getLastObject(json, keys);

    try {
      if (jsonObj != null && jsonObj.has(keys[keys.length - 1]))
        value = jsonObj.getInt(keys[keys.length - 1]);
    } catch (JSONException e) {}

    return value;
  }


  /**
   * Long variant of the same lookup; readJSON uses it for timestamps, with -1 meaning absent.
   */
  protected static long getLong(JSONObject json, String[] keys, long valueIfNotThere)
  {
    long value = valueIfNotThere;

    JSONObject jsonObj = getLastObject(json, keys);

    try {
      if (jsonObj != null && jsonObj.has(keys[keys.length - 1]))
        value = jsonObj.getLong(keys[keys.length - 1]);
    } catch (JSONException e) {}

    return value;
  }


  /**
   * Double variant; "" + a double yields text such as "-1.0" or "2.0", unlike the int getters,
   * which give "-1" or "2".
   */
  protected static double getDouble(JSONObject json, String[] keys, double valueIfNotThere)
  {
    double value = valueIfNotThere;

    JSONObject jsonObj = getLastObject(json, keys);

    try {
      if (jsonObj != null && jsonObj.has(keys[keys.length - 1]))
        value = jsonObj.getDouble(keys[keys.length - 1]);
    } catch (JSONException e) {}

    return value;
  }


  /**
   * Boolean variant; callers map the result to "true" or "false" text, so a missing flag becomes
   * "false" wherever the default is false.
   */
  protected static boolean getBoolean(JSONObject json, String[] keys, boolean valueIfNotThere)
  {
    boolean value = valueIfNotThere;

    JSONObject jsonObj = getLastObject(json, keys);

    try {
      if (jsonObj != null && jsonObj.has(keys[keys.length - 1]))
        value = jsonObj.getBoolean(keys[keys.length - 1]);
    } catch (JSONException e) {}

    return value;
  }


  /**
   * Returns the array at the key path as a new vector of strings, or valueIfNotThere if the path
   * is missing or the array cannot be read.
   */
  protected static Vector<String> getStringVector(JSONObject json, String[] keys, Vector<String> valueIfNotThere)
  {
    Vector<String> value = valueIfNotThere;

    JSONObject jsonObj = getLastObject(json, keys);

    try {
      if (jsonObj != null && jsonObj.has(keys[keys.length - 1]))
      {
        JSONArray array = jsonObj.getJSONArray(keys[keys.length - 1]);

        Vector<String> v = new Vector<>();

        // Every element is read as a string; the new vector replaces the default only after the
        // whole array has been read.
        for (int i = 0; i < array.length(); i++)
          v.add(array.getString(i));

        // If any element throws, this line is skipped, so the partly built vector is dropped and
        // the default is returned instead.
        value = v;
      }
    } catch (JSONException e) {}

    return value;
  }
  


  /**
   * Parses _jsonTxt into _json, replacing any earlier parse, then pushes every section into the
   * inherited helper. Text that is not a JSON object throws JSONException before any setter runs,
   * and every section is optional.
   */
  public void readJSON() throws IOException, JSONException
  {
    _json = new JSONObject(_jsonTxt);


    // Resource metadata; each missing field is passed as null, or as -1 for the time values.
    if (_json.has("resource-info"))
    {
      JSONObject resInfo = _json.getJSONObject("resource-info");

      setResTitle(getString(resInfo, new String[] {"title"}, null));
      setResDescription(getString(resInfo, new String[] {"description"}, null));
      setResKeywords(getStringVector(resInfo, new String[] {"keywords"}, null));
      // Owner, creator and author each come from a nested object with full-name, email and org; if
      // the nested object is missing, all three values are null.
      setResOwner(getString(resInfo, new String[] {"rightsHolder", "full-name"}, null),
                  getString(resInfo, new String[] {"rightsHolder", "email"}, null),
                  getString(resInfo, new String[] {"rightsHolder", "org"}, null));
      setResCreator(getString(resInfo, new String[] {"creator", "full-name"}, null),
                    getString(resInfo, new String[] {"creator", "email"}, null),
                    getString(resInfo, new String[] {"creator", "org"}, null));
      setResAuthor(getString(resInfo, new String[] {"contributor", "full-name"}, null),
                   getString(resInfo, new String[] {"contributor", "email"}, null),
                   getString(resInfo, new String[] {"contributor", "org"}, null));
      setResDateCreated(getLong(resInfo, new String[] {"time-created"}, -1));
      setResDateModified(getLong(resInfo, new String[] {"time-created"}, -1));
      setResLanguage(getString(resInfo, new String[] {"language"}, null));
      setResServerId(getString(resInfo, new String[] {"server-id"}, null));
      setResProjectId(getString(resInfo, new String[] {"folder-id"}, null));
      setResId(getString(resInfo, new String[] {"resource-id"}, null));
    }

    if (_json.has("map"))
    {
      JSONObject map = _json.getJSONObject("map");

      // Map-level info; all six values are read through getString, including width and height.
      setMapInfo(getString(map, new String[] {"root-id"}, null),
                 getString(map, new String[] {"header"}, null),
                 getString(map, new String[] {"footer"}, null),
                 getString(map, new String[] {"width"}, null),
                 getString(map, new String[] {"height"}, null),
                 getString(map, new String[] {"default-stylesheet-id"}, null));

      // Images are handled before any node or style sheet is added.
      if (map.has("images"))
      {
        JSONObject images = map.getJSONObject("images");

        System.out.println("****>>>>JSONImporter::readJSON processing " + images.length() + " images.");

        Iterator ids = images.keys();

        while (ids.hasNext())
        {
          // The raw Iterator yields Objects, so each key is turned into a String with toString.
          String key = ids.next().toString();

          // A malformed image entry is printed and skipped so the remaining images still load;
          // this is the only section with recovery for each entry.
          try {
            addImage(key, images.getJSONObject(key));
          } catch (JSONException je) {
            je.printStackTrace();
          }
        }
      }

      // Unlike images, a bad entry here or in any later section throws JSONException out of
      // readJSON, and everything after it is skipped.
      if (map.has("concepts"))
      {
        JSONObject nodes = map.getJSONObject("concepts");

        Iterator ids = nodes.keys();

        // The key is used only to fetch the entry; the node's own "id" field is what reaches the
        // helper.
        while (ids.hasNext())
          addNode(nodes.getJSONObject(ids.next().toString()));
      }

      if (map.has("linking-phrases"))
      {
        // Goes through the same addNode as concepts; the "isConcept" flag inside each entry, not
        // this section, decides which kind is added.
        JSONObject nodes = map.getJSONObject("linking-phrases");

        Iterator ids = nodes.keys();

        while (ids.hasNext())
          addNode(nodes.getJSONObject(ids.next().toString()));
      }

      if (map.has("connections"))
      {
        // Each connection is added after all concepts and linking phrases have been reported.
        JSONObject connections = map.getJSONObject("connections");

        Iterator ids = connections.keys();

        while (ids.hasNext())
          addConnection(connections.getJSONObject(ids.next().toString()));
      }

      if (map.has("resource-groups"))
      {
        // Resource groups are an array rather than an object keyed by id, so they are visited in
        // document order.
        JSONArray resourceGroups = map.getJSONArray("resource-groups");

        for (int i = 0; i < resourceGroups.length(); i++)
          addResourceGroup(resourceGroups.getJSONObject(i));
      }

      if (map.has("style-sheets"))
      {
        // Style sheets are the final section read.
        JSONObject styleSheets = map.getJSONObject("style-sheets");

        Iterator ids = styleSheets.keys();

        while (ids.hasNext())
          addStyleSheet(styleSheets.getJSONObject(ids.next().toString()));
      }
    }
  }
  

  /**
   * Registers an image's encoded bytes under its id; entries without a "bytes" key are skipped
   * silently.
   */
  protected void addImage(String id, JSONObject image)
  {
    if (!image.has("bytes"))
    {
      return;
    }

    // readJSON always passes a JSON key here; the check covers other callers, which get a printed
    // message and no change.
    if (id == null)
    {
      System.out.println("****>>>>JSONImporter::addImage - image id is NULL!!");
      return;
    }

    // The ImageInfo for this id comes from the inherited helper and is updated in place.
    ImageInfo ii = getImageInfo(id);


    // If "bytes" cannot be read as a string, null is passed to ExtIcon.
    String serializedImg = getString(image, new String[] {"bytes"}, null);

    ii.image = new ExtIcon(serializedImg, true);
  }


  /**
   * Converts one style sheet: each of its five optional sub-styles is reported first, then the
   * sheet itself by id, name and parent id.
   */
  protected void addStyleSheet(JSONObject styleSheet)
  {
    // The sub-style calls carry no sheet id, so their position before the addStyleSheet call at
    // the end is what relates them to this sheet; missing ints arrive as "-1".
    if (styleSheet.has("map-style"))
      addStyleSheetMapStyle(getString(styleSheet, new String[] {"map-style", "background-color"}, null),
                            getString(styleSheet, new String[] {"map-style", "background-image"}, null),
                            getString(styleSheet, new String[] {"map-style", "image-style"}, null),
                            getString(styleSheet, new String[] {"map-style", "image-top-left"}, null),
                            getString(styleSheet, new String[] {"map-style", "image-bottom-right"}, null),
                            "" + getInt(styleSheet, new String[] {"map-style", "width"}, -1),
                            "" + getInt(styleSheet, new String[] {"map-style", "height"}, -1));


    // Missing group spacings default to the text "15", while other missing ints become "-1" and
    // the rounded-rectangle arc becomes "-1.0".
    if (styleSheet.has("concept-style"))
      addStyleSheetConceptStyle(getString(styleSheet, new String[] {"concept-style", "font-name"}, null),
                                "" + getInt(styleSheet, new String[] {"concept-style", "font-size"}, -1),
                                getString(styleSheet, new String[] {"concept-style", "font-style"}, null),
                                getString(styleSheet, new String[] {"concept-style", "font-color"}, null),
                                "" + getInt(styleSheet, new String[] {"concept-style", "font-leading"}, -1),
                                "" + getInt(styleSheet, new String[] {"concept-style", "blank-line-height"}, -1),
                                "" + getInt(styleSheet, new String[] {"concept-style", "text-margin"}, -1),
                                getString(styleSheet, new String[] {"concept-style", "text-alignment"}, null),
                                getString(styleSheet, new String[] {"concept-style", "background-color"}, null),
                                getString(styleSheet, new String[] {"concept-style", "background-image"}, null),
                                getString(styleSheet, new String[] {"concept-style", "background-image-style"}, null),
                                getString(styleSheet, new String[] {"concept-style", "background-image-layout"}, null),
                                getString(styleSheet, new String[] {"concept-style", "border-color"}, null),
                                getString(styleSheet, new String[] {"concept-style", "border-style"}, null),
                                "" + getInt(styleSheet, new String[] {"concept-style", "border-thickness"}, -1),
                                getString(styleSheet, new String[] {"concept-style", "border-shape"}, null),
                                "" + getDouble(styleSheet, new String[] {"concept-style", "border-shape-rrarc"}, -1.0),
                                getString(styleSheet, new String[] {"concept-style", "shadow-color"}, null),
                                "" + getInt(styleSheet, new String[] {"concept-style", "min-width"}, -1),
                                "" + getInt(styleSheet, new String[] {"concept-style", "min-height"}, -1),
                                "" + getInt(styleSheet, new String[] {"concept-style", "max-width"}, -1),
                                "" + getInt(styleSheet, new String[] {"concept-style", "group-child-spacing"}, 15),
                                "" + getInt(styleSheet, new String[] {"concept-style", "group-parent-spacing"}, 15));

    // Same fields and defaults as the concept style, read from "linking-phrase-style".
    if (styleSheet.has("linking-phrase-style"))
      addStyleSheetLinkingPhraseStyle(getString(styleSheet, new String[] {"linking-phrase-style", "font-name"}, null),
                                      "" + getInt(styleSheet, new String[] {"linking-phrase-style", "font-size"}, -1),
                                      getString(styleSheet, new String[] {"linking-phrase-style", "font-style"}, null),
                                      getString(styleSheet, new String[] {"linking-phrase-style", "font-color"}, null),
                                      "" + getInt(styleSheet, new String[] {"linking-phrase-style", "font-leading"}, -1),
                                      "" + getInt(styleSheet, new String[] {"linking-phrase-style", "blank-line-height"}, -1),
                                      "" + getInt(styleSheet, new String[] {"linking-phrase-style", "text-margin"}, -1),
                                      getString(styleSheet, new String[] {"linking-phrase-style", "text-alignment"}, null),
                                      getString(styleSheet, new String[] {"linking-phrase-style", "background-color"}, null),
                                      getString(styleSheet, new String[] {"linking-phrase-style", "background-image"}, null),
                                      getString(styleSheet, new String[] {"linking-phrase-style", "background-image-style"}, null),
                                      getString(styleSheet, new String[] {"linking-phrase-style", "background-image-layout"}, null),
                                      getString(styleSheet, new String[] {"linking-phrase-style", "border-color"}, null),
                                      getString(styleSheet, new String[] {"linking-phrase-style", "border-style"}, null),
                                      "" + getInt(styleSheet, new String[] {"linking-phrase-style", "border-thickness"}, -1),
                                      getString(styleSheet, new String[] {"linking-phrase-style", "border-shape"}, null),
                                      "" + getDouble(styleSheet, new String[] {"linking-phrase-style", "border-shape-rrarc"}, -1.0),
                                      getString(styleSheet, new String[] {"linking-phrase-style", "shadow-color"}, null),
                                      "" + getInt(styleSheet, new String[] {"linking-phrase-style", "min-width"}, -1),
                                      "" + getInt(styleSheet, new String[] {"linking-phrase-style", "min-height"}, -1),
                                      "" + getInt(styleSheet, new String[] {"linking-phrase-style", "max-width"}, -1),
                                      "" + getInt(styleSheet, new String[] {"linking-phrase-style", "group-child-spacing"}, 15),
                                      "" + getInt(styleSheet, new String[] {"linking-phrase-style", "group-parent-spacing"}, 15));

    // Connection style: a missing thickness becomes "-1", and missing strings stay null.
    if (styleSheet.has("connection-style"))
      addStyleSheetConnectionStyle(getString(styleSheet, new String[] {"connection-style", "color"}, null),
                                   getString(styleSheet, new String[] {"connection-style", "style"}, null),
                                   "" + getInt(styleSheet, new String[] {"connection-style", "thickness"}, -1),
                                   getString(styleSheet, new String[] {"connection-style", "type"}, null),
                                   getString(styleSheet, new String[] {"connection-style", "arrowhead"}, null));

    if (styleSheet.has("resource-style"))
      addStyleSheetResourceStyle(getString(styleSheet, new String[] {"resource-style", "font-name"}, null),
                                 "" + getInt(styleSheet, new String[] {"resource-style", "font-size"}, -1),
                                 getString(styleSheet, new String[] {"resource-style", "font-style"}, null),
                                 getString(styleSheet, new String[] {"resource-style", "font-color"}, null),
                                 getString(styleSheet, new String[] {"resource-style", "background-color"}, null));

    // Comes after all sub-styles; moving it earlier changes the order of calls the helper
    // receives.
    addStyleSheet(getString(styleSheet, new String[] {"id"}, null),
                  getString(styleSheet, new String[] {"name"}, null),
                  getString(styleSheet, new String[] {"parent-id"}, null));
  }


  /**
   * Reports each resource link with its appearance, then the group itself by parent id and group
   * type.
   */
  protected void addResourceGroup(JSONObject resourceGroup)
  {
    // A JSONException ends the loop for all remaining links, but the group is still added below.
    try {
      if (resourceGroup.has("resources"))
      {
        JSONArray resourceLinks = resourceGroup.getJSONArray("resources");

        for (int i = 0; i < resourceLinks.length(); i++)
        {
          JSONObject resourceLink = resourceLinks.getJSONObject(i);

          addResourceLink(getString(resourceLink, new String[] {"id"}, null),
                          getString(resourceLink, new String[] {"label"}, null),
                          getString(resourceLink, new String[] {"description"}, null),
                          getString(resourceLink, new String[] {"resource-name"}, null),
                          getString(resourceLink, new String[] {"resource-mimetype"}, null),
                          getString(resourceLink, new String[] {"resource-server-id"}, null),
                          getString(resourceLink, new String[] {"resource-folder-id"}, null),
                          getString(resourceLink, new String[] {"resource-id"}, null),
                          getString(resourceLink, new String[] {"resource-url"}, null),
                          getString(resourceLink, new String[] {"focus-entity-id"}, null));

          // The appearance call repeats the link's own id, so the link and its appearance share
          // that id; a missing font size becomes "-1".
          addResourceLinkAppearance(getString(resourceLink, new String[] {"id"}, null),
                                    getString(resourceLink, new String[] {"appearance", "style", "font-name"}, null),
                                    "" + getInt(resourceLink, new String[] {"appearance", "style", "font-size"}, -1),
                                    getString(resourceLink, new String[] {"appearance", "style", "font-style"}, null),
                                    getString(resourceLink, new String[] {"appearance", "style", "font-color"}, null),
                                    getString(resourceLink, new String[] {"appearance", "style", "background-color"}, null),
                                    getString(resourceLink, new String[] {"appearance", "style", "stylesheet-id"}, null));
        }
      }
    } catch (JSONException e) {}

    // The group is identified only by parent-id and group-type; no id of its own is read.
    addResourceGroup(getString(resourceGroup, new String[] {"parent-id"}, null),
                     getString(resourceGroup, new String[] {"group-type"}, null));
  }


  /**
   * Reports the connection, then its control points and its appearance, the latter two only when
   * an "appearance" key exists.
   */
  protected void addConnection(JSONObject connection)
  {
    // The "isBidirectional" key is camelCase, unlike most keys; a missing flag becomes "false".
    addConnection(getString(connection, new String[] {"id"}, null),
                  getString(connection, new String[] {"parent-id"}, null),
                  getString(connection, new String[] {"from-id"}, null),
                  getString(connection, new String[] {"to-id"}, null),
                  (getBoolean(connection, new String[] {"isBidirectional"}, false) ? "true" : "false"));

    if (connection.has("appearance"))
    {
      try {
        // Control points carry no connection id, so they follow the addConnection call above; a
        // bad point stops the remaining points but the appearance is still added.
        if (connection.getJSONObject("appearance").has("control-points"))
        {
          JSONArray controlPoints = connection.getJSONObject("appearance").getJSONArray("control-points");

          for (int i = 0; i < controlPoints.length(); i++)
          {
            JSONObject controlPoint = controlPoints.getJSONObject(i);

            // A missing coordinate becomes "-1".
            addConnectionPoint("" + getInt(controlPoint, new String[] {"x"}, -1),
                               "" + getInt(controlPoint, new String[] {"y"}, -1));
          }
        }
      } catch (JSONException xcp) {
        xcp.printStackTrace();
      }



      // For connections, draw-order is read from appearance.style, whereas nodes read it directly
      // from appearance.
      addConnectionAppearance(getString(connection, new String[] {"id"}, null),
                              getString(connection, new String[] {"appearance", "from-pos"}, null),
                              getString(connection, new String[] {"appearance", "to-pos"}, null),
                              "" + getInt(connection, new String[] {"appearance", "style", "draw-order"}, -1),
                              getString(connection, new String[] {"appearance", "style", "color"}, null),
                              getString(connection, new String[] {"appearance", "style", "style"}, null),
                              "" + getInt(connection, new String[] {"appearance", "style", "thickness"}, -1),
                              getString(connection, new String[] {"appearance", "style", "type"}, null),
                              getString(connection, new String[] {"appearance", "style", "arrowhead"}, null),
                              getString(connection, new String[] {"appearance", "style", "stylesheet-id"}, null));
    }
  }


  /**
   * Dispatches on the "isConcept" flag; a node without that flag counts as a linking phrase,
   * whichever section it came from.
   */
  protected void addNode(JSONObject node)
  {
    if (getBoolean(node, new String[] {"isConcept"}, false))
    {
      // Booleans become "true" or "false" text, and a missing group-order becomes "-1".
      addConcept(getString(node, new String[] {"id"}, null),
                 getString(node, new String[] {"parent-id"}, null),
                 getString(node, new String[] {"label"}, null),
                 getString(node, new String[] {"short-comment"}, null),
                 getString(node, new String[] {"long-comment"}, null),
                 getString(node, new String[] {"uri"}, null),
                 (getBoolean(node, new String[] {"edit-locked"}, false) ? "true" : "false"),
                 getString(node, new String[] {"state"}, null),
                 (getBoolean(node, new String[] {"state-is-changeable"}, false) ? "true" : "false"),
                 getString(node, new String[] {"group-type"}, null),
                 "" + getInt(node, new String[] {"group-order"}, -1),
                 (getBoolean(node, new String[] {"group-connected"}, false) ? "true" : "false"));

      // The appearance is reported as the localized styles first, then addConceptAppearance; the
      // localized style calls pass no node id, so they follow the addConcept call above.
      if (node.has("appearance"))
      {
        // A JSONException silently drops the remaining localized styles, but the appearance below
        // is still added.
        try {
          if (node.getJSONObject("appearance").has("localized-styles"))
          {
            JSONArray localizedStyles = node.getJSONObject("appearance").getJSONArray("localized-styles");

            for (int i = 0; i < localizedStyles.length(); i++)
            {
              JSONObject localizedStyle = localizedStyles.getJSONObject(i);

              // A missing begin or end becomes "-99", distinct from the "-1" used for other
              // missing ints.
              addLocalizedStyle("" + getInt(localizedStyle, new String[] {"begin"}, -99),
                                "" + getInt(localizedStyle, new String[] {"end"}, -99),
                                getString(localizedStyle, new String[] {"font-name"}, null),
                                "" + getInt(localizedStyle, new String[] {"font-size"}, -1),
                                getString(localizedStyle, new String[] {"font-style"}, null),
                                getString(localizedStyle, new String[] {"font-color"}, null));
            }
          }
        } catch (JSONException e) {}

        // Missing ints become "-1", the arc becomes "-1.0" and "expanded" becomes "false".
        addConceptAppearance(getString(node, new String[] {"id"}, null),
                             "" + getInt(node, new String[] {"appearance", "x"}, -1),
                             "" + getInt(node, new String[] {"appearance", "y"}, -1),
                             "" + getInt(node, new String[] {"appearance", "width"}, -1),
                             "" + getInt(node, new String[] {"appearance", "height"}, -1),
                             "" + getInt(node, new String[] {"appearance", "style", "min-width"}, -1),
                             "" + getInt(node, new String[] {"appearance", "style", "min-height"}, -1),
                             "" + getInt(node, new String[] {"appearance", "style", "max-width"}, -1),
                             (getBoolean(node, new String[] {"appearance", "expanded"}, false) ? "true" : "false"),
                             "" + getInt(node, new String[] {"appearance", "draw-order"}, -1),
                             getString(node, new String[] {"appearance", "style", "font-name"}, null),
                             "" + getInt(node, new String[] {"appearance", "style", "font-size"}, -1),
                             getString(node, new String[] {"appearance", "style", "font-style"}, null),
                             getString(node, new String[] {"appearance", "style", "font-color"}, null),
                             "" + getInt(node, new String[] {"appearance", "style", "font-leading"}, -1),
                             "" + getInt(node, new String[] {"appearance", "style", "blank-line-height"}, -1),
                             "" + getInt(node, new String[] {"appearance", "style", "text-margin"}, -1),
                             getString(node, new String[] {"appearance", "style", "text-alignment"}, null),
                             getString(node, new String[] {"appearance", "style", "background-color"}, null),
                             getString(node, new String[] {"appearance", "style", "background-image"}, null),
                             getString(node, new String[] {"appearance", "style", "background-image-style"}, null),
                             getString(node, new String[] {"appearance", "style", "background-image-layout"}, null),
                             getString(node, new String[] {"appearance", "style", "border-color"}, null),
                             getString(node, new String[] {"appearance", "style", "border-style"}, null),
                             "" + getInt(node, new String[] {"appearance", "style", "border-thickness"}, -1),
                             getString(node, new String[] {"appearance", "style", "border-shape"}, null),
                             "" + getDouble(node, new String[] {"appearance", "style", "border-shape-rrarc"}, -1),
                             getString(node, new String[] {"appearance", "style", "shadow-color"}, null),
                             getString(node, new String[] {"appearance", "style", "stylesheet-id"}, null),
                             "" + getInt(node, new String[] {"appearance", "style", "group-child-spacing"}, -1),
                             "" + getInt(node, new String[] {"appearance", "style", "group-parent-spacing"}, -1));
      }
    } else
    {
      // Same fields and defaults as the concept branch, sent to the linking-phrase method.
      addLinkingPhrase(getString(node, new String[] {"id"}, null),
                 getString(node, new String[] {"parent-id"}, null),
                 getString(node, new String[] {"label"}, null),
                 getString(node, new String[] {"short-comment"}, null),
                 getString(node, new String[] {"long-comment"}, null),
                 getString(node, new String[] {"uri"}, null),
                 (getBoolean(node, new String[] {"edit-locked"}, false) ? "true" : "false"),
                 getString(node, new String[] {"state"}, null),
                 (getBoolean(node, new String[] {"state-is-changeable"}, false) ? "true" : "false"),
                 getString(node, new String[] {"group-type"}, null),
                 "" + getInt(node, new String[] {"group-order"}, -1),
                 (getBoolean(node, new String[] {"group-connected"}, false) ? "true" : "false"));

      // Same structure as for concepts: localized styles first, then the appearance.
      if (node.has("appearance"))
      {
        try {
          if (node.getJSONObject("appearance").has("localized-styles"))
          {
            JSONArray localizedStyles = node.getJSONObject("appearance").getJSONArray("localized-styles");

            for (int i = 0; i < localizedStyles.length(); i++)
            {
              JSONObject localizedStyle = localizedStyles.getJSONObject(i);

              // Begin and end again fall back to "-99".
              addLocalizedStyle("" + getInt(localizedStyle, new String[] {"begin"}, -99),
                                "" + getInt(localizedStyle, new String[] {"end"}, -99),
                                getString(localizedStyle, new String[] {"font-name"}, null),
                                "" + getInt(localizedStyle, new String[] {"font-size"}, -1),
                                getString(localizedStyle, new String[] {"font-style"}, null),
                                getString(localizedStyle, new String[] {"font-color"}, null));
            }
          }
        } catch (JSONException e) {}

        // Defaults differ from the concept branch: font-size falls back to "12" and
        // border-thickness to "1", and font-leading and blank-line-height are read as doubles, so
        // a missing one arrives as "-1.0" rather than "-1" and a value of 2 as "2.0".
        addLinkingPhraseAppearance(getString(node, new String[] {"id"}, null),
                             "" + getInt(node, new String[] {"appearance", "x"}, -1),
                             "" + getInt(node, new String[] {"appearance", "y"}, -1),
                             "" + getInt(node, new String[] {"appearance", "width"}, -1),
                             "" + getInt(node, new String[] {"appearance", "height"}, -1),
                             "" + getInt(node, new String[] {"appearance", "style", "min-width"}, -1),
                             "" + getInt(node, new String[] {"appearance", "style", "min-height"}, -1),
                             "" + getInt(node, new String[] {"appearance", "style", "max-width"}, -1),
                             (getBoolean(node, new String[] {"appearance", "expanded"}, false) ? "true" : "false"),
                             "" + getInt(node, new String[] {"appearance", "draw-order"}, -1),
                             getString(node, new String[] {"appearance", "style", "font-name"}, null),
                             "" + getInt(node, new String[] {"appearance", "style", "font-size"}, 12),
                             getString(node, new String[] {"appearance", "style", "font-style"}, null),
                             getString(node, new String[] {"appearance", "style", "font-color"}, null),
                             "" + getDouble(node, new String[] {"appearance", "style", "font-leading"}, -1),
                             "" + getDouble(node, new String[] {"appearance", "style", "blank-line-height"}, -1),
                             "" + getInt(node, new String[] {"appearance", "style", "text-margin"}, -1),
                             getString(node, new String[] {"appearance", "style", "text-alignment"}, null),
                             getString(node, new String[] {"appearance", "style", "background-color"}, null),
                             getString(node, new String[] {"appearance", "style", "background-image"}, null),
                             getString(node, new String[] {"appearance", "style", "background-image-style"}, null),
                             getString(node, new String[] {"appearance", "style", "background-image-layout"}, null),
                             getString(node, new String[] {"appearance", "style", "border-color"}, null),
                             getString(node, new String[] {"appearance", "style", "border-style"}, null),
                             "" + getInt(node, new String[] {"appearance", "style", "border-thickness"}, 1),
                             getString(node, new String[] {"appearance", "style", "border-shape"}, null),
                             "" + getDouble(node, new String[] {"appearance", "style", "border-shape-rrarc"}, -1),
                             getString(node, new String[] {"appearance", "style", "shadow-color"}, null),
                             getString(node, new String[] {"appearance", "style", "stylesheet-id"}, null),
                             "" + getInt(node, new String[] {"appearance", "style", "group-child-spacing"}, -1),
                             "" + getInt(node, new String[] {"appearance", "style", "group-parent-spacing"}, -1));
      }
    }
  }
}
