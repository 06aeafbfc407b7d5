/*
 * Reads and writes a single mailbox file in the MBX layout: a 2048-byte header area that starts
 * with a signature, the UID validity and the last assigned UID in hex, followed by records. Each
 * record is a text line holding the date, the decimal size, the flag digits and a hex UID,
 * followed by the message in CRLF form. loadStructure walks the records once and builds a
 * MailboxStructure of start offsets, reachable by index and by Message-ID, and later reads go
 * straight to those offsets. The file length and modification time recorded here are the shared
 * state that keeps that structure valid: verifyConsistency rebuilds it whenever either differs
 * from the disk, and append and expunge refresh or discard them after they write. Deleting only
 * sets in-memory marks, and expunge removes the marked records by moving later records down and
 * truncating the file. All public methods other than the constructor are synchronized on the
 * instance, which also guards the unsynchronized structure.
 */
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

public class MBXMailbox implements Mailbox, MBXConstants {

    /**
     * Checks the file signature before each scan and append.
     */
    private MBXMailboxFactory factory = null;
    /**
     * Modification time and length as last seen after this instance's own load or write;
     * verifyConsistency compares them with the disk to notice changes made elsewhere.
     */
    private long lastModifiedTime = 0;
    private long mailboxFileSize = 0;
    private String mailboxName = null;
    /**
     * Record offsets by index and Message-ID; expunge sets it to null so the next
     * verifyConsistency rebuilds it.
     */
    private MailboxStructure structure = null;
    /**
     * Value from the header, or the time of the latest append; updateHeader writes it back.
     */
    private long uidValidity = 0;
    /**
     * Highest UID seen in the header or in any record line; append pre-increments it, so a last
     * UID of 5 gives the next message UID 6.
     */
    private long currentUID = 0;

    /**
     * Time and length are read after the scan because loadStructure may rewrite the header;
     * reading them later keeps the first verifyConsistency from reloading at once.
     */
    public MBXMailbox(String mailboxName , MBXMailboxFactory factory)
    throws FileNotFoundException , IOException{

        this.mailboxName = mailboxName;
        this.factory = factory;
        this.structure = loadStructure();
        File f = new File(this.mailboxName);
        this.lastModifiedTime = f.lastModified();
        this.mailboxFileSize = f.length();
    }

    /**
     * Writes the message as a new record at the recorded end of the file and returns true, or
     * returns false without writing when msg is null or the file fails the signature check.
     * verifyConsistency runs first so that mailboxFileSize, used as the write offset, matches the
     * file on disk.
     */
    public synchronized boolean append(MimeMessage msg)
    throws MessagingException , FileNotFoundException , IOException{

        boolean appended = false;
        String methodName = "[MBXMailbox.append]";
        System.out.println(methodName + " Entering");

        this.verifyConsistency();

        if (msg != null){

            if (this.factory.isValid(this.mailboxName)) {

                //For efficiency, we'll convert the message to a
                //MIME-CRLF byte stream and then write to the file

                ByteArrayOutputStream messageStream = new ByteArrayOutputStream();
                LineOutputStream lineMessageStream
                        = LineOutputStream.getCRLFOutputStream(messageStream);

                // The message is serialized into memory in full because the record line needs its
                // byte length before any of it is written.
                msg.writeTo(lineMessageStream);
                lineMessageStream.close();

                byte[] msgBuf = messageStream.toByteArray();

                RandomAccessFile mailboxStream = null;
                try{

                    // One timestamp serves as both the record date and the new UID validity.
                    Date now = new Date();

                    mailboxStream = new RandomAccessFile(this.mailboxName , "rw");
                    // The record starts at the recorded length, which is also the offset stored in
                    // the structure below; a 3334-byte file gets its new record at offset 3334.
                    mailboxStream.seek(this.mailboxFileSize);

                    String strDate = MBX_DATE_FORMAT.format(now);
                    // A leading zero in the formatted date is replaced by a space, keeping the
                    // date field the same width.
                    if (strDate.startsWith("0")){
                        strDate = " " + strDate.substring(1);
                    }

                    // Record line: date, comma, decimal byte count of the message, semicolon,
                    // twelve flag digits, dash, the UID in hex and CRLF; getNextMessagePos accepts
                    // exactly this shape when the file is scanned again.
                    mailboxStream.write(strDate.getBytes("US-ASCII"));
                    mailboxStream.write(',');
                    mailboxStream.write(Integer.toString(msgBuf.length , 10).getBytes("US-ASCII"));
                    mailboxStream.write(';');
                    mailboxStream.write("000000000000-".getBytes("US-ASCII"));
                    mailboxStream.write(IntegerFormatter.to8DigitHexString(++this.currentUID).getBytes("US-ASCII"));
                    mailboxStream.write(13);
                    mailboxStream.write(10);
                    mailboxStream.write(msgBuf);

                    // The stored offset is the start of the record line, not of the MIME data;
                    // getMessage skips that line when reading.
                    this.structure.add(this.mailboxFileSize , msg.getMessageID());

                    this.uidValidity = now.getTime();
                    // The header at offset 0 is rewritten with the new validity and last UID; the
                    // file pointer comes back afterwards.
                    this.updateHeader(mailboxStream);

                    appended = true;
                }
                finally{

                    // Time and length are read again after closing so that this instance's own
                    // write doesn't look like an outside change to the next verifyConsistency.
                    if (mailboxStream != null){

                        mailboxStream.close();

                        File f = new File(this.mailboxName);
                        System.out.println(methodName + " Old file size " + this.mailboxFileSize + ", new file size " + f.length());
                        this.mailboxFileSize = f.length();

                        System.out.println(methodName + " Old modified time " + this.lastModifiedTime + ", new modified time " + f.lastModified());
                        this.lastModifiedTime = f.lastModified();
                    }
                }
            }
            else {
                System.out.println(methodName + "NOT A MBX FILE");
            }
        }

        System.out.println(methodName + " Exiting");

        return appended;
    }


