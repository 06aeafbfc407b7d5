package nlk.dtservice.notifier;

import nlk.util.CmapMailer;

/**
 * Thin wrapper that hands discussion thread notifications to CmapMailer; exceptions from the
 * mailer propagate to the caller.
 */
public class MailSender {
    /** class constructor **/
    public MailSender () {
    }


    /** method to send email to the specified recipients with the specified message **/
    public void sendMail (String subject, String msg, String[] recipients) throws Exception {
        CmapMailer.sendDTNotificationEmail (recipients, subject, msg);
    }
}
