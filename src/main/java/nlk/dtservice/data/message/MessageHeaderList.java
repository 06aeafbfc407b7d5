package nlk.dtservice.data.message;

import java.util.Arrays;
import java.util.Vector;

/**
 * A growable list of <code>MessageHeader</code> objects ordered by arrival time.
 */
public class MessageHeaderList
{

	/**
	 * Initializes the <code>MessageHeaderList</code>.
	 *
	 * @param initialCapacity The initial number of elements that 
     * <code>MessageHeaderList</code> can contain before needing new storage
     * (at least <code>10</code>).
	 * <p>If the actual number of elements exceeds this number then
	 * the <code>MessageHeaderList</code> will expand its storage capacity.</p>
	 * @param capacityIncrement The capacity increment.<br> 
	 *        If <code>0</code> then capacity will double each time.<br>
	 *        Otherwise, the capacity will increase by its absolute value.
	 */
	public MessageHeaderList(int initialCapacity,int capacityIncrement){
	   // A negative capacity is made positive, and anything below 10 is raised to 10.
	   int size=initialCapacity<0?-initialCapacity:initialCapacity;
	   if(size<10){
		   size=10;
	   }
	   _msgHeaders=new MessageHeader[size];
	   _capacityIncrement=capacityIncrement<0?-capacityIncrement:capacityIncrement;
	}
	
    /**
     * Adds a <code>MessageHeader</code> to this <code>MessageHeaderList</code>.
     * Note: Does not get added if o==null.
     * 
     * @param o The <code>MessageHeader</code> to be added.
     * @return <code>true</code> if object was unordered in the vector 
                 from within this method<br>
               and <code>false</code> otherwise
     * @exception ArrayIndexOutOfBoundsException if the capacity of this MessageHeaderList 
                 cannot grow any further.
     * @see #MessageHeaderList(int, int)
     */
	public synchronized boolean addElement(MessageHeader o){
	    boolean needsSorting=false;
	    if(o!=null){
		    if(_size==_msgHeaders.length){
		    	// Doubling can overflow to a negative number, and an increment can push past
		    	// Integer.MAX_VALUE. Either case falls back to growing by one. Only when even that
		    	// overflows is the list full.
		    	int newCapacity=_capacityIncrement>0
	                            ?_msgHeaders.length+_capacityIncrement
	                            :_msgHeaders.length*2;
		        if(newCapacity<=_msgHeaders.length){
		            newCapacity=_msgHeaders.length+1;
		            if(newCapacity<=_msgHeaders.length){
		                throw new ArrayIndexOutOfBoundsException();
		            }
		        }
		        MessageHeader[] oldArray=_msgHeaders;
                _msgHeaders=new MessageHeader[newCapacity];
		        System.arraycopy(oldArray,0,_msgHeaders,0,oldArray.length);
		    }
            // Only the last element is checked, because order is kept on append. A true result
            // tells the caller to call sort().
            if(_size>0 && _comparator.compare(_msgHeaders[_size-1],o)>0){
                needsSorting=true;
            }
		    _msgHeaders[_size++]=o;
	    }
        return needsSorting;
	}

	/**
	 * Sorts the elements in this <code>MessageHeaderList</code> so the messages are
     * in correct order according to their arrival time at the server, with the oldest
	 * message first and most recent last.
     * (See {@link java.util.Arrays#sort(Object[], java.util.Comparator) Arrays.sort(MessageHeader[],Comparator)}.)
     * 
     * @see #addElement(MessageHeader)
	 */
	public synchronized void sort(){
	    // Sorts the whole backing array, including the null slots past _size. The comparator puts
	    // nulls last, so live headers stay at the front.
	    Arrays.sort(_msgHeaders,_comparator);
	}
	
	/**
     * Gets the Header for a specific message.
     * Searches through messages and retrieves <code>MessageHeader</code> by id.
     * 
     * @param msgId The unique message id.
     * @return The <code>MessageHeader</code> object or <code>null</code> if its not found.
     * @see #addElement(MessageHeader)
	 */
	public synchronized MessageHeader getHeader(String msgId){
		MessageHeader header=null;
        for(int i=0 ; header==null && i<_size ; ++i) {
        	// msgId must be non-null, or this throws NullPointerException.
        	if(msgId.equals(_msgHeaders[i].getMsgId())){
        		header=_msgHeaders[i];
        	}
        }
        return header;
	}
    
