/*
 * Turns the server's mail settings into checked SMTP values and per-kind enable flags, and gates
 * every outgoing email on those flags. init must run first: it copies the raw strings into the
 * _configured_ fields, trims and parses them into the working fields, then sets the four enable
 * flags and, when a check fails, a misconfiguration message. Each public send method tests its
 * flag, logs the stored message and returns false when disabled; otherwise it hands the shared
 * host, ports, transport, credentials and TLS protocols to Mailer.sendMessage through the private
 * sendMessage helper. All state is static, so a later init replaces the values of an earlier one.
 */
package nlk.util;

import edu.cyverix.utils.AppSettings;

import java.util.Arrays;

import us.quadenia.mail.Mailer;

public class CmapMailer
//=========================================================================
{
  /**
   * The _configured_ fields keep the strings exactly as init read them, untrimmed and possibly
   * null; they feed the before-adjustment printout and are the source for the checked fields
   * below.
   */
  public static String _configured_smtpHost = null;                        // set this to the outgoing smtp mail server.
  public static String _configured_smtpPortStr = null;                     // set to the mail server's port used to send message submissions.
  public static String _configured_smtpFallbackPortStr = null;             // set to the mail server's fallback port for message submissions.
  public static String _configured_smtpTransport = null;                   // set to "normal" or "ssl" or "tls"
  public static String _configured_smtpAuthenticationUserId = null;        // used to authenticate a user to an smtp server
  public static String _configured_smtpAuthenticationPassword = null;      // used to authenticate a user to an smtp server
  public static String _configured_cmapServerEmailAddress = null;          // the from:  email address that will send all admin email
  public static String _configured_cmapServerName = null;
  public static String _configured_cmapServerStatusRecipients = null;      // comma-delimited list of email addresses to send admin email to.

  /**
   * _smtpHost and the SMTP fields below hold the checked values that sendMessage passes on; init
   * resets each one before parsing, so a blank or missing setting leaves null or 0 rather than an
   * earlier value.
   */
  public static String _smtpHost = null;             // the outgoing smtp mail server
   
  public static int _smtpPort = 0;
  public static int _smtpFallbackPort = 25;
  public static int _smtpTransport = -1;                                                     // could be NORMAL == 0 or SSL == 1 or TLS == 2
  public static String _smtpAuthenticationUserId = null;
  public static String _smtpAuthenticationPassword = null;
  public static String _cmapServerEmailAddress = null;
  /**
   * Entries split from the comma list and trimmed one by one; null when the setting is missing or
   * blank, which disables status mail.
   */
  public static String[] _cmapServerStatusRecipients = null;
  public static String _cmapServerStatusSubject = null;
  public static String _permissionsSubject = null;
  public static String _dtNotificationSubject = null;

  public static boolean _anyEmailEnabled = false;                                   // if this is false, then consider the configuration of this CmapServer's ability to send email to be misconfigured.
  /**
   * Each flag gates its own send methods; init sets all of them to true and then clears them
   * according to which settings are missing, and before any init all are false.
   */
  public static boolean _cmapServerStatusEmailEnabled = false;
  public static boolean _permissionsEmailEnabled = false;
  public static boolean _dtNotificationEmailEnabled = false;

  /**
   * Stored as read, with no trimming or checking, and passed unchanged to Mailer.sendMessage.
   */
  private static String _tlsProtocols = null;

  /**
   * Built by setMisconfigurationMessage and read by the warning printouts; init does not reset it,
   * so after a later init with no failed check it still holds the earlier text.
   */
  private static String _misconfigurationMessage = null;

public static void init(AppSettings settings)
// Reads the email configuration from the given settings, validates it and enables or disables
//   the kinds of email this CmapServer can send.
{
  String funcname = "CmapMailer::initCmapMailer: ";
  
  // load configured email values into local CmapMailer variables
  _configured_smtpHost = (String)settings.get("mail.smtp.host");
  _configured_smtpPortStr = (String)settings.get("mail.smtp.port");
  _configured_smtpFallbackPortStr = (String)settings.get("mail.smtp.fallback.port");
  _configured_smtpAuthenticationUserId = (String)settings.get("mail.smtp.authentication.userid");
  _configured_smtpAuthenticationPassword = (String)settings.get("mail.smtp.authentication.password");
  _configured_cmapServerEmailAddress = (String)settings.get("mail.cmapserver.email.address");
  _configured_cmapServerName = (String)settings.get("server.name");
  _configured_cmapServerStatusRecipients = (String)settings.get("mail.cmapserver.status.recipients");
  _configured_smtpTransport = (String)settings.get("mail.smtp.transport");

  _cmapServerStatusSubject = "CmapServer Status ...";
  _permissionsSubject = "CmapServer password retrieval ...";
  _dtNotificationSubject = "CmapServer Discussion Thread notification ...";

  System.out.println
  ( funcname + "Before adjusting the values of the CmapMailer config parameters, the parameters look like this:" );
  // Passing -1 as the count makes printParameters print "unknown", since the raw recipient string
  // has not been split yet.
  printParameters
        ( _configured_smtpHost, _configured_smtpPortStr, _configured_smtpFallbackPortStr, _configured_smtpTransport,
          _configured_smtpAuthenticationUserId, _configured_smtpAuthenticationPassword,
          _configured_cmapServerEmailAddress, _configured_cmapServerStatusRecipients, -1 );

//  Use _configured_x when loading user settings into variables. Use _x when setting values not supplied by user settings.

  String tmpStr = null;

  // load validated configured values into local CmapMailer variables, or set those variables to null
  _smtpHost = null;
  // Every setting follows the same pattern: reset the field, trim the raw value and accept it only
  // if it is not empty, so " host " becomes "host" and "   " leaves the field null.
  tmpStr = _configured_smtpHost;
  if ( tmpStr != null )
  {
    tmpStr = tmpStr.trim();
    if ( ! tmpStr.equals("") )
    {
      _smtpHost = tmpStr;
    }
  }

  _smtpPort = 0;
  tmpStr = _configured_smtpPortStr;
  if ( tmpStr != null )
  {
    tmpStr = tmpStr.trim();
    if ( ! tmpStr.equals("") )
    {
    try
    {
      // A non-numeric value such as "25a" throws NumberFormatException; the trace is printed and
      // _smtpPort stays 0, which later disables all email.
      _smtpPort = Integer.valueOf( tmpStr );
    }
    catch ( Exception xcp )
    {
      xcp.printStackTrace();
    }
    }
  }

  _smtpTransport = -1;                                          // unset until a known transport is configured.
  tmpStr = _configured_smtpTransport;
  if ( tmpStr != null )
  {
    tmpStr = tmpStr.trim();
    if ( ! tmpStr.equals("") )
    {
       // Matching ignores case, so "TLS" gives 2, "Ssl" gives 1 and "normal" gives 0; any other
       // text leaves -1, which shows up in the misconfiguration message but is not one of the
       // conditions that disable email.
       if ( tmpStr.equalsIgnoreCase("ssl") )
       {
         _smtpTransport = 1;
       }
       else if ( tmpStr.equalsIgnoreCase("tls") )
       {
         _smtpTransport = 2;
       }
       else if ( tmpStr.equalsIgnoreCase("normal") )
       {
         _smtpTransport = 0;
       }
    }
  }

  // Reset to 0 rather than the field's initial 25, so after init the fallback port is 0 unless
  // mail.smtp.fallback.port parses.
  _smtpFallbackPort = 0;
  tmpStr = _configured_smtpFallbackPortStr;
  if ( tmpStr != null )
  {
    tmpStr = tmpStr.trim();
    if ( ! tmpStr.equals("") )
    {
    try
    {
      // A parse failure leaves the fallback port at 0; none of the enable checks below looks at
      // the fallback port.
      _smtpFallbackPort = Integer.valueOf( tmpStr );
    }
    catch ( Exception xcp )
    {
      xcp.printStackTrace();
    }
    }
  }

  _cmapServerEmailAddress = null;
  tmpStr = _configured_cmapServerEmailAddress;
  if ( tmpStr != null )
  {
    tmpStr = tmpStr.trim();
    if ( ! tmpStr.equals("") )
    {
      _cmapServerEmailAddress = tmpStr;
    }
  }

  _cmapServerStatusRecipients = null;
  tmpStr = _configured_cmapServerStatusRecipients;
  if ( tmpStr != null )
  {
    tmpStr = tmpStr.trim();
    if ( ! tmpStr.equals("") )
    {
      // The value was trimmed above, so " a , b," becomes "a , b," and splits into ["a ", " b"]
      // because split drops trailing empty strings; trimming then gives [a, b], while "a,,b" keeps
      // an empty middle entry.
      _cmapServerStatusRecipients = tmpStr.split( "," );
      for ( int i = 0;  i < _cmapServerStatusRecipients.length;  i++ )
      {
        _cmapServerStatusRecipients[i] = _cmapServerStatusRecipients[i].trim();
      }
    }
  }

  _smtpAuthenticationUserId = null;
  tmpStr = _configured_smtpAuthenticationUserId;
  if ( tmpStr != null )
  {
    tmpStr = tmpStr.trim();
    if ( ! tmpStr.equals("") )
    {
      _smtpAuthenticationUserId = tmpStr;
    }
  }

  _smtpAuthenticationPassword = null;
  tmpStr = _configured_smtpAuthenticationPassword;
  if ( tmpStr != null )
  {
    tmpStr = tmpStr.trim();
    if ( ! tmpStr.equals("") )
    {
      _smtpAuthenticationPassword = tmpStr;
    }
  }
  
  // Credentials are all or nothing: if only one of user id and password is set, both are cleared,
  // so sendMessage passes null for both.
  if ( (_smtpAuthenticationUserId != null) && (_smtpAuthenticationPassword != null) )
  {
    // OK. use authentication.
  }
  else
  {
    _smtpAuthenticationUserId = null;
    _smtpAuthenticationPassword = null;
  }
  
  _anyEmailEnabled = true;                    // all admin email is enabled until determined otherwise.
  _cmapServerStatusEmailEnabled = true;       // status email is enabled until determined otherwise.
  _permissionsEmailEnabled = true;
  _dtNotificationEmailEnabled = true;
  
  // Host, sender address and a positive port are required for every kind of email; recipients
  // matter only for status mail.
  if ( (_smtpHost == null) || (_cmapServerEmailAddress == null) || (_smtpPort <= 0) || (_smtpPort < 0) )
  {
    // Not enough info to enable:
    //   - cmapserver status mail
    //   - recover passwords mail
    //   - discussion threads notification mail.
    setMisconfigurationMessage();
    _anyEmailEnabled = false;
    _cmapServerStatusEmailEnabled = false;
    _permissionsEmailEnabled = false;
    _dtNotificationEmailEnabled = false;
    System.out.println(funcname + "Warning!!!! No email can be sent by this CmapServer because " + getMisconfigurationMessage());
  }
  else   // Some info supplied already, at least. Now determine whether enough info was supplied so that the CmapServer's config file
         //   can be presumed not to be mis-configured.
  {
    // Permissions and discussion-thread mail stay enabled here because their recipients come from
    // the caller; only the status sender and sendMailWithAttachments, which both test
    // _cmapServerStatusEmailEnabled, are blocked, and _anyEmailEnabled stays true.
    if (_cmapServerStatusRecipients == null)
    {
      // Some of the needed info was supplied, but without recipients no status mail can be sent.
      setMisconfigurationMessage();
      _cmapServerStatusEmailEnabled = false;
      System.out.println(funcname + "Warning!!!! No CmapServer status mail can be sent because " + getMisconfigurationMessage());
    }
    else
    {
      // Everything looks OK!!!  Send mail.
      printCmapServerEmailIsEnabled( "CmapMailer::initCmapMailer: " );
    }
  }
  // Read after the enable checks and not trimmed; a missing setting leaves null.
  _tlsProtocols = (String)settings.get("mail.smtp.ssl.protocols");
  
  // print all email strings.
  System.out.println( funcname + "After adjusting the values of the CmapMailer config parameters, the parameters look like this:" );

  // With no recipients, the null string and -1 make printParameters show "null" and "unknown".
  String recipientsStr = null;
  int length = -1;
  if ( _cmapServerStatusRecipients != null )
  {
    recipientsStr = Arrays.toString( _cmapServerStatusRecipients );
    length = _cmapServerStatusRecipients.length;
  }
  // Ports are printed as numbers, so a port that did not parse shows as "0";
  // Mailer.transportToString turns the transport code into text.
  printParameters( _smtpHost, String.valueOf(_smtpPort), String.valueOf(_smtpFallbackPort), Mailer.transportToString( _smtpTransport ),
                   _smtpAuthenticationUserId, _smtpAuthenticationPassword, _cmapServerEmailAddress, recipientsStr, length );

  System.out.println( funcname + "_anyEmailEnabled == '" + _anyEmailEnabled + "'" );
  System.out.println( funcname + "_cmapServerStatusEmailEnabled == '" + _cmapServerStatusEmailEnabled + "'" );
  System.out.println( funcname + "_permissionsEmailEnabled == '" + _permissionsEmailEnabled + "'" );
  System.out.println( funcname + "_dtNotificationEmailEnabled == '" + _dtNotificationEmailEnabled + "'" );

  System.out.println( funcname + "_tlsProtocols == " + _tlsProtocols );

}    // initCmapMailer()


/**
 * Collects one clause per failed check in a fixed order (host, port, transport, sender address,
 * recipients) and joins them with ", and ". Example: with the host unset and port 0 the text is
 * "mail.smtp.host is not set, and mail.smtp.port is set to 0 but it must be > 0". The generic text
 * at the end is used only if no check fails; init calls this only after one of these checks has
 * failed.
 */
private static void setMisconfigurationMessage()
{
  int NUM_POSSIBLE_ERRORS = 5;

  _misconfigurationMessage = null;
  String[] msg = new String[NUM_POSSIBLE_ERRORS];
  for ( int i = 0;  i < NUM_POSSIBLE_ERRORS;  i++ )
  {
    msg[i] = null;
  }

  if ( _smtpHost == null ){
    msg[0] = "mail.smtp.host is not set";
  }

  if ( _smtpPort <= 0 ){
    msg[1] = "mail.smtp.port is set to " + _smtpPort + " but it must be > 0";
  }

  // This clause can appear next to the real cause even though init's enable checks do not test the
  // transport.
  if ( _smtpTransport < 0 )
  {
    msg[2] = "mail.smtp.transport must be set to either NORMAL or SSL or TLS";
  }

  if ( _cmapServerEmailAddress == null ){
    msg[3] = "mail.cmapserver.email.address is not set";
  }

  if ( _cmapServerStatusRecipients == null ){
    msg[4] = "no list of email addresses was supplied for the configuration parameter " + 
             "mail.cmapserver.status.recipients";
  }

  for ( int i = 0;  i < NUM_POSSIBLE_ERRORS;  i++ )
  {
    if (msg[i] != null){
      if ( _misconfigurationMessage == null )
      {
        _misconfigurationMessage = msg[i];
      }
      else{
          _misconfigurationMessage = _misconfigurationMessage + ", and " + msg[i];
      }
    }
  }

  if ( _misconfigurationMessage == null ){
    _misconfigurationMessage = "one of the configuration parameters beginning with \"mail.\" is not set properly.";
  }
}

private static String getMisconfigurationMessage()
{
  return _misconfigurationMessage;
}

/**
* @return false if the message could not be sent.
*/
public static boolean sendCmapServerStatusEmail( String subject, String statusMessage )
{
    String funcname = "CmapMailer::sendCmapServerStatusEmail: ";
    
    // recipientsList is used only in the disabled warning; "anybody" covers the case of no
    // configured recipients, which is itself a reason status mail is disabled.
    String recipientsList = null;
    if (_cmapServerStatusRecipients == null){
      recipientsList = "anybody";
    }
    else{
      recipientsList = Arrays.toString( _cmapServerStatusRecipients );
    }
    
    if ( ! _cmapServerStatusEmailEnabled )
    {
      System.out.println( funcname + "WARNING: This CmapServer cannot send any status messages to " + recipientsList + 
                          " because " + getMisconfigurationMessage() );
      return false;
    }
    
  // The message goes out with the _cmapServerStatusSubject set by init and with no attachments;
  // when sendMessage returns false the recipient list is logged before returning false.
  if ( ! sendMessage( _cmapServerStatusRecipients, _cmapServerEmailAddress, _cmapServerStatusSubject, statusMessage, (String[]) null ) )
  {
    reportSendCmapServerStatusFailed( _cmapServerStatusRecipients );
    return false;
  }

    return true;
}    // sendCmapServerStatusEmail()



/**
 * Sends one message to a single address given by the caller, with the caller's subject; returns
 * false after logging when permissions email is disabled or the send fails.
 */
public static boolean sendUserPasswordsAndPermissionsEmail
    ( String to, String subject, String messageContainingPermissions )
{
  String funcname = "CmapMailer::sendUserPasswordsAndPermissionsEmail: ";

  if ( ! _permissionsEmailEnabled )
  {
    System.out.println( funcname + "WARNING: Email user '" + to + "' requested his/her password to a folder on the CmapServer, \n"
                        + " but sending emails on this CmapServer will fail because because " + getMisconfigurationMessage() );
    return false;
  }
  
  // The address is wrapped in a one-element array because sendMessage takes a recipient list.
  if ( ! sendMessage(new String[]{to}, _cmapServerEmailAddress, subject, messageContainingPermissions, (String[]) null) )
  {
    reportSendUserPasswordsAndPermissionsFailed( to );
    return false;
  }

  return true;
}

/**
* @return false if the message could not be sent.
*/
public static boolean sendDTNotificationEmail( String[] recipients, String subject, String notificationMessage )
{
    String funcname = "CmapMailer::sendDTNotificationEmail: ";

  // Recipients come from the caller, so this works even when no status recipients were configured;
  // a null array prints as "null" in the warning.
  if ( ! _dtNotificationEmailEnabled )
  {
    System.out.println( funcname + "WARNING: The CmapServer cannot send a Discussion Thread notification message to " +
                       Arrays.toString(recipients) + " because " + getMisconfigurationMessage() );
    return false;
  }
  
  // Sent with the _dtNotificationSubject set by init and no attachments.
  if ( ! sendMessage(recipients, _cmapServerEmailAddress, _dtNotificationSubject, notificationMessage, (String[]) null) )
  {
    reportSendDTNotificationFailed( recipients );
    return false;
  }
    return true;
}

/** Sends a message with the given files attached; it is sent only while status email is enabled. */
public static boolean sendMailWithAttachments( String[] recipientsList, String subject, String message, String[] files )
{
  String funcname = "CmapMailer::sendMailWithAttachments: ";

  if ( ! _cmapServerStatusEmailEnabled )
  {
    System.out.println( funcname + "WARNING: This CmapServer cannot send any status messages to " + Arrays.toString( recipientsList ) + 
                        " because " + getMisconfigurationMessage() );
    return false;
  }
    
  // files is passed on as the attachment list; the other senders pass null in this position.
  if ( ! sendMessage(recipientsList, _cmapServerEmailAddress, subject, message, files) )
  {
    reportSendMailWithAttachmentsFailed( recipientsList );
    return false;
  }

  return true;
}


/**
 * Every public sender goes through here, so the host, ports, transport, credentials and TLS
 * protocols are always those left by the last init; before any init the enable flags are false and
 * no sender gets this far.
 */
private static boolean sendMessage( String[] recipients, String from, String subject, String message, String[] files )
{
  return Mailer.sendMessage( _smtpHost, _smtpPort, _smtpFallbackPort, recipients, from, subject, message, _smtpTransport, _smtpAuthenticationUserId,
                                      _smtpAuthenticationPassword, files, _tlsProtocols );
}



/**
 * Each report method only prints a warning line; the caller still returns false itself.
 */
private static void reportSendCmapServerStatusFailed( String[] recipientList )
{
  String funcname = "CmapMailer::reportSendCmapServerStatusFailed: ";

  System.out.println( funcname + "WARNING: Failed to send status message email to " + Arrays.toString( recipientList ) );
}

private static void reportSendUserPasswordsAndPermissionsFailed( String recipient )
{
    String funcname = "CmapMailer::reportSendUserPasswordsAndPermissionsFailed: ";

    System.out.println( funcname + "WARNING: Failed to send passwords/permissions email to " + recipient );
}

private static void reportSendMailWithAttachmentsFailed( String[] recipientList )
{
    String funcname = "CmapMailer::reportSendMailWithAttachmentsFailed: ";

  System.out.println( funcname + "WARNING: Failed to send CmapServer logfiles to " + Arrays.toString( recipientList ) );
}

private static void reportSendDTNotificationFailed( String[] recipientList )
{
    String funcname = "CmapMailer::reportSendDiscussionThreadNotificationFailed: ";

  System.out.println( funcname + "WARNING: Failed to send Discussion Thread notification email to " + Arrays.toString( recipientList ) );
}

private static void printMisconfigurationMessage()
{
  String funcname = "CmapMailer::printMisconfigurationMessage: ";
  
  // Before any check has failed the message is null, and the line prints "null".
  System.out.println( funcname + getMisconfigurationMessage() );
}

/**
 * The password argument is left out of the output, which only notes that it is not printed; a
 * numberOfRecipients below 0 prints "unknown".
 */
private static void printParameters( String smtpHost, String smtpPort, String smtpFallbackPort, String smtpTransport,
                                    String smtpAuthenticationUserId, String smtpAuthenticationPassword,
                                    String cmapServerEmailAddress, String cmapServerStatusRecipients, int numberOfRecipients )
{
  String funcname = "CmapMailer::printParameters: ";

  String numberOfRecipientsStr = "unknown";
  if ( numberOfRecipients >= 0 ){
    numberOfRecipientsStr = String.valueOf(numberOfRecipients);
  }
  
  System.out.println
      (
       funcname + "smtpHost == '" + smtpHost + "'\n" + 
       funcname + "smtpPort == '" + smtpPort + "'\n" + 
       funcname + "smtpFallbackPort == '" + smtpFallbackPort + "'\n" + 
       funcname + "smtpTransport == '" + smtpTransport + "'\n" + 
       funcname + "smtpAuthenticationUserId == '" + smtpAuthenticationUserId + "'\n" + 
       funcname + "smtpAuthenticationPassword will not be printed.\n" + 
       funcname + "cmapServerEmailAddress == '" + cmapServerEmailAddress + "'\n" + 
       funcname + "cmapServerStatusRecipients[] == '" + cmapServerStatusRecipients + "'\n" +
       funcname + "cmapServerStatusRecipients[].length == '" + numberOfRecipientsStr + "'\n"
      );
}

private static void printCmapServerEmailIsEnabled( String funcname )
{
  System.out.println( funcname + "===========================================" );
  System.out.println( funcname + "*" );
  System.out.println( funcname + "*" );
  System.out.println( funcname + "*" );
  System.out.println( funcname + "* All CmapServer email is enabled." );
  System.out.println( funcname + "*" );
  System.out.println( funcname + "*" );
  System.out.println( funcname + "*" );
  System.out.println( funcname + "===========================================" );
}


}    // class CmapMailer
