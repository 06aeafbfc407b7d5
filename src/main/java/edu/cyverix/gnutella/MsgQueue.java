package edu.cyverix.gnutella;

import java.util.LinkedList;

/**
 * FIFO shared between threads; every method locks on the queue itself.
 */
class MsgQueue{
  private int _maxSize;
  private LinkedList  _queue;
  /**
   * Constructs a new empty message queue, remembering `maxSize'.
   */
  public MsgQueue(int maxSize)
  {
    _maxSize = maxSize;
    _queue = new LinkedList();
  }
  public MsgQueue()
  {
    _queue = new LinkedList();
  }
  /**
   * Enqueues `o'. Always returns true.
   */
  public synchronized boolean enqueue(Object o){
    _queue.add(o);
    return true;
  }
  /**
   * Dequeues and returns the next message. Throws if empty.
   */
  public synchronized Object dequeue(){
    // empty() and dequeue() take the lock separately. A caller that checks first must hold the
    // queue's lock around both calls, or another thread may empty it in between.
    return(_queue.remove(0));
  }
  /**
   * Returns true if the queue is empty.
   */
  public synchronized boolean empty(){
    return _queue.size()==0;
  }
  /**
   * Returns the size of the queue.
   */
  public synchronized int getSize(){
    return _queue.size();
  }
}
