/*
 * Mutable entry holding one message's Message-ID, file offset and deletion mark, shared by both
 * MailboxStructure indexes; equality compares ids only.
 */
package nlk.dtservice.mailbox;

public class MessagePointer {

    public String id = null;
    public long position = 0;
    public boolean deleted = false;

    @Override
    public boolean equals(Object obj){

        boolean equal = false;

        if (this == obj){
            equal = true;
        }
        else if (obj instanceof MessagePointer){
            equal = this.id.equals(((MessagePointer) obj).id);
        }

        return equal;
    }
}
