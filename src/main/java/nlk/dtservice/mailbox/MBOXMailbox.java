package nlk.dtservice.mailbox;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Date;

import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.MimeMessage;

/**
 * Keeps messages in one mbox file, each starting with a "From " line after a blank line. An
 * in-memory index of message offsets and Message-IDs is rebuilt whenever the file's size or
 * modification time differs from the values cached here.
 */
public class MBOXMailbox implements Mailbox, MBOXConstants {

    public static final char QUOTE_CHAR = '>';

    private MBOXMailboxFactory factory;

    private long lastModifiedTime = 0;

    private long mailboxFileSize = 0;

    private String mailboxName;

    private MailboxStructure structure;

    public MBOXMailbox(String mailboxName, MBOXMailboxFactory factory) throws FileNotFoundException, IOException {

        String methodName = "[MBOXMailbox constructor]";

        System.out.println(methodName + " Entering");
        this.mailboxName = mailboxName;
        this.factory = factory;
        // The structure is loaded before size and time are recorded, so a change made while
        // loading shows up as a mismatch on the next call to verifyConsistency.
        this.structure = loadStructure();

        File f = new File(this.mailboxName);
        this.lastModifiedTime = f.lastModified();
        this.mailboxFileSize = f.length();

        System.out.println(methodName + " Exiting");
    }

    /*
     * (non-Javadoc)
     * @see nlk.dtservice.mailbox.Mailbox#append(javax.mail.internet.MimeMessage)
     */
    @Override
    public synchronized boolean append(MimeMessage msg) throws MessagingException, FileNotFoundException, IOException {

        boolean appended = false;
        String methodName = "[append]";

        System.out.println(methodName + " Entering");

        // Verifying my mailbox is up to date
        verifyConsistency();

        if(msg != null) {

            if(this.factory.isValid(this.mailboxName)) {

                ByteArrayOutputStream messageStream = new ByteArrayOutputStream();
                LineOutputStream lineMessageStream = LineOutputStream.getLFOutputStream(messageStream);
                msg.writeTo(lineMessageStream);
                lineMessageStream.close();

                // Any "From " that follows a blank line inside the message gets a '>' prefix, so
                // the scan in getNextMessagePos cannot mistake it for the start of a new message.
                byte[] msgBuf = quoteFrom_(messageStream.toByteArray());

                RandomAccessFile mailboxStream = null;

                try {

                    Date now = new Date();
                    mailboxStream = new RandomAccessFile(this.mailboxName, "rw");

                    // Appending to end
                    mailboxStream.seek(this.mailboxFileSize);

                    // Writing "From " line
                    mailboxStream.write("From ".getBytes("US-ASCII"));
                    mailboxStream.write("MAILER-DAEMON".getBytes("US-ASCII"));
                    mailboxStream.write(' ');
                    mailboxStream.write(LOCAL_DATE_FORMAT_WITH_TIME_ZONE.format(now).getBytes("US-ASCII"));
                    // End of line
                    mailboxStream.write('\n');

                    // Actual message
                    mailboxStream.write(msgBuf);

                    // Two new lines to end message
                    mailboxStream.write('\n');
                    // The trailing blank line is what getNextMessagePos looks for, "\n\nFrom ", to
                    // find where the next appended message begins.
                    mailboxStream.write('\n');

                    // Adding message to my internal structure
                    this.structure.add(this.mailboxFileSize, msg.getMessageID());

                    appended = true;

                } finally {

                    if(mailboxStream != null) {

                        mailboxStream.close();

                        File f = new File(this.mailboxName);
                        System.out.println(methodName + " Old file size " + this.mailboxFileSize + ", new file size " + f.length());
                        // Size and time are read back after close, so this process's own append
                        // does not trigger a reload on the next call.
                        this.mailboxFileSize = f.length();

                        System.out.println(methodName + " Old modified time " + this.lastModifiedTime + ", new modified time " + f.lastModified());
                        this.lastModifiedTime = f.lastModified();
                    }
                }

            } else {

                System.out.println(methodName + "NOT A MBOX FILE");
            }
        }

        System.out.println(methodName + " Exiting");

        return appended;
    }