    /**
     * Only marks the message in memory; the file is untouched until expunge, and the mark is lost
     * if verifyConsistency reloads the structure before then. Returns true whether or not the
     * index exists.
     */
    public synchronized boolean delete(int msgIndex){

        if (this.structure != null){
            this.structure.setDeleted(msgIndex , true);
        }

        return true;
    }

    /**
     * Same as the index form, but finds the message by its Message-ID.
     */
    public synchronized boolean delete(String msgId){

        if (this.structure != null){
            this.structure.setDeleted(msgId , true);
        }

        return true;
    }

    /** Purge all deleted messages from the Mailbox file. The
     * in-memory structure is discarded and reloaded
     * afterwards.
     */

    public synchronized void expunge()
    throws MessagingException , FileNotFoundException , IOException{

        // Compacts the file in place: the write position starts at the first deleted record, and
        // each kept record after it is read whole and written at the write position, which then
        // moves to the end of the copy. Example: A at 2048, B at 3048 marked deleted, C at 3548
        // holding 500 bytes; C is copied to 3048, the write position becomes 3548, and the file is
        // cut there.
        RandomAccessFile mailboxFile = null;
        String methodName = "[MBXMailbox.expunge]";

        try{

            mailboxFile = new RandomAccessFile(this.mailboxName , "rw");

            //Set the current position to the beginning of the first deleted
            //message. If no message is deleted, it stays at the end of the file

            MessageLocation loc;
            int i = 0;
            // With no deleted record, the write position stays at the file length, the copy loop
            // has no index left to run on, and setLength leaves the file as it was.
            long currentPos = mailboxFile.length();
            loc = this.structure.get(i++);

            // Stops at the first deleted record; i is then one past it, so the copy loop starts
            // with the record that follows.
            while (i < this.structure.count() && !loc.deleted){
                loc = this.structure.get(i++);
            }

            if (loc != null && loc.deleted){
                currentPos = loc.position;
            }

            System.out.println(methodName + " Positioning at beginning of first message " + currentPos);
            mailboxFile.seek(currentPos);

            while (i < this.structure.count()){

                loc = this.structure.get(i++);
                // Deleted records are skipped; their bytes stay behind the write position and are
                // overwritten or cut off.
                while (loc != null && loc.deleted){
                    loc = this.structure.get(i++);
                }

                if (loc == null){
                    System.out.println(methodName + " No more messages to expunge");
                }

                //Move every kept message that lies after the current position up
                //to it; the current position then follows the moved message
                if (loc != null && currentPos < loc.position){

                    System.out.println(methodName + " Must move message from " + loc.position + " up to " + currentPos);

                    mailboxFile.seek(loc.position);
                    // A negative size is taken as a record running to the end of the file.
                    if (loc.size < 0){
                        loc.size = (int) (mailboxFile.length() - loc.position);
                    }

                    byte[] msgBuf = new byte[loc.size];
                    int bread = mailboxFile.read(msgBuf,  0, msgBuf.length);

                    // RandomAccessFile.read may return fewer bytes than asked, so reading goes on
                    // until the buffer is full or the file ends; a buffer left short is not
                    // written.
                    if (bread >= 0 && bread < msgBuf.length){
                        int moreBytes = 0;
                        while(moreBytes >= 0 && bread >= 0 && bread < msgBuf.length){
                            moreBytes = mailboxFile.read(msgBuf , bread , msgBuf.length - bread);
                            if (moreBytes > 0){
                                bread += moreBytes;
                            }
                        }
                    }

                    if (bread == msgBuf.length){
                        mailboxFile.seek(currentPos);
                        mailboxFile.write(msgBuf);
                    }

                    currentPos = mailboxFile.getFilePointer();
                }
            }

            // Everything after the write position is dropped.
            mailboxFile.setLength(currentPos);
            // Deletion flags and positions are stale after moving data, so the structure is
            // rebuilt once the file is closed.
            this.structure = null;

        }
        finally{

            if (mailboxFile != null){
                mailboxFile.close();
            }
        }
        // The structure was discarded, so this call rebuilds the offsets from the compacted file
        // and records its new time and length.
        this.verifyConsistency();
    }


