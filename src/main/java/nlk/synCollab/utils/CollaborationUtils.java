package nlk.synCollab.utils;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import nlk.base.ObjectId;

/**
 * This class contains useful functions and constants for the synchronous
 * collaboration module.
 * 
 * Version numbers are comma delimited and must parse as decimal numbers, for
 * example: 1.0
 */

public class CollaborationUtils {
  ////////////////////////////////////////////////////
  ///////////////  constants /////////////////////////
  ////////////////////////////////////////////////////

  public static final String COLLABORATION_SERVICE_NAME = "CollaborationService";
  public static final String FAILED = "failed";
  public static final String LOCK_HOLDER_CLIENT_INCOMPATIBLE = "lock_holder_client_incompatible";
  public static final String TIMEOUT = "timeout";


  public static final String COLLABORATION_ACCEPTED = "collaboration_accepted";
  public static final String COLLABORATION_DENIED = "collaboration_denied";


  public static final String CLIENT_VERSION_COMPATIBLE = "CollaborationProtocolVersionCompatible";
  public static final String CLIENT_VERSION_INCOMPATIBLE = "ClientVersionIncompatible";
  public static final String CLIENT_VERSION_OLDER = "ClientVersionOlder";
  public static final String CLIENT_VERSION_NEWER = "ClientVersionNewer";


  public static final String TEXT = "text";
  public static final String AUDIO = "audio";
  public static final String VIDEO = "video";

  ////////////////////////////////////////////////////
  /////////////// private constants /////////////////
  ////////////////////////////////////////////////////

  private static final String VERSION_HEADER = "CollaborationProtocolVersion";
  private static final String RESPONSE_HEADER = "InResponseToRequest";
  private static final String CAPABILITIES_HEADER = "MultimediaCapabilities";
  private static final String VERSION_NUMS = "1.0";

  private static final String DEFAULT_CAPABILITIES = TEXT + "," + AUDIO;

  ////////////////////////////////////////////////////
  /////////////// public methods ////////////////////
  ////////////////////////////////////////////////////

  /**
   * Gets the collaboration version message indicating the supported version
   * numbers and the multimedia capabilities of the client/server.
   */

  public static String getVersionMessage() {
    // Message layout: a version header line, then a capabilities line; for example
    // "CollaborationProtocolVersion 1.0\nMultimediaCapabilities text,audio". No trailing newline
    // follows the last line.
    StringBuffer sb = new StringBuffer();

    sb.append(VERSION_HEADER);
    sb.append(" ");
    sb.append(VERSION_NUMS);
    sb.append("\n");

    sb.append(CAPABILITIES_HEADER);
    sb.append(" ");
    sb.append(DEFAULT_CAPABILITIES);

    return sb.toString();
  }

  /**
   * Gets a response to the collaboration version message indicating the
   * supported version numbers and the multimedia capabilities of the
   * client/server.
   */

  public static String getVersionMessage(ObjectId requestId) {
    StringBuffer sb = new StringBuffer();

    sb.append(VERSION_HEADER);
    sb.append(" ");
    sb.append(VERSION_NUMS);
    sb.append("\n");

    // The response variant inserts a request id line between the version and capabilities lines;
    // parsers find the capabilities line by its header, so this extra line does not disturb them.
    sb.append(RESPONSE_HEADER);
    sb.append(" ");
    sb.append(requestId);
    sb.append("\n");

    sb.append(CAPABILITIES_HEADER);
    sb.append(" ");
    sb.append(DEFAULT_CAPABILITIES);

    return sb.toString();
  }

  /**
   * Gets the response to the client's version message and capabilities. The
   * format of the string is:
   * 
   * ClientVersionIncompatible | ClientVersionOlder | ClientVersionNewer
   * [capabilities header] [multimedia types]
   * 
   * or
   * 
   * CollaborationProtocolVersionCompatible [version #]
   * [capabilities header] [multimedia types]
   * 
   * where the [capabilities
   * header] is "MultimediaCapabilities"
   * and the [multimedia types] is a comma delimited set of multimedia types
   * that the collaborative module supports. The multimedia types may include:
   * text,video,audio.
   */

  public static String getVersionResponseMessage(String collaborationVersionStr,
      Hashtable capabilities) {
    // The compatibility token comes first so that isCompatible can test the start of the reply and
    // getVersionNumberFromResponse can read the second token.
    return determineCompatibility(collaborationVersionStr) + "\n"
        + CAPABILITIES_HEADER + " "
        + determineCapabilities(collaborationVersionStr, capabilities);
  }

  /**
   * Converts a set of collaborative capabilities to a string.
   */

  public static String convertCapabilitiesToString(Hashtable capabilities) {
    StringBuffer capBuff = new StringBuffer();

    // Order follows Hashtable enumeration, not the input order, so "text,audio" may come back as
    // "audio,text". An empty table yields an empty string.
    for (Enumeration capEnum = capabilities.elements(); capEnum
        .hasMoreElements();) {
      capBuff.append(capEnum.nextElement());

      if (capEnum.hasMoreElements()) {
        capBuff.append(",");
      }
    }

    return capBuff.toString();
  }