    /*
     * (non-Javadoc)
     * @see nlk.dtservice.mailbox.Mailbox#delete(int)
     */
    @Override
    public synchronized boolean delete(int msgIndex) {

        // Marking message as deleted
        this.structure.setDeleted(msgIndex, true);

        return false;
    }

    /*
     * (non-Javadoc)
     * @see nlk.dtservice.mailbox.Mailbox#delete(java.lang.String)
     */
    @Override
    public synchronized boolean delete(String msgId) {

        // Marking message as deleted
        this.structure.setDeleted(msgId, true);

        return false;
    }

    /*
     * (non-Javadoc)
     * @see nlk.dtservice.mailbox.Mailbox#expunge()
     */
    @Override
    public synchronized void expunge() throws MessagingException, FileNotFoundException, IOException {

        RandomAccessFile mailboxFile = null;
        String methodName = "[MBOXMailbox.expunge]";

        // Verifying my mailbox is up to date
        verifyConsistency();

        mailboxFile = new RandomAccessFile(this.mailboxName, "rw");

        try {

            int i = 0;
            long currentPos = mailboxFile.length();
            // The index is one past loc from here on. After the loop, the entry at i-1 is the
            // first deleted message, or the last entry when none is deleted.
            MessageLocation loc = this.structure.get(i++); // Note the "++" here (this is on purpose)

            // Positioning at beginning of first deleted message
            while(i < this.structure.count() && !loc.deleted) {

                loc = this.structure.get(i++); // Note the "++" here (this is on purpose)
            }

            // When nothing is marked deleted, currentPos stays at the file length. Every later
            // message then fails the currentPos < position test, so the file is left as it is.
            if(loc != null && loc.deleted) {

                currentPos = loc.position;
            }

            System.out.println(methodName + " Positioning at beginning of first message " + currentPos);

            mailboxFile.seek(currentPos);

            // Reading through messages from beginning of storage
            while(i < this.structure.count()) {

                // Locating next not deleted message
                loc = this.structure.get(i++); // Note the "++" here (this is on purpose)

                // get() can return null once i passes the end of the index. The loop then ends
                // with loc null, so no further message is moved.
                while(loc != null && loc.deleted) {

                    loc = this.structure.get(i++); // Note the "++" here (this is on purpose)
                }

                if(loc == null){
                    System.out.println(methodName + " No more messages to expunge");
                }

                if(loc != null && currentPos < loc.position) {

                    System.out.println(methodName + " Must move message from " + loc.position + " up to " + currentPos);

                    // Positioning to beginning of message
                    mailboxFile.seek(loc.position);
                    // A negative size means the end was never recorded, so the message is taken to
                    // run to the end of the file.
                    if(loc.size < 0) {

                        loc.size = (int) (mailboxFile.length() - loc.position);
                    }

                    // Preparing buffer
                    byte[] msgBuf = new byte[loc.size];

                    // Reading message from file to buffer
                    int bread = mailboxFile.read(msgBuf, 0, msgBuf.length);

                    // If we did not get all of the message read some more
                    if(bread >= 0 && bread < msgBuf.length) {

                        int moreBytes = 0;
                        while(moreBytes >= 0 && bread >= 0 && bread < msgBuf.length) {

                            moreBytes = mailboxFile.read(msgBuf, bread, msgBuf.length - bread);
                            if(moreBytes > 0) {

                                bread += moreBytes;
                            }
                        }
                    }

                    // If we finally got the whole message, write it back to the file
                    if(bread == msgBuf.length) {

                        // Later messages are always at higher offsets than currentPos, so copying
                        // each one down never overwrites bytes that have not been read yet.
                        mailboxFile.seek(currentPos);
                        mailboxFile.write(msgBuf);
                    }

                    currentPos = mailboxFile.getFilePointer();
                }
            }

            // The freed space at the end of the file is cut off here. Clearing the structure
            // forces the next verifyConsistency to rescan, since every offset has shifted.
            mailboxFile.setLength(currentPos);
            this.structure = null; // This will force it to be rebuilt

        } finally {

            mailboxFile.close();
        }

        verifyConsistency();
    }

