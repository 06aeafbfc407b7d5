/*
 * Indexes a mailbox's records in two ways that share the same pointer objects: a list kept in
 * ascending file-offset order, which supplies message indexes, and a table from Message-ID to
 * pointer. Because the objects are shared, a deletion mark set through either path is seen by
 * both. Sizes are not stored: get derives a record's size as the gap to the next pointer's offset
 * and leaves it unset for the last one. Each lookup returns a new MessageLocation that copies
 * position and mark, so changing it does not reach the stored pointers.
 */
package nlk.dtservice.mailbox;

import java.util.Hashtable;
import java.util.Vector;

/** Keeps the positions of the messages of a mailbox, sorted by position.
 *
 * VERY IMPORTANT: This class is NOT synchronized
 */

public class MailboxStructure {

    //<Message-ID (key), MessagePointer (value)>
    private Hashtable idHash = null;
    /**
     * List position is the message index used by get(int) and setDeleted(int).
     */
    private Vector structure = null;

    public MailboxStructure(){
        this.idHash = new Hashtable();
        this.structure = new Vector();
    }

    /**
     * Appends in the usual case of increasing offsets; otherwise inserts before the first pointer
     * with a larger position. Example: offsets 2048 and 5000, adding 3000, gives index 1. A
     * repeated id replaces the table entry while the list keeps both pointers.
     */
    public void add(long position , String id){

        MessagePointer mp = new MessagePointer();
        mp.id = id;
        mp.position = position;

        this.idHash.put(id , mp);

        if (structure.size() == 0){
            this.structure.add(mp);
        }
        else {

            MessagePointer last = this.getMessagePointer(structure.size() - 1);
            if (last.position < mp.position){
                this.structure.add(mp);
            }
            else {
                //Keep the list sorted: insert before the first message at a later position
                int index = -1;
                for (int i = 0; index < 0 && i < structure.size(); i++){
                    MessagePointer pred = this.getMessagePointer(i);
                    if (pred.position > mp.position){
                        index = i;
                    }
                }

                if (index < 0){
                    index = this.structure.size();
                }

                this.structure.insertElementAt(mp , index);
            }
        }
    }


    /**
     * Gives the same result as get(0).
     */
    public MessageLocation getFirst(){

        MessageLocation loc = new MessageLocation();

        MessagePointer first;
        MessagePointer next;

        first = this.getMessagePointer(0);
        if (first != null){

            loc.position = first.position;
            loc.deleted = first.deleted;

            next = this.getMessagePointer(1);
            if (next != null){
                loc.size = (int) (next.position - first.position);
            }
        }

        return loc;
    }

    /**
     * Sets no size, since no following pointer bounds the last record.
     */
    public MessageLocation getLast(){

        MessageLocation loc = new MessageLocation();

        MessagePointer last = this.getMessagePointer(this.structure.size() - 1);
        if (last != null){
            loc.position = last.position;
            loc.deleted = last.deleted;
        }

        return loc;
    }

    public int count(){

        return this.structure.size();
    }

    /**
     * Example: pointers at 2048 and 3334 give index 0 a size of 1286. An index out of range
     * returns a location with no field set.
     */
    public MessageLocation get(int index){

        MessageLocation loc = new MessageLocation();

        MessagePointer mp;
        MessagePointer next;

        mp = this.getMessagePointer(index);
        if (mp != null){

            loc.position = mp.position;
            loc.deleted = mp.deleted;

            next = this.getMessagePointer(index + 1);
            if (next != null){
                loc.size = (int) (next.position - mp.position);
            }
        }

        return loc;
    }

    public MessageLocation get(String id){

        MessageLocation loc = new MessageLocation();

        MessagePointer mp;
        MessagePointer next;

        mp = (MessagePointer) this.idHash.get(id);
        if (mp != null){

            loc.position = mp.position;
            loc.deleted = mp.deleted;

            // indexOf goes through MessagePointer.equals, which compares ids, so this finds the
            // first list entry with that id.
            int index = this.structure.indexOf(mp);

            next = this.getMessagePointer(index + 1);
            if (next != null){
                loc.size = (int) (next.position - mp.position);
            }
        }

        return loc;
    }

    public boolean isDeleted(String id){

        boolean deleted = false;

        MessagePointer mp = (MessagePointer) this.idHash.get(id);
        if (mp == null){
            //id does not exist
            deleted = false;
        }
        else {
            deleted = mp.deleted;
        }

        return deleted;
    }

    public boolean isDeleted(int index){

        boolean deleted = false;

        MessagePointer mp = this.getMessagePointer(index);
        if (mp == null){
            //index does not exist
            deleted = false;
        }
        else {
            deleted = mp.deleted;
        }

        return deleted;
    }


    private MessagePointer getMessagePointer(int index){

        MessagePointer mp = null;

        //No MessagePointer for an index out of range
        if (index >= 0 && this.structure.size() > index){
            mp = (MessagePointer) this.structure.get(index);
        }

        return mp;
    }

    /**
     * An unknown id is ignored.
     */
    public void setDeleted(String id , boolean deleted){

        MessagePointer mp = (MessagePointer) this.idHash.get(id);
        if (mp != null){
            mp.deleted = deleted;
        }
    }

    public void setDeleted(int index , boolean deleted){

        // A negative index passes the count check, but getMessagePointer returns null for it, so
        // nothing changes.
        int latestCount = this.count();

        if (index < latestCount){
            MessagePointer mp = this.getMessagePointer(index);
            if (mp != null){
                mp.deleted = deleted;
            }
        }
    }
}