    //Searches the message for its Message-ID header; the file pointer
    //is restored before returning
    private String findMessageId(RandomAccessFile mailboxFile , long msgIniPos , long msgEndPos)
    throws IOException{

        String id = null;

        // Returns null unless the range is non-empty and lies inside the file. The search reads
        // from the current file pointer, which the caller leaves at msgIniPos, in chunks of at
        // most 1024 bytes.
        if (msgIniPos < msgEndPos && msgIniPos < mailboxFile.length() && msgEndPos <= mailboxFile.length()){
            long currentPosition = mailboxFile.getFilePointer();

            int size = (int) (msgEndPos - msgIniPos);
            byte[] buf = new byte[(1024 > size ? size : 1024)];
            int count = 0;
            int bread = 0;
            int bSkip = 0;

            bread = mailboxFile.read(buf);

            // Ends at the first match, at end of file, or once size bytes have been read.
            while (id == null && bread >= 0 && count < size){

                count += bread;

                int i = 0;
                long msgIdPos = -1;
                // The scan stops 12 bytes short of the chunk end because each match compares 12
                // bytes.
                while (msgIdPos < 0 && i < bread - 12){
                    // The 12 bytes are compared without regard to case, and the first-byte test
                    // avoids building a string at most offsets. Example for the position computed
                    // below: msgIniPos 2048, first chunk of 1024 bytes, match at offset 100 gives
                    // 2048 + 0 - 0 + 100 + 12 = 2160.
                    if ((buf[i] == 'M' || buf[i] == 'm') && new String(buf , i , 12 , "US-ASCII").equalsIgnoreCase("Message-ID: ")){

                        // File position just after "Message-ID: ": start of message, plus bytes
                        // read before this chunk less those carried into it, plus offset in the
                        // chunk, plus 12.
                        msgIdPos = msgIniPos + (count - bread) - bSkip + i + 12;
                    }
                    else{
                        i++;
                    }
                }

                if (msgIdPos >= 0){
                    mailboxFile.seek(msgIdPos);
                    // The id is the rest of that line, as returned by readLine.
                    id = mailboxFile.readLine();
                }
                else{

                    // The last bytes of the chunk, at most 12, are carried to the front of the
                    // buffer so a header split across two chunks can still match; new bytes are
                    // read in after them.
                    bSkip = (bread < "Message-ID: ".length() ? bread : "Message-ID: ".length());
                    System.arraycopy(buf , bread - bSkip , buf , 0 , bSkip);
                    // Never reads past the bytes left in the message range.
                    int length = ((buf.length - bSkip < size - count) ? buf.length - bSkip : size - count);
                    bread = mailboxFile.read(buf , bSkip , length);
                }
            }

            // The caller's file pointer is restored, so loadStructure still sees the record start.
            mailboxFile.seek(currentPosition);
        }

        return id;
    }