  /**
   * Returns the multimedia capabilities of this instance of this program.
   */

  public static Hashtable getCollaborativeCapabilities() {
    return convertCapabilitiesToHashtable(DEFAULT_CAPABILITIES);
  }

  /**
   * Builds a hashtable of collaborative capabilities from a comma-delimited
   * string of multimedia types.
   */

  public static Hashtable convertCapabilitiesToHashtable(String capabilities) {
    // Empty tokens are dropped, so ",text,,audio" gives two entries. Each type is stored as its
    // own key and value, so duplicates collapse into one entry.
    StringTokenizer st = new StringTokenizer(capabilities, ",");
    Hashtable capHash = new Hashtable();

    while (st.hasMoreTokens()) {
      String token = st.nextToken();
      capHash.put(token, token);
    }

    return capHash;
  }

  /**
   * Determines whether the collaborative versions are compatible from the
   * compatibility response.
   */

  public static boolean isCompatible(String compatibilityResponseMsg) {
    if (compatibilityResponseMsg.startsWith(CLIENT_VERSION_COMPATIBLE)) {
      return true;
    }

    return false;
  }

  /**
   * Retrieves the compatibility version num negotiated between the server and
   * client.
   */

  public static double getVersionNumberFromResponse(String compatibilityResponseMsg) {
    // Expects "CollaborationProtocolVersionCompatible 1.0": the first token is skipped and the
    // second parsed. Any other reply has no number there and throws NoSuchElementException or
    // NumberFormatException, so call isCompatible first.
    StringTokenizer tokenizer = new StringTokenizer(compatibilityResponseMsg);
    tokenizer.nextToken();
    return Double.parseDouble(tokenizer.nextToken());
  }

  /**
   * Retrieves the negotiatable capabilities from the compatibility message.
   */

  public static Hashtable getCollaborativeCapabilitiesFromMessage(
      String compatibilityMsg) {

    StringTokenizer msgTokenizer = new StringTokenizer(compatibilityMsg, "\n");

    while (msgTokenizer.hasMoreTokens()) {
      String msgToken = msgTokenizer.nextToken();

      if (msgToken.startsWith(CAPABILITIES_HEADER)) {
        // Splits on whitespace; only the first token after the header is read, so capabilities
        // must be comma-joined with no spaces.
        StringTokenizer lineTokenizer = new StringTokenizer(msgToken);
        lineTokenizer.nextElement();
        String strCapabilities = lineTokenizer.hasMoreTokens() ? lineTokenizer.nextToken() : "";

        return convertCapabilitiesToHashtable(strCapabilities);
      }
    }

    // A message with no capabilities line yields an empty table rather than null.
    return new Hashtable();
  }

  /**
   * Prints the capabilities stored in the hash table.
   */

  public static void printCapabilities(Hashtable capabilities) {
    System.out.print("CollaborationUtils::printCapabilities:");
    for (Enumeration capEnum = capabilities.elements(); capEnum
        .hasMoreElements();) {
      System.out.print(" " + capEnum.nextElement());
    }
    System.out.println();
  }

  /**
   * Detects which audio capture devices are installed on the machine. The
   * detection runs in a separate thread.
   */

  public static void detectCaptureDevices() {
    System.out.println("CollaborationUtils::detectCaptureDevice: about to detect devices");
    new Thread(new DetectCaptureDevicesRunnable()).start();
  }

  /**
   * Used to run an audio capture device detector in a thread.
   */

  public static class DetectCaptureDevicesRunnable implements Runnable {
    public void run() {
      // The calls to Class.newInstance() initialize the capturing device.
      // If the device is not present or it does not work, it should raise
      // an exception.

      try {
        // Each device class is probed separately so that a failure in one does not skip the other.
        // Errors are rethrown; only exceptions are logged.
        Class directSoundAudio = Class.forName("DirectSoundAuto");
        directSoundAudio.newInstance();
      }
      catch (Throwable t) {
        if (t instanceof Error) {
          throw (Error) t;
        }
        System.out.println("CollaborationUtils::detectCaptureDevices: Exception detecting direct sound audio.");
        t.printStackTrace();
      }

      try {
        Class javaSoundAudio = Class.forName("JavaSoundAuto");
        javaSoundAudio.newInstance();
      }
      catch (Throwable t) {
        if (t instanceof Error) {
          throw (Error) t;
        }
        System.out.println("CollaborationUtils::detectCaptureDevices: Exception detecting java sound audio.");
        t.printStackTrace();
      }
    }
  }

  /**
   * Converts a short into a two-element byte array.
   */

  public static byte[] shortToByteArray(short i) {
    byte[] bytes = new byte[2];

    // Big-endian: for example 0x1234 gives {0x12, 0x34}, and -1 gives {0xFF, 0xFF}.
    bytes[0] = (byte) ((i & 0xFF00) >>> 8);
    bytes[1] = (byte) (i & 0x00FF);

    return bytes;
  }

