/*
 * Creates, checks and opens MBX mailbox files. create writes a fresh 2048-byte header area only
 * when no file exists yet. isValid checks the fixed 25-byte prefix at the offsets that
 * MBXMailbox's header reader parses. getMailbox opens a mailbox that scans the file straight away.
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

public class MBXMailboxFactory implements MailboxFactory, MBXConstants{

    /**
     * Returns false without touching an existing file. The new header holds the current time as
     * UID validity and a last UID of zero, so the first append assigns UID 1.
     */
    public boolean create(String mailboxName)
    throws FileNotFoundException , UnsupportedEncodingException , IOException{

        boolean created = false;
        LineOutputStream mailboxStream = null;

        if (!new File(mailboxName).exists()){

            try{

                mailboxStream = LineOutputStream.getCRLFOutputStream(new FileOutputStream(mailboxName , false));

                Date now = new Date();

                StringBuffer sb = new StringBuffer();
                sb.append("*mbx*");
                sb.append("\r\n");
                sb.append(IntegerFormatter.to8DigitHexString(now.getTime()));
                sb.append("00000000");
                sb.append("\r\n");

                String mailboxContents = sb.toString();

                byte[] content = mailboxContents.getBytes("US-ASCII");
                // A new array is zero-filled, so every byte after the header text, up to 2048, is
                // zero.
                byte[] buf = new byte[2048];

                System.arraycopy(content , 0 , buf , 0 , content.length);
                Arrays.fill(buf, content.length, buf.length - content.length , (byte) 0);

                mailboxStream.write(buf);

                created = true;
            }
            finally{

                if (mailboxStream != null){
                    mailboxStream.close();
                }
            }
        }

        return created;
    }

    public boolean isValid(String mailboxName)
    throws FileNotFoundException , IOException{

        boolean valid = false;
        FileInputStream mbxMailboxFile = null;
        try{
            File mbxFile = new File(mailboxName);
            //The header area alone takes 2048 bytes

            if (mbxFile.exists() && mbxFile.length() >= 2048){

                //Header starts with *mbx*CRLF, then 16 hex digits (UID validity and last UID) and CRLF
                byte[] buf = new byte[25];

                mbxMailboxFile = new FileInputStream(mailboxName);
                int bread = mbxMailboxFile.read(buf);

                // A read shorter than 25 bytes fails the check.
                if (bread == buf.length && buf[0] == '*' && buf[1] == 'm' &&
                                           buf[2] == 'b' && buf[3] == 'x' &&
                                           buf[4] == '*' && buf[5] == '\r' &&
                                           buf[6] == '\n'){
                    valid = true;

                    // Bytes 7 to 22 are the two hex fields that MBXMailbox.readHeader parses.
                    for (int i = 7; valid && i <= 22; i++){
                        valid = IntegerFormatter.isHexDigit((char)buf[i]);
                    }

                    if (valid){
                        valid = buf[23] == '\r' && buf[24] == '\n';
                    }
                }
            }
        }
        finally{
            if (mbxMailboxFile != null){
                mbxMailboxFile.close();
            }
        }

        return valid;
    }

    public Mailbox getMailbox(String mailboxName)
    throws FileNotFoundException , IOException{

        // The mailbox scans the file in its constructor, so I/O errors show up here.
        return new MBXMailbox(mailboxName , this);
    }
}
