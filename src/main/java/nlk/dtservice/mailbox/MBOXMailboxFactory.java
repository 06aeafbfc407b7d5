/*
 * Creates mbox files, recognises them, and opens them as MBOXMailbox objects. create seeds a new
 * file with one placeholder message whose first line is a "From MAILER-DAEMON" separator. isValid
 * reads the file's head, skips leading whitespace, and hands the first line to isValidString,
 * which accepts it only if it starts with "From " and ends in a recognised date layout. Mailboxes
 * returned by getMailbox call isValid again before they index the file or append to it.
 */
package nlk.dtservice.mailbox;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.Date;

public class MBOXMailboxFactory implements MailboxFactory, MBOXConstants {

    public MBOXMailboxFactory() { }

    /*
     * (non-Javadoc)
     * @see nlk.dtservice.mailbox.MailboxFactory#create(java.lang.String)
     */
    @Override
    public boolean create(String mailboxName) throws FileNotFoundException, UnsupportedEncodingException, IOException {

        boolean created = false;

        LineOutputStream mailboxStream = null;

        File mboxMailboxFile = new File(mailboxName);
        // An existing file is never overwritten; nothing is written and false is returned.
        if(!mboxMailboxFile.exists()) {

            try {

                mailboxStream = LineOutputStream.getLFOutputStream(new FileOutputStream(mailboxName, false));

                Date now = new Date();
                StringBuffer sb = new StringBuffer();

                // Line Beginning
                sb.append("From ");
                sb.append("MAILER-DAEMON");
                sb.append(' ');
                sb.append(LOCAL_DATE_FORMAT.format(now));
                sb.append('\n');

                // Date tag
                sb.append("Date: ");
                sb.append(RFC822_DATE_FORMAT.format(now));
                sb.append('\n');

                // From tag
                sb.append("From: ");
                sb.append("Mail System Internal Data");
                sb.append(' ');
                sb.append('<');
                sb.append("MAILER-DAEMON");
                sb.append('@');
                sb.append("LOCALHOST");
                sb.append('>');
                sb.append('\n');

                // Subject tag
                sb.append("Subject: ");
                sb.append("DON'T DELETE THIS MESSAGE -- FOLDER INTERNAL DATA");
                sb.append('\n');

                // X-IMAP tag
                sb.append("X-IMAP: ");
                // X-IMAP carries the creation time in milliseconds, passed through
                // IntegerFormatter, followed by a fixed zero field.
                sb.append(IntegerFormatter.to10DigitDecimalString(now.getTime()));
                sb.append(" 0000000000\n");

                // Status tag and empty line
                sb.append("Status: RO\n\n");

                // Message Body
                sb.append("This text is part of the internal format of your mail folder, and is not\na real message.  It is created automatically by the mail system software.\nIf deleted, important folder data will be lost, and it will be re-created\nwith the data reset to initial values.");
                sb.append('\n');

                // Empty line
                sb.append('\n');

                String mailboxContents = sb.toString();
                byte[] buf = mailboxContents.getBytes("US-ASCII");
                mailboxStream.write(buf);
                // created turns true only after the whole text is written; a write failure
                // propagates as IOException, and the finally block still closes the stream.
                created = true;

            } finally{

                if(mailboxStream != null) {

                    mailboxStream.close();
                }
            }
        }

        return created;
    }

    /*
     * (non-Javadoc)
     * @see nlk.dtservice.mailbox.MailboxFactory#isValid(java.lang.String)
     */
    @Override
    public boolean isValid(String mailboxName) throws FileNotFoundException, IOException {

        boolean valid = false;

        File mailboxFile = new File(mailboxName);
        FileInputStream mboxMailboxFile = null;

        if(mailboxFile.exists() && mailboxFile.isFile()) {

            try {

                mboxMailboxFile = new FileInputStream(mailboxFile);
                byte[] buf = new byte[1024];

                Arrays.fill(buf, 0, buf.length, (byte)0);
                // Reading one byte less than the zero-filled buffer leaves the last byte zero, so
                // the whitespace skip and the line-end scan in isValidString stop at a zero byte.
                // An empty file returns -1 and is rejected.
                int bytesRead = mboxMailboxFile.read(buf, 0, buf.length - 1);
                if(bytesRead >= 0) {

                    int pos = 0;
                    // c starts as '\n' so a first byte that is not whitespace counts as a line
                    // start. Otherwise c holds the last skipped byte, and only '\n' passes:
                    // "\r\nFrom " is accepted, but spaces before "From " on the first line are
                    // rejected.
                    char c = '\n';

                    while(buf[pos] == '\r' || buf[pos] == '\n' || buf[pos] == ' ' || buf[pos] == '\t') {

                        c = (char)(buf[pos] & 0xFF);
                        pos++;
                    }

                    if(c == '\n') {

                        valid = isValidString(buf, pos);
                    }
                }

            } finally {

                if(mboxMailboxFile != null) {

                    mboxMailboxFile.close();
                }
            }
        }

        return valid;
    }

