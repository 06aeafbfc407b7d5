package nlk.dtservice.notifier;

/**
 * Something that sends e-mail notifications to its users: the discussion thread, whose users choose
 * per-message notification (1), a daily digest (2) or the thread's default (3).
 */
public interface Notifier {

    /** Mails the message to the users whose notification setting is notificationType. */
    public void sendMessage(String subject, String msg, MailSender sender, int notificationType) throws Exception;

    /** Whether any user wants the daily digest. */
    public boolean shouldSendDailyDigest();
}
