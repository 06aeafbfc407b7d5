package us.quadenia.mail;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;

import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.naming.NamingEnumeration;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.spi.NamingManager;

/**
 * Sends plain-text mail, optionally with attached files, through an SMTP server (JavaMail).
 *
 * Transports: NORMAL (plain SMTP, upgraded with STARTTLS when the server offers it), SSL (SMTP
 * over SSL) and TLS (SMTP that must switch to TLS with STARTTLS). Without a configured SMTP
 * host, mail goes to the host named by the system property mail.smtp.host, or else straight to
 * the mail exchanger (DNS MX record) of the recipient's domain.
 */
public class Mailer {

    public static final int NORMAL = 0;
    public static final int SSL = 1;
    public static final int TLS = 2;

    public static final int DEFAULT_SMTP_PORT = 25;
    public static final int DEFAULT_SSL_PORT = 465;
    public static final int DEFAULT_SUBMISSION_PORT = 587;

    /** Connection and read timeout, in milliseconds. */
    public static final int TIMEOUT = 60000;

    /** "normal", "ssl" or "tls" for the transport constants; "unset" for anything else. */
    public static String transportToString(int transport) {
        switch (transport) {
            case NORMAL: return "normal";
            case SSL: return "ssl";
            case TLS: return "tls";
            default: return "unset";
        }
    }

    /**
     * Sends message to one recipient without a configured SMTP server: through the host in the
     * system property mail.smtp.host (port mail.smtp.port, default 25), or else through the mail
     * exchanger of the recipient's domain. Failures are printed; returns whether it was sent.
     */
    public static boolean sendMessage(String to, String from, String subject, String message) {
        String host = System.getProperty("mail.smtp.host");
        int port = DEFAULT_SMTP_PORT;
        // A property that is blank or only spaces counts as unset, so mail then goes straight to
        // the recipient's mail exchanger.
        if (host == null || host.trim().length() == 0) {
            // The domain is the text after the last '@'. An address without '@' cannot be routed
            // and is refused before any connection.
            int at = to.lastIndexOf('@');
            if (at < 0) {
                System.out.println("Mailer: no domain in address " + to);
                return false;
            }
            // MX delivery always uses port 25; mail.smtp.port is read only when mail.smtp.host is
            // set.
            host = findMailExchanger(to.substring(at + 1).trim());
        } else {
            host = host.trim();
            // Integer.getInteger gives the default when the property is missing or not a number.
            port = Integer.getInteger("mail.smtp.port", DEFAULT_SMTP_PORT).intValue();
        }
        // A fallbackPort of 0 means a failure is not retried on another port.
        return sendMessage(host, port, 0, new String[] {to}, from, subject, message, NORMAL, null, null, null, null);
    }

    /**
     * Sends message to the recipients through the SMTP server host:port, as plain SMTP, with the
     * given files attached (files may be null). Returns whether it was sent.
     */
    public static boolean sendMessage(String host, int port, String[] to, String from, String subject,
                                      String message, String[] files) {
        return sendMessage(host, port, 0, to, from, subject, message, NORMAL, null, null, files, null);
    }

    /**
     * Sends message to the recipients through the SMTP server host at port (0 for the
     * transport's usual port), trying fallbackPort (if not 0) when port fails.
     *
     * @param transport NORMAL, SSL or TLS
     * @param userId user to authenticate as, or null for no authentication
     * @param files paths of files to attach, or null
     * @param tlsProtocols space-separated SSL/TLS protocols to allow (such as "TLSv1.2 TLSv1.3"),
     *        or null for the platform's defaults
     * @return whether the message was accepted by the server; failures are printed
     */
    public static boolean sendMessage(String host, int port, int fallbackPort, String[] to, String from,
                                      String subject, String message, int transport, String userId,
                                      String password, String[] files, String tlsProtocols) {
        // A port of 0 or below picks the transport's usual port: SSL gives 465, TLS gives 587, and
        // NORMAL or any other value gives 25.
        if (port <= 0)
            port = (transport == SSL) ? DEFAULT_SSL_PORT : (transport == TLS ? DEFAULT_SUBMISSION_PORT : DEFAULT_SMTP_PORT);
        try {
            send(host, port, to, from, subject, message, transport, userId, password, files, tlsProtocols);
            return true;
        } catch (MessagingException xcp) {
            System.out.println("Mailer: cannot send mail through " + host + ":" + port + ": " + xcp.getMessage());
            // A retry on the port that just failed would repeat the same failure, so there is no
            // second try then. The stack trace is printed only for the last failed attempt.
            if (fallbackPort <= 0 || fallbackPort == port) {
                xcp.printStackTrace();
                return false;
            }
        }
        // Reached only after the first port failed and a different fallback port was given.
        try {
            send(host, fallbackPort, to, from, subject, message, transport, userId, password, files, tlsProtocols);
            return true;
        } catch (MessagingException xcp) {
            System.out.println("Mailer: cannot send mail through " + host + ":" + fallbackPort + ": " + xcp.getMessage());
            xcp.printStackTrace();
            return false;
        }
    }