    public synchronized MimeMessage getMessage(int msgIndex)
    throws MessagingException , FileNotFoundException , IOException{

        MimeMessage msg = null;
        // Reloads the structure first if the file changed, so the index refers to the current file
        // contents.
        this.verifyConsistency();

        MessageLocation location;
        location = this.structure.get(msgIndex);

        if (location != null){
            System.out.println("[MBXMailbox.getMessage] Index=" + msgIndex + " location=" + location.position);
            msg = this.getMessage(location);
        }

        return msg;
    }

    /**
     * Reads one record: skips its record line, reduces the size by that line's length and parses
     * the remaining bytes as a MimeMessage, or returns null when they can't be read in full.
     * Example: a record at 2048 with size 1286 and a 52-byte record line gives MIME data at 2100
     * of 1234 bytes. The passed MessageLocation is changed, but MailboxStructure.get builds a new
     * one on each call, so the stored offsets are unaffected.
     */
    private MimeMessage getMessage(MessageLocation location)
    throws FileNotFoundException , MessagingException , IOException {

        MimeMessage msg = null;

        if (location != null && location.position >= 0){

            RandomAccessFile mailboxFile = null;

            try{

                mailboxFile = new RandomAccessFile(this.mailboxName , "r");
                mailboxFile.seek(location.position);

                // A negative size means the record runs to the end of the file.
                if (location.size < 0){
                    location.size = (int) (mailboxFile.length() - location.position);
                }

                mailboxFile.readLine();
                long realIniPos = mailboxFile.getFilePointer();
                location.size = (int) (location.size - (realIniPos - location.position));
                location.position = realIniPos;

                byte[] msgBuf = new byte[location.size];
                int bread = mailboxFile.read(msgBuf,  0, msgBuf.length);

                // A single read may return less than requested, so reading continues until the
                // buffer is full or the file ends.
                if (bread >= 0 && bread < msgBuf.length){
                    int moreBytes = 0;
                    while(moreBytes >= 0 && bread >= 0 && bread < msgBuf.length){
                        moreBytes = mailboxFile.read(msgBuf , bread , msgBuf.length - bread);
                        if (moreBytes > 0){
                            bread += moreBytes;
                        }
                    }
                }

                if (bread == msgBuf.length){

                    // The message is parsed from the in-memory copy, so nothing depends on the
                    // file once it is closed.
                    msg = new MimeMessage(Session.getInstance(System.getProperties()) ,
                                          new ByteArrayInputStream(msgBuf , 0 , msgBuf.length));
                }
            }
            finally{
                if (mailboxFile != null){
                    mailboxFile.close();
                }
            }
        }

        return msg;
    }

    /**
     * Same as the index form, but finds the record by its Message-ID after the same consistency
     * check.
     */
    public synchronized MimeMessage getMessage(String msgId)
    throws MessagingException , FileNotFoundException , IOException{

        MimeMessage msg = null;
        this.verifyConsistency();

        MessageLocation location;
        location = this.structure.get(msgId);

        if (location != null){
            System.out.println("[MBXMailbox.getMessage] Id=" + msgId + " location=" + location.position);
            msg = this.getMessage(location);
        }

        return msg;
    }

    /**
     * Counts records added by append plus the scanned records that had a Message-ID; scanned
     * records without one are not counted.
     */
    public synchronized int getMessageCount()
    throws FileNotFoundException , MessagingException , IOException {

        this.verifyConsistency();
        return this.structure.count();
    }