    /**
     * Returns the text after "Message-ID: " up to the end of that line, searching only between
     * msgIniPos and msgEndPos. The file pointer is restored afterwards; returns null when the
     * header is missing or the range is invalid.
     */
    private String findMessageId(RandomAccessFile mailboxFile, long msgIniPos, long msgEndPos) throws IOException {

        String id = null;

        if(msgIniPos < msgEndPos && msgIniPos < mailboxFile.length() && msgEndPos <= mailboxFile.length()) {

            long currentPosition = mailboxFile.getFilePointer();
            String methodName = "[findMessageId]";

            int size = (int) (msgEndPos - msgIniPos);
            // Buffer example: a 300-byte message uses a 300-byte buffer, while a 5000-byte message
            // uses 1024 bytes read in chunks.
            byte[] buf = new byte[1024 > size ? size : 1024];

            int count = 0;
            int carried = 0;
            int bread = 0;
            bread = mailboxFile.read(buf);

            // Looking thru the entire message, break if value was found
            while(id == null && bread >= 0 && count < size) {

                // count includes only new bytes. The carried bytes were already counted, so count
                // - filled is the buffer's start offset relative to msgIniPos.
                count += bread;

                // Bytes in the buffer: those carried over from the previous read plus the new ones
                int filled = carried + bread;

                int i = 0;
                long msgIdPos = -1;

                // Looking for secuence "Message-ID:"
                while(msgIdPos < 0 && i < filled - 12) {

                    if((buf[i] == 'M' || buf[i] == 'm') && new String(buf, i, 12, "US-ASCII").equalsIgnoreCase("Message-ID: ")) {

                        // Example: msgIniPos 100, count 1030, filled 1024, i 40 gives 100 + 6 + 40
                        // + 12 = 158, the first byte of the id value.
                        msgIdPos = msgIniPos + (count - filled) + i + 12L;

                    } else {

                        i++;
                    }
                }

                // Reading message ID if the secuence was found
                if(msgIdPos >= 0) {

                    mailboxFile.seek(msgIdPos);
                    id = mailboxFile.readLine();

                } else {

                    // Copying end of buffer to beginning in case secuence can be between buffers
                    int bSkip = (filled < 12 ? filled : 12);

                    System.arraycopy(buf, filled - bSkip, buf, 0, bSkip);
                    carried = bSkip;

                    // Reading more bytes
                    int length = (buf.length - bSkip < size - count ? buf.length - bSkip : size - count);
                    bread = mailboxFile.read(buf, bSkip, length);
                }
            }

            mailboxFile.seek(currentPosition);
        }

        return id;
    }

    /**
     * Returns the index of the 'F' in a "From " that follows "\n\n" plus any run of '>', or -1 if
     * there is none. Quoting inserts a '>' at that index, so ">From" becomes ">>From".
     */
    private int findNextFrom_(byte[] msg, int pos) {

        int nextPos = -1;
        while(nextPos < 0 && pos < msg.length - 6) {

            if(msg[pos] == '\n' && msg[pos + 1] == '\n') {

                // position if the string == "\n\nFrom "
                int p = pos + 2;
                while(p < msg.length && msg[p] == '>') {

                    p++;
                }

                if(msg.length - p >= 5) {

                    if(msg[p] == 'F' && msg[p + 1] == 'r' && msg[p + 2] == 'o' && msg[p + 3] == 'm' && msg[p + 4] == ' ') {

                        nextPos = p;
                    }
                }
            }

            pos++;
        }

        return nextPos;
    }