    private boolean isValidString(byte[] buf, int s) {

        boolean valid = false;
        int ti = 0, zn;

        if(buf[s] == 'F' && buf[s + 1] == 'r' && buf[s + 2] == 'o' && buf[s + 3] == 'm' && buf[s + 4] == ' ') {

            int x = s + 5;
            while(buf[x] != 0 && buf[x] != '\n') {

                x++;
            }

            // A zero here means the first line did not end within the bytes read, so the file is
            // rejected.
            if(buf[x] != 0) {

                // A CR before the LF is dropped so CRLF and LF lines are measured the same way.
                if(buf[x - 1] == 13) {

                    x--;
                }

                // Only lines of 41 or more characters are checked for a trailing " remote from
                // <host>" suffix. The scan goes back to the last space, and if the twelve bytes
                // before it spell " remote from", x moves to the start of the suffix so the date
                // checks see the date as the line end.
                if(x - s >= 41) {

                    zn = -1;
                    while(buf[x + zn] != ' ') {

                        zn--;
                    }

                    if(
                            buf[x + zn - 1] == 'm' &&
                            buf[x + zn - 2] == 'o' &&
                            buf[x + zn - 3] == 'r' &&
                            buf[x + zn - 4] == 'f' &&
                            buf[x + zn - 5] == ' ' &&
                            buf[x + zn - 6] == 'e' &&
                            buf[x + zn - 7] == 't' &&
                            buf[x + zn - 8] == 'o' &&
                            buf[x + zn - 9] == 'm' &&
                            buf[x + zn - 10] == 'e' &&
                            buf[x + zn - 11] == 'r' &&
                            buf[x + zn - 12] == ' ') {

                        x += zn - 12;
                    }
                }

                // The date is matched by its spacing alone. ti becomes the offset from x of the
                // space ending the time field, chosen by whether the line ends in a year, a year
                // and a zone, or a zone and a year. Example "Www Mmm dd hh:mm:ss yyyy": x-5 is a
                // space and x-8 a colon, so ti is -5.
                if(x - s >= 27) {

                    if(buf[x - 5] == ' ') {

                        if(buf[x - 8] == ':') {

                            zn = 0;
                            ti = -5;
                        } else if(buf[x - 9] == ' ') {

                            ti = -9;
                            zn = -9;
                        } else if(buf[x - 11] == ' ' && (buf[x - 10] == '+' || buf[x - 10] == '-')) {

                            ti = -11;
                            zn = -11;
                        }
                    } else if(buf[x - 4] == ' ') {

                        if(buf[x - 9] == ' ') {

                            zn = -4;
                            ti = -9;
                        }
                    } else {

                        if(buf[x - 6] == ' ') {

                            if(buf[x - 11] == ' ' && (buf[x - 5] == '+' || buf[x - 5] == '-')) {

                                zn = -6;
                                ti = -11;
                            }
                        }
                    }

                    if(ti != 0) {

                        // With seconds (a second colon six back) ti moves 9 more, otherwise 6, to
                        // the space before the hour. In the example ti becomes -14, and spaces at
                        // x-14, x-17, x-21 and x-25 confirm the day, month and weekday fields; any
                        // mismatch resets ti to 0, meaning invalid.
                        if(buf[x + ti - 3] == ':') {

                            if(buf[x + ti - 6] == ':') {

                                ti -= 9;
                            } else {

                                ti -= 6;
                            }

                            if(buf[x + ti] != ' ' || buf[x + ti - 3] != ' ' || buf[x + ti - 7] != ' ' || buf[x + ti - 11] != ' ') {

                                ti = 0;
                            }
                        } else {

                            ti = 0;
                        }
                    }

                    valid = ti != 0;
                }
            }
        }

        return valid;
    }

    @Override
    public Mailbox getMailbox(String mailboxName) throws FileNotFoundException, IOException {
        // Each call builds a new MBOXMailbox, whose constructor reads and indexes the whole file.
        return new MBOXMailbox(mailboxName, this);
    }

}
