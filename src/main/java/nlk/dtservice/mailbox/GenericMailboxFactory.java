/*
 * Hands out mailboxes by name, trying the MBX factory first and the MBOX factory second, and
 * remembers each opened mailbox in a cache of soft references. New mailboxes are always created
 * through the MBX factory. All cache reads and writes happen while holding the lock object.
 */
package nlk.dtservice.mailbox;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.ref.Reference;
import java.lang.ref.SoftReference;
import java.util.WeakHashMap;

public class GenericMailboxFactory implements MailboxFactory {
	
	/**
	 * Zero-length array used only as the monitor for the cache.
	 */
	private Object[] lock;
	
	/**
	 * Maps a mailbox name to a SoftReference of its Mailbox, so the garbage collector can drop
	 * cached mailboxes under memory pressure.
	 */
	private WeakHashMap mailboxes;
	
	private MBOXMailboxFactory mboxFactory;
	
	private MBXMailboxFactory mbxFactory;
	
	public GenericMailboxFactory() {
		lock = new Object[0];
		mailboxes = new WeakHashMap();
		mboxFactory = new MBOXMailboxFactory();
		mbxFactory = new MBXMailboxFactory();
	}

	/**
	 * @see MailboxFactory#create(String)
	 */
	public boolean create(String mailboxName) throws FileNotFoundException, UnsupportedEncodingException, IOException {
		return mbxFactory.create(mailboxName);
	}
	
	/**
	 * @see MailboxFactory#isValid(String)
	 */
	public boolean isValid(String mailboxName) throws FileNotFoundException, IOException {
		// MBX is checked first, so a name valid for both formats is reported through MBX, the same
		// order getMailbox uses.
		boolean valid = mbxFactory.isValid(mailboxName);
		if (!valid)
			valid = mboxFactory.isValid(mailboxName);
		return valid;
	}
	
	private Mailbox getCachedMailbox(String mailboxName) {
		synchronized(lock) {
			Mailbox mailbox = null;
			Reference ref = (Reference)mailboxes.get(mailboxName);
			if (ref != null) {
				Object obj = ref.get();
				// The referent was collected, so the stale entry is removed and null returned,
				// which makes getMailbox open the mailbox again.
				if (obj == null) {
					mailboxes.remove(mailboxName);
				} else {
					mailbox = (Mailbox)obj;
				}
			}
			return mailbox;
		}
	}
	
	/**
	 * Only called from getMailbox while it holds the lock.
	 */
	private void cacheMailbox(String mailboxName, Mailbox mailbox) {
		mailboxes.put(mailboxName, new SoftReference(mailbox));
	}

	/**
	 * @see MailboxFactory#getMailbox(String)
	 */
	public Mailbox getMailbox(String mailboxName) throws FileNotFoundException, IOException {
		Mailbox mailbox = null;
		mailbox = getCachedMailbox(mailboxName);
		if (mailbox == null) {
			synchronized(lock) {
				// Checked again under the lock so two threads that both missed do not each open
				// and cache the same mailbox.
				mailbox = getCachedMailbox(mailboxName);
				if (mailbox == null) {
					if (mbxFactory.isValid(mailboxName))
						mailbox = mbxFactory.getMailbox(mailboxName);
					else if (mboxFactory.isValid(mailboxName))
						mailbox = mboxFactory.getMailbox(mailboxName);
					// If neither factory accepts the name, null is returned and nothing is cached,
					// so the next call checks again.
					if (mailbox != null)
						cacheMailbox(mailboxName, mailbox);
				}
			}
		}
		return mailbox;
	}

}