    /**
     * Like findNextFrom_, but only matches when at least one '>' comes before "From ". The
     * returned index points at the 'F', so the quote to drop is at pos-1.
     */
    private int findNextQuotedFrom_(byte[] msg, int pos) {

        int nextPos = -1;
        while(nextPos < 0 && pos < msg.length - 6) {

            if(msg[pos] == '\n' && msg[pos + 1] == '\n') {

                // position if the string == "\n\n>From "
                int p = pos + 2;
                while(p < msg.length && msg[p] == '>') {

                    p++;
                }

                if(msg.length - p >= 5) {

                    if(msg[p - 1] == '>' && msg[p] == 'F' && msg[p + 1] == 'r' && msg[p + 2] == 'o' && msg[p + 3] == 'm' && msg[p + 4] == ' ') {

                        nextPos = p;
                    }
                }
            }

            pos++;
        }

        return nextPos;
    }

    /*
     * (non-Javadoc)
     * @see nlk.dtservice.mailbox.Mailbox#getMessage(int)
     */
    @Override
    public synchronized MimeMessage getMessage(int msgIndex) throws MessagingException, FileNotFoundException, IOException {

        MimeMessage msg = null;

        // Verifying my mailbox is up to date
        verifyConsistency();

        MessageLocation location = this.structure.get(msgIndex);
        if(location != null) {

            msg = getMessage(location);
        }

        return msg;
    }

    private MimeMessage getMessage(MessageLocation location) throws FileNotFoundException, MessagingException, IOException {

        MimeMessage msg = null;

        if(location != null && location.position >= 0) {

            RandomAccessFile mailboxFile = null;

            try {

                mailboxFile = new RandomAccessFile(this.mailboxName, "r");
                mailboxFile.seek(location.position);
                if(location.size < 0) {

                    location.size = (int) (mailboxFile.length() - location.position);
                }

                // Moving to the first byte of the message (skippin the 'From mailer-daemon ... ' line)
                mailboxFile.readLine();
                long realIniPos = mailboxFile.getFilePointer();

                // If the initial position changes while interating position and size changes accordingly
                location.size = (int) (location.size - (realIniPos - location.position));
                location.position = realIniPos;

                byte[] msgBuf = new byte[location.size];
                int bread = mailboxFile.read(msgBuf, 0, msgBuf.length);

                // If we did not get all of the message read some more
                if(bread >= 0 && bread < msgBuf.length) {

                    int moreBytes = 0;
                    while(moreBytes >= 0 && bread >= 0 && bread < msgBuf.length) {

                        moreBytes = mailboxFile.read(msgBuf, bread, msgBuf.length - bread);
                        if(moreBytes > 0) {

                            bread += moreBytes;
                        }
                    }
                }

                // If we finally got the whole message, create a message from the buffer
                if(bread == msgBuf.length) {

                    // Unquoting "\n\n>From " ocurrences
                    msgBuf = unquoteFrom_(msgBuf);

                    // A MimeMessage is built only when every byte was read; a short read leaves
                    // the result null.
                    msg = new MimeMessage(Session.getInstance(System.getProperties()), new ByteArrayInputStream(msgBuf, 0, msgBuf.length));
                }

            } finally {

                if(mailboxFile != null) {

                    mailboxFile.close();
                }
            }
        }

        return msg;
    }

    /*
     * (non-Javadoc)
     * @see nlk.dtservice.mailbox.Mailbox#getMessage(java.lang.String)
     */
    @Override
    public synchronized MimeMessage getMessage(String msgId) throws MessagingException, FileNotFoundException, IOException {

        MimeMessage msg = null;

        // Verifying my mailbox is up to date
        verifyConsistency();

        MessageLocation location = this.structure.get(msgId);
        if(location != null) {

            msg = getMessage(location);
        }

        return msg;
    }

    /*
     * (non-Javadoc)
     * @see nlk.dtservice.mailbox.Mailbox#getMessageCount()
     */
    @Override
    public synchronized int getMessageCount() throws FileNotFoundException, MessagingException, IOException {

        // Verifying my mailbox is up to date
        verifyConsistency();

        return this.structure.count();
    }