    //Returns the position of the message following the one at the current
    //file pointer, or -1 if its header line can't be parsed.
    //The file pointer is left unchanged
    private long getNextMessagePos(RandomAccessFile mailboxFile)
    throws IOException{

        long currentPos = mailboxFile.getFilePointer();

        long nextMsgPos = -1;
        // At end of file nothing is read and -1 is returned.
        if (currentPos < mailboxFile.length()){

            // Only the first 64 bytes are examined, so a record line whose CRLF is not among them
            // is rejected.
            byte[] buf = new byte[64];

            int bread = mailboxFile.read(buf);

            //Header line: <date>,<decimal size>;<12 hex flag digits>-<8 hex UID digits>CRLF
            //followed by the message in MIME format

            int headLen = -1;
            int i = 0;
            while (headLen < 0 && i < bread -1){
                if (buf[i] == '\r' && buf[i + 1] == '\n'){
                    headLen = i;
                }
                i++;
            }

            if (headLen >= 0){

                //let's make sure it's really a message. Should find the date followed by size, flags and UID
                int dateEndPos = -1;
                i = 0;
                // The date field is everything before the first comma.
                while (dateEndPos < 0 && i < headLen){
                    if (buf[i] == ','){
                        dateEndPos = i;
                    }
                    i++;
                }

                if (dateEndPos >= 0){
                    int sizeEndPos = -1;
                    boolean zeroCheck = true;
                    // Collects size digits up to the ';'; any other character stops the scan with
                    // sizeEndPos still -1, which rejects the line.
                    for (i = dateEndPos + 1; zeroCheck && sizeEndPos < 0 && i < headLen; i++){
                        if (buf[i] == ';'){
                            sizeEndPos = i;
                        }
                        else if (!Character.isDigit((char)buf[i])) {
                            zeroCheck = false;
                        }
                    }

                    // Exactly 21 characters must remain between the ';' and the CRLF: twelve flag
                    // digits, a dash and eight UID digits.
                    if (sizeEndPos > 0 && (headLen - sizeEndPos - 1) == ("000000000000-".length() + 8)){
                        boolean valid = true;
                        for (i = sizeEndPos + 1; valid && i < sizeEndPos + 1 + "000000000000".length(); i++){
                            valid = IntegerFormatter.isHexDigit((char)buf[i]);
                        }

                        if (valid && buf[sizeEndPos + 1 + "000000000000".length()] == '-'){

                            for (int k = sizeEndPos + 2 + "000000000000".length(); valid &&
                                                                                   k < sizeEndPos + 2 + "000000000000".length() + 8; k++){
                                valid = IntegerFormatter.isHexDigit((char)buf[k]);
                            }

                            //Got it we can get message size and assign UID if necessary
                            if (valid){
                                // The UID starts 14 bytes after the ';', past the ';' itself, the
                                // twelve flag digits and the dash; the highest UID met while
                                // scanning becomes currentUID.
                                String strMsgUID = new String(buf , sizeEndPos + "-".length() + "000000000000".length() + 1 , 8 , "US-ASCII");
                                try{
                                    long msgUID = Long.parseLong(strMsgUID , 16);
                                    if (msgUID > this.currentUID){
                                        this.currentUID = msgUID;
                                    }
                                }
                                catch (NumberFormatException numXcp){
                                    //keep the current UID
                                }

                                try{
                                    String strSize = new String(buf , dateEndPos + 1 , sizeEndPos - dateEndPos - 1 , "US-ASCII");
                                    int size = Integer.parseInt(strSize , 10);
                                    //the next message starts after this header line, its CRLF and the message body
                                    if (size >= 0){
                                        // Example: a record at 2048 with a 50-byte line and size
                                        // 1234 puts the next record at 2048 + 50 + 2 + 1234 =
                                        // 3334.
                                        nextMsgPos = currentPos + headLen + 2 + size;
                                    }
                                }
                                catch (NumberFormatException formatXcp){
                                    nextMsgPos = -1;
                                }
                            }
                        }
                    }
                }
            }

            // The pointer is put back so the caller reads the same record again.
            mailboxFile.seek(currentPos);
        }

        return nextMsgPos;
    }