    /**
	 * Gets all messages contained by this list.
     * 
     * @return An array of MessageHeader objects or <code>null</code> if none are found.
     */
	public synchronized MessageHeader[] getHeaders(){
		MessageHeader[] headers=null;
        if(_size>0){
            headers=new MessageHeader[_size];
            System.arraycopy(_msgHeaders,0,headers,0,_size);
        }
        return headers;
	}

    /**
     * Gets all messages after a certain arriving time.
     * (See {@link java.util.Arrays#binarySearch(Object[], Object, java.util.Comparator) Arrays.binarySearch(MessageHeader[], Object, Comparator)}.)
     * 
     * The arriving time is wrapped in a <code>Long</code> for searching.
     * 
     * @param arriveTime SEE {@link nlk.dtservice.data.message.MessageHeader MessageHeader.getArriveTime()}
     * @return An array of MessageHeader objects or <code>null</code> if none are found.
     */
    public synchronized MessageHeader[] getHeaders(long arriveTime){
        int index=0,size=0;
        Long time=arriveTime;
        // A miss returns -(insertion point)-1, so adding 1 and taking the absolute value gives the
        // first index with a later time. For example, -4 becomes 3. On an exact match the index is
        // that of the match itself, so the header at exactly arriveTime is included.
        index=Math.abs(Arrays.binarySearch(_msgHeaders,time,_comparator)+1);
        MessageHeader[] headers=null;
        size=_size-index;
        if(size>0){
            headers=new MessageHeader[size];
            System.arraycopy(_msgHeaders,index,headers,0,size);
        }
        return headers;
    }

	/**
     * Gets all messages contained by this <code>MessageHeaderList</code>
     * conforming to the passed filter.
     * 
     * @param filter The filter for getting messages.
     * @return An array of MessageHeader objects or <code>null</code> if none are found.
     * @see Filter
     * @see #getHeaders(long)
     */
	public synchronized MessageHeader[] getHeaders(Filter filter){
        MessageHeader[] headers=null;
        if(filter==null){
            headers=getHeaders();
        }else{
        	// With no time filter, a copy of the backing array is used, trailing null slots included.
        	// The user loop stops at the first null. Without a user filter, this copy is
        	// returned.
        	MessageHeader[] fHeaders=_msgHeaders.clone();
            if(filter.filterTime()>0){
                fHeaders=getHeaders(filter.filterTime());
            }
            headers=fHeaders;
            if(filter.filterUser()!=null){
                Vector vector=new Vector();
                for(int i=0 ; fHeaders!=null && i<fHeaders.length && fHeaders[i]!=null ; ++i){
                    if(fHeaders[i].getSender().equals(filter.filterUser())){
                        vector.addElement(fHeaders[i]);
                    }
                }
                headers=new MessageHeader[vector.size()];
                headers=(MessageHeader[])vector.toArray(headers);
            }
        }
        return headers;
	}        
	
    /** 
     * Deletes all messages up to and including given time.
     * 
     * @param arriveTime The arriving time of the newest message in the list that should be deleted.
     * @see nlk.dtservice.data.message.MessageHeader MessageHeader.getArriveTime()
     */
    public synchronized void expireMessages(long arriveTime){
        int index=0,annul=0;
        Long time=arriveTime;
        // The index comes from the same binary search as getHeaders(long). Everything before it is
        // dropped, the rest is shifted to the front, and the freed tail slots are nulled.
        index=Math.abs(Arrays.binarySearch(_msgHeaders,time,_comparator)+1);
        annul=_size;
        _size-=index;
        System.arraycopy(_msgHeaders,index,_msgHeaders,0,_size);
        for(int i=_size ; i<annul ; ++i){
            _msgHeaders[i]=null;
        }
    }
    
    /**
     * Gets the arriving time of the newest message in this thread.
     * 
     * @return The arriving time of the newest message if there are messages<br>
     *         or 0 otherwise.
     */
    public synchronized long getLastMessageTime(){
        int last=(_size-1);
        long lastMessageTime=0;
        if(last>=0 && _msgHeaders[last]!=null){
            lastMessageTime=_msgHeaders[last].getArriveTime();
        }
        return lastMessageTime;
    }

    /**
     * A single stateless comparator is shared by all lists.
     */
    private static final MessageHeaderComparator _comparator=new MessageHeaderComparator();

	protected MessageHeader[] _msgHeaders;
	protected int _size=0;
	protected int _capacityIncrement;
}