    /**
     * Scans forward from the current pointer without moving it. Returns the offset of the 'F' in
     * the next "\n\nFrom ", or -1 at end of file.
     */
    private long getNextMessagePos(RandomAccessFile mailboxFile) throws IOException {

        long currentPos = mailboxFile.getFilePointer();
        // File position of the first byte in the buffer
        long bufPos = currentPos;
        long nextMsgPos = -1;

        byte[] buf = new byte[1024];
        int bread = mailboxFile.read(buf);

        // Looking thru the buffer until we find another "\n\nFrom " sequence
        while(bread >= 0 && nextMsgPos < 0) {

            // Looking for secuence "\n\nFrom "
            int i = 0;
            // The bound of bread - 6 checks every match that fits in the buffer. The 6-byte
            // carry below lets a match starting in the last six bytes be retried with the next read.
            while(nextMsgPos < 0 && i < bread - 6) {

                if(
                        buf[i] == '\n' &&
                        buf[i + 1] == '\n' &&
                        buf[i + 2] == 'F' &&
                        buf[i + 3] == 'r' &&
                        buf[i + 4] == 'o' &&
                        buf[i + 5] == 'm' &&
                        buf[i + 6] == ' ') {

                    // When the string "From " is found after two consecutive new lines it means a new message
                    // This is becasue if the message had any line starting with "From " it must have had it modified when writing it to file
                    nextMsgPos = bufPos + i + 2L;
                }

                i++;
            }

            if(nextMsgPos < 0) {

                // Copying end of buffer to beginning in case secuence can be between buffers
                int minLimit = Math.min(6, bread);
                System.arraycopy(buf, bread - minLimit, buf, 0, minLimit);
                // Example: bread 1024 gives a carry of 6, so bufPos moves ahead by 1018 and the
                // carried bytes start buf at their true file offset.
                bufPos += bread - minLimit;

                // Reading more bytes
                bread = mailboxFile.read(buf, minLimit, buf.length - minLimit);
                if(bread >= 0) {

                    bread += minLimit;
                }
            }
        }

        mailboxFile.seek(currentPos);
        return nextMsgPos;
    }

    private MailboxStructure loadStructure() throws FileNotFoundException, IOException {

        MailboxStructure structure = new MailboxStructure();
        String methodName = "[loadStructure]";

        System.out.println(methodName + " Entering");

        if(this.factory.isValid(this.mailboxName)) {

            System.out.println(methodName + " Valid MBOX Mailbox");

            RandomAccessFile mailboxFile = null;

            try {

                mailboxFile = new RandomAccessFile(this.mailboxName, "r");

                // Getting position of first message
                long nextMsgPos = getNextMessagePos(mailboxFile);
                // A message at offset 0 has no preceding "\n\n", so it is found by its leading
                // "From " and scanned below, starting from the unmoved pointer at 0.
                if(mailboxFile.length() >= 5) {

                    byte[] head = new byte[5];
                    mailboxFile.readFully(head);
                    mailboxFile.seek(0);
                    if("From ".equals(new String(head, "US-ASCII"))) {

                        nextMsgPos = 0;
                    }
                }
                System.out.println(methodName + " Position of next message " + nextMsgPos);
                if(nextMsgPos > 0) {

                    // Moving to the position the first message is found at
                    mailboxFile.seek(nextMsgPos);
                }

                while(nextMsgPos >= 0 && nextMsgPos < mailboxFile.length()) {

                    // Position where current message is located
                    long msgPos = nextMsgPos;

                    // Getting position of next message
                    nextMsgPos = getNextMessagePos(mailboxFile);
                    System.out.println(methodName + " Position of next message " + nextMsgPos);

                    // If there is no next message the current one ends at the end of the file
                    if(nextMsgPos < 0) {

                        nextMsgPos = mailboxFile.length();
                    }

                    // Reading message through RandomAccessFile and looking for its "Message-ID:" value 
                    System.out.println(methodName + " Reading Message located between [" + msgPos + ",  " + nextMsgPos + "]");
                    String id = findMessageId(mailboxFile, mailboxFile.getFilePointer(), nextMsgPos);
                    // Messages without a Message-ID are left out of the index, so indexes here
                    // count only messages that have one.
                    if(id != null) {

                        System.out.println(methodName + " Message-ID: " + id);
                        structure.add(msgPos, id);
                    }

                    // Moving to the position where next message is found at
                    mailboxFile.seek(nextMsgPos);
                }

            } finally {

                if(mailboxFile != null) {

                    mailboxFile.close();
                }
            }
        }

        System.out.println(methodName + " Exiting");

        return structure;
    }