    private static void send(String host, int port, String[] to, String from, String subject, String text,
                             int transport, final String userId, final String password, String[] files,
                             String tlsProtocols) throws MessagingException {
        // SSL uses the "smtps" protocol, so every property goes under "mail.smtps." rather than
        // "mail.smtp.". JavaMail reads only the prefix of the protocol in use.
        String protocol = (transport == SSL) ? "smtps" : "smtp";
        String p = "mail." + protocol + ".";
        Properties props = new Properties();
        // Transport.send picks its transport by address type. This mapping makes internet
        // addresses use smtps for SSL instead of plain smtp.
        props.put("mail.transport.protocol.rfc822", protocol);
        props.put(p + "host", host);
        props.put(p + "port", String.valueOf(port));
        props.put(p + "connectiontimeout", String.valueOf(TIMEOUT));
        props.put(p + "timeout", String.valueOf(TIMEOUT));
        props.put(p + "writetimeout", String.valueOf(TIMEOUT));
        // With TLS, starttls.required makes the send fail when the server does not offer STARTTLS.
        // With NORMAL, the connection is upgraded when STARTTLS is offered and stays plain
        // otherwise.
        if (transport == TLS) {
            props.put(p + "starttls.enable", "true");
            props.put(p + "starttls.required", "true");
        } else if (transport == NORMAL) {
            props.put(p + "starttls.enable", "true");
        }
        // The server's host name is checked against its certificate only for SSL and TLS.
        if (transport == SSL || transport == TLS)
            props.put(p + "ssl.checkserveridentity", "true");
        // Commas are accepted as separators: "TLSv1.2,TLSv1.3" becomes "TLSv1.2 TLSv1.3", the
        // space-separated form JavaMail reads. A blank value keeps the platform's protocols.
        if (tlsProtocols != null && tlsProtocols.trim().length() > 0)
            props.put(p + "ssl.protocols", tlsProtocols.trim().replace(',', ' '));

        Authenticator auth = null;
        // An empty userId counts as no authentication. A null password is sent as an empty one.
        if (userId != null && userId.length() > 0) {
            props.put(p + "auth", "true");
            auth = new Authenticator() {
                protected PasswordAuthentication getPasswordAuthentication() {
                    return new PasswordAuthentication(userId, password == null ? "" : password);
                }
            };
        }
        // Session.getInstance, unlike getDefaultInstance, gives this call its own properties, so
        // host, port and transport settings do not carry over between sends.
        Session session = Session.getInstance(props, auth);

        MimeMessage msg = new MimeMessage(session);
        msg.setFrom(new InternetAddress(from));
        msg.setRecipients(Message.RecipientType.TO, toAddresses(to));
        msg.setSubject(subject, "UTF-8");
        msg.setSentDate(new Date());
        // Without attachments the message is a single text part. Otherwise the text comes first,
        // followed by the files in the order given.
        if (files == null || files.length == 0) {
            msg.setText(text, "UTF-8");
        } else {
            Multipart mp = new MimeMultipart();
            MimeBodyPart body = new MimeBodyPart();
            body.setText(text, "UTF-8");
            mp.addBodyPart(body);
            for (int i = 0; i < files.length; i++) {
                MimeBodyPart part = new MimeBodyPart();
                try {
                    // A missing or unreadable file becomes a MessagingException, so it is reported
                    // like a send failure and nothing is sent.
                    part.attachFile(new File(files[i]));
                } catch (java.io.IOException xcp) {
                    throw new MessagingException("cannot attach " + files[i], xcp);
                }
                mp.addBodyPart(part);
            }
            msg.setContent(mp);
        }
        msg.saveChanges();
        Transport.send(msg);
    }

    /**
     * Each entry may hold several comma-separated addresses, and all of them become recipients.
     * Bad syntax throws AddressException, a MessagingException, so sendMessage returns false.
     */
    private static InternetAddress[] toAddresses(String[] to) throws AddressException {
        List<InternetAddress> list = new ArrayList<InternetAddress>();
        for (int i = 0; i < to.length; i++) {
            InternetAddress[] parsed = InternetAddress.parse(to[i]);
            for (int j = 0; j < parsed.length; j++)
                list.add(parsed[j]);
        }
        return list.toArray(new InternetAddress[0]);
    }

    /**
     * The preferred mail exchanger of domain (lowest MX preference), or the domain itself when it
     * has no MX record or DNS cannot be asked.
     */
    static String findMailExchanger(String domain) {
        try {
            // Uses the JNDI DNS provider. A null context means no such provider, and the domain
            // itself is then used.
            DirContext dns = (DirContext) NamingManager.getURLContext("dns", new Hashtable());
            if (dns != null) {
                try {
                    Attributes attrs = dns.getAttributes("dns:/" + domain, new String[] {"MX"});
                    Attribute mx = attrs.get("MX");
                    String best = null;
                    int bestPref = Integer.MAX_VALUE;
                    if (mx != null) {
                        for (NamingEnumeration e = mx.getAll(); e.hasMore();) {
                            // An MX value reads "preference host", for example "10
                            // mx1.example.com." gives preference 10. The lowest preference wins,
                            // and on a tie the first record is kept.
                            String[] parts = e.next().toString().trim().split("\\s+");
                            if (parts.length < 2)
                                continue;
                            // A preference that is not a number ends the whole lookup in the catch
                            // below, which returns the domain itself.
                            int pref = Integer.parseInt(parts[0]);
                            if (pref < bestPref) {
                                bestPref = pref;
                                best = parts[1];
                            }
                        }
                    }
                    // Drops the DNS root dot: "mx1.example.com." becomes "mx1.example.com".
                    if (best != null)
                        return best.endsWith(".") ? best.substring(0, best.length() - 1) : best;
                } finally {
                    dns.close();
                }
            }
        } catch (Exception xcp) {
            // Any failure (no provider, unknown domain, bad record) falls back to delivering to
            // the domain name itself.
            System.out.println("Mailer: MX lookup for " + domain + " failed: " + xcp.getMessage());
        }
        return domain;
    }
}