  /**
   * Converts the first two elements of a byte array to a short.
   */

  public static short byteArrayToShort(byte[] bytes) {
    return byteArrayToShort(bytes, 0);
  }

  /**
   * Converts two elements of a byte array to a short, starting at the location
   * indicated by offset.
   */

  public static short byteArrayToShort(byte[] bytes, int offset) {
    // The masks undo sign extension of the bytes, so {0xFF, 0xFE} gives -2. Requires offset+1 to
    // be within the array.
    short i = (short) (bytes[offset] << 8 & 0xFF00);
    i |= (short) (bytes[offset + 1] & 0x00FF);

    return i;
  }

  ////////////////////////////////////////////////////
  /////////////// helper methods ////////////////////
  ////////////////////////////////////////////////////

  /**
   * Determines whether there is compatibility between the client and server
   * versions of the collaborative module. Version numbers that cannot be
   * parsed are skipped.
   */

  private static String determineCompatibility(String collaborationVersionStr) {
    // see if there is a version number
    StringTokenizer tokenizer = new StringTokenizer(collaborationVersionStr);
    // nextToken never returns null; an empty or blank message throws NoSuchElementException
    // instead of returning incompatible.
    String header = tokenizer.nextToken();

    if (header == null || header.equals(VERSION_HEADER) == false) {
      return CLIENT_VERSION_INCOMPATIBLE;
    }

    // read in the client's supported version numbers
    String delimitStr = ",";
    // Only the token right after the header is read, so the version list must contain no spaces
    // and stop at the newline.
    String str = tokenizer.nextToken();
    tokenizer = new StringTokenizer(str, delimitStr);
    Vector clientVersions = new Vector();

    while (tokenizer.hasMoreTokens()) {
      try {
        Double versionNum = Double.valueOf(tokenizer.nextToken());
        clientVersions.addElement(versionNum);
      }
      catch (NumberFormatException nfe) {
      }
    }

    // read in the server's supported version numbers
    tokenizer = new StringTokenizer(VERSION_NUMS, delimitStr);
    Vector serverVersions = new Vector();
    while (tokenizer.hasMoreTokens()) {
      try {
        Double versionNum = Double.valueOf(tokenizer.nextToken());
        serverVersions.addElement(versionNum);
      }
      catch (NumberFormatException nfe) {
      }
    }

    // Having no parsable version on either side makes the reply incompatible, not older or newer.
    if (clientVersions.size() == 0 || serverVersions.size() == 0) {
      return CLIENT_VERSION_INCOMPATIBLE;
    }

    // find compatible version
    for (int i = clientVersions.size() - 1; i >= 0; i--) {
      Double versionNum = (Double) clientVersions.elementAt(i);

      if (serverVersions.contains(versionNum)) {
        return CLIENT_VERSION_COMPATIBLE + " " + versionNum;
      }
    }

    // no compatible version found
    if (((Double) clientVersions.lastElement()).compareTo(
        (Double) serverVersions.firstElement()) < 0) {
      return CLIENT_VERSION_OLDER;
    }
    if (((Double) serverVersions.lastElement()).compareTo(
        (Double) clientVersions.firstElement()) < 0) {
      return CLIENT_VERSION_NEWER;
    }
    return CLIENT_VERSION_INCOMPATIBLE;

  }

  private static String determineCapabilities(String collaborationVersionStr,
      Hashtable collaborativeCapabilities) {

    // With no capabilities line the string stays empty, and the common set comes out empty.
    String capabilities = "";

    // get client's capabilities
    StringTokenizer tokenizer = new StringTokenizer(collaborationVersionStr,
        "\n");
    while (tokenizer.hasMoreTokens()) {
      String token = tokenizer.nextToken();

      if (token.startsWith(CAPABILITIES_HEADER)) {
        // This replaces the line tokenizer, so the break afterwards is required; otherwise the
        // loop would continue over the words of the capabilities line.
        tokenizer = new StringTokenizer(token, " ");
        tokenizer.nextToken();
        capabilities = tokenizer.nextToken();

        break;
      }
    }

    // determine compatible capabilities

    Hashtable commonCapabilities = new Hashtable();
    Hashtable strCapabilities = convertCapabilitiesToHashtable(capabilities);

    for (Enumeration capEnum = strCapabilities.elements(); capEnum
        .hasMoreElements();) {

      String capability = (String) capEnum.nextElement();

      // Hashtable.contains checks values, which works here only because the tables store each type
      // as both key and value.
      if (collaborativeCapabilities.contains(capability)) {
        commonCapabilities.put(capability, capability);
      }
    }

    return convertCapabilitiesToString(commonCapabilities);
  }

  ////////////////////////////////////////////////////
  /////////////// test functions /////////////////////
  ////////////////////////////////////////////////////

  /**
   * For testing the static detectCaptureDevices() function.
   */

  public static void main(String[] args) {
    detectCaptureDevices();

    // The exit can end the process before the detection thread gets to run.
    System.exit(0);
  }
}