    private byte[] quoteFrom_(byte[] msg) {

        ByteArrayOutputStream quotedOutputStream = null;

        int pos = 0;
        int lastPos = 0;

        // The test pos > 0 stops at -1, and also at 0, which can never come after "\n\n".
        for(pos = findNextFrom_(msg, pos); pos > 0 && pos < msg.length; pos = findNextFrom_(msg, pos)) {

            if(quotedOutputStream == null) {

                quotedOutputStream = new ByteArrayOutputStream();
            }

            // The text up to the 'F' is copied, then the '>' is written, and the rest continues
            // from the 'F'.
            quotedOutputStream.write(msg, lastPos, pos - lastPos);
            quotedOutputStream.write(QUOTE_CHAR);

            lastPos = pos;
        }

        if(quotedOutputStream != null) {

            quotedOutputStream.write(msg, lastPos, msg.length - lastPos);
            msg = quotedOutputStream.toByteArray();
        }

        return msg;
    }

    /*
     * (non-Javadoc)
     * @see nlk.dtservice.mailbox.Mailbox#undelete(int)
     */
    @Override
    public synchronized boolean undelete(int msgIndex) {

        // Marking message as not deleted
        this.structure.setDeleted(msgIndex, false);

        return false;
    }

    /*
     * (non-Javadoc)
     * @see nlk.dtservice.mailbox.Mailbox#undelete(java.lang.String)
     */
    @Override
    public synchronized boolean undelete(String msgId) {

        // Marking message as not deleted
        this.structure.setDeleted(msgId, false);

        return false;
    }

    private byte[] unquoteFrom_(byte[] msg) {

        ByteArrayOutputStream quotedOutputStream = null;

        int pos = 0;
        int lastPos = 0;

        // After the first match, any "From " after "\n\n" is unquoted, including unquoted ones.
        // This uses findNextFrom_ rather than findNextQuotedFrom_.
        for(pos = findNextQuotedFrom_(msg, pos); pos > 0 && pos < msg.length; pos = findNextFrom_(msg, pos)) {

            if(quotedOutputStream == null) {

                quotedOutputStream = new ByteArrayOutputStream();
            }

            // The byte just before pos, which is the '>', is dropped.
            quotedOutputStream.write(msg, lastPos, pos - lastPos - 1);

            lastPos = pos;
        }

        if(quotedOutputStream != null) {

            quotedOutputStream.write(msg, lastPos, msg.length - lastPos);
            msg = quotedOutputStream.toByteArray();
        }

        return msg;
    }

    private void verifyConsistency() throws FileNotFoundException, MessagingException, IOException {

        File f = new File(this.mailboxName);
        String methodName = "[verifyConsistency]";

        // A null structure, set by expunge, always forces a reload whatever the file's size or
        // time.
        if(this.structure == null || this.lastModifiedTime != f.lastModified() || this.mailboxFileSize != f.length()) {

            System.out.println(methodName + " Mailbox has been modified. Must Reload.");
            this.structure = loadStructure();
            this.lastModifiedTime = f.lastModified();
            this.mailboxFileSize = f.length();
        }
    }

}