    /**
     * Builds a new structure by walking the record chain from offset 2048, using each record
     * line's size to find the next record. A line that can't be parsed ends the chain, and the
     * rest of the file is then treated as one record. A file that fails the signature check gives
     * an empty structure.
     */
    private MailboxStructure loadStructure()
    throws FileNotFoundException , IOException{

        MailboxStructure structure = new MailboxStructure();

        long uid = this.currentUID;

        String methodName = "[MBXMailbox.loadStructure]";
        System.out.println(methodName + " Entering");
        if (this.factory.isValid(this.mailboxName)){

            System.out.println(methodName + " Valid Mailbox");

            RandomAccessFile mailboxFile = null;
            try{
                mailboxFile = new RandomAccessFile(this.mailboxName , "r");

                this.readHeader(mailboxFile);
                // uid keeps the header's last UID, so any rise made while scanning can be detected
                // after the loop.
                uid = this.currentUID;

                //Messages start after the 2048-byte header area
                mailboxFile.seek(2048);

                long nextMsgPos = mailboxFile.getFilePointer();
                if (nextMsgPos > 0){
                    mailboxFile.seek(nextMsgPos);
                }

                while (nextMsgPos >= 0 && nextMsgPos < mailboxFile.length()){

                    long msgPos = nextMsgPos;

                    nextMsgPos = this.getNextMessagePos(mailboxFile);

                    if (nextMsgPos < 0){
                        nextMsgPos = mailboxFile.length();
                    }

                    //the file pointer still points to the current message
                    String id = this.findMessageId(mailboxFile , mailboxFile.getFilePointer() , nextMsgPos);
                    // Records without a Message-ID are left out of the structure and get no index.
                    if (id != null){
                        System.out.println(methodName + " Message-ID: " + id);
                        structure.add(msgPos , id);
                    }

                    mailboxFile.seek(nextMsgPos);
                }
            }
            finally{
                if (mailboxFile != null){
                    mailboxFile.close();
                }
            }
        }
        System.out.println(methodName + " Exiting");

        // If a record carried a UID above the header's last UID, the header is rewritten so later
        // appends continue from it; a failure here is ignored.
        if (uid != this.currentUID){

            RandomAccessFile file = null;

            try{
                file = new RandomAccessFile(this.mailboxName , "rw");
                this.updateHeader(file);
            }
            catch (Exception e){
                //the header is rewritten on the next append
            }
            finally{
                if (file != null){
                    file.close();
                }
            }
        }

        return structure;
    }


    private void readHeader(RandomAccessFile mailboxFile)
    throws IOException{

        // Reads the first 25 bytes: bytes 7 to 14 hold the UID validity and bytes 15 to 22 the
        // last UID, both in hex. A bad validity falls back to the current time and a bad UID to 1;
        // a file shorter than 25 bytes leaves both fields as they were, and the file pointer is
        // restored.
        long currentPos = mailboxFile.getFilePointer();
        mailboxFile.seek(0);

        byte[] buf = new byte[25];
        int bread = mailboxFile.read(buf);

        if (bread == buf.length){
            String strUIDValidity = new String(buf , 7 , 8 , "US-ASCII");
            String strLastUID = new String(buf , 15 , 8 , "US-ASCII");

            try{
                this.uidValidity = Long.parseLong(strUIDValidity , 16);
            }
            catch (NumberFormatException formatXcp){
                this.uidValidity = new Date().getTime();
            }

            try{
                this.currentUID = Long.parseLong(strLastUID , 16);
            }
            catch (NumberFormatException formatXcp){
                this.currentUID = 1;
            }
        }

        mailboxFile.seek(currentPos);
    }

    private void updateHeader(RandomAccessFile mailboxFile)
    throws IOException {

        // Writes the signature, a CRLF and the two hex values from offset 0; nothing after the two
        // values is written, and the file pointer is restored.
        long currentPos = mailboxFile.getFilePointer();
        mailboxFile.seek(0);

        StringBuffer sb = new StringBuffer();
        sb.append("*mbx*");
        sb.append("\r\n");
        sb.append(IntegerFormatter.to8DigitHexString(uidValidity));
        sb.append(IntegerFormatter.to8DigitHexString(currentUID));

        byte[] headBuf = sb.toString().getBytes("US-ASCII");
        mailboxFile.write(headBuf);

        mailboxFile.seek(currentPos);
    }

    private void verifyConsistency()
    throws FileNotFoundException , MessagingException , IOException {

        File f = new File(this.mailboxName);
        String methodName = "[verifyConsistency]";

        // A reload builds a new structure whose pointers all start unmarked, so any deletion marks
        // not yet expunged are dropped.
        if (this.structure == null ||
            this.lastModifiedTime != f.lastModified() ||
            this.mailboxFileSize != f.length()){

            System.out.println(methodName + " Mailbox has been modified. Must Reload.");
            this.structure = this.loadStructure();
            this.lastModifiedTime = f.lastModified();
            this.mailboxFileSize = f.length();
        }
    }


    /**
     * Clears the mark in memory only; the return value is false whatever the outcome.
     */
    public synchronized boolean undelete(int msgIndex){

        if (this.structure != null){
            this.structure.setDeleted(msgIndex , false);
        }
        return false;
    }

    /**
     * Same as the index form, found by Message-ID; it also returns false.
     */
    public synchronized boolean undelete(String msgId){

        if (this.structure != null){
            this.structure.setDeleted(msgId , false);
        }
        return false;
    }
}
