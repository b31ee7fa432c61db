/*
 * Keeps an ordered queue of Transfers and, in each startTransfers pass, starts the first
 * unfinished transfer for each source provider unless it is already InProgress. Normal additions
 * go after the existing normal transfers, so they stay ahead of low-priority ones, and they
 * postpone lower in-progress transfers from the same source. Low-priority additions are appended.
 * A Reminder thread started by the constructor polls every five seconds and runs a pass when
 * getState finds a reachable source. Transfers report back through transferStateChanged and
 * transferProgressChanged, and each queue change is posted as a TransferListChanged notification.
 */
import com.apple.cocoa.foundation.NSNotification;
import com.apple.cocoa.foundation.NSNotificationCenter;
import com.torvatro.util.Debug;

import java.net.URL;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Vector;

public class TransferEngine {

	/**
	 * Loops forever on its own thread. Any exception is swallowed and polling continues.
	 */
	private class Reminder 
		implements Runnable
	{
	
		/**
		 * Milliseconds between polls.
		 */
		private int delay = 5000;
		private TransferEngine inst;

		public Reminder(TransferEngine i) { inst = i; }
	 
		public synchronized void start() {
			new Thread(this).start();
		}
	 
		public void run() {
            while(true)
                try {
					// postponed is set by postponeTransfers and also for the length of each
					// startTransfers pass, so polling skips while either is in effect.
					if (!postponed && inst.getState()) {
						inst.startTransfers();
						Debug.println(3, "Reminder.inst.startTransfers: try to start transfers");
					}
                    Thread.sleep( delay );
                }
                catch( Exception e ){
                        continue;
                }
			}
		} 

	private Vector transfers = new Vector(2);		//protect access with sync(transfers)
	private volatile boolean postponed = false;

	public TransferEngine () {
		Reminder r = new Reminder(this);
		r.start();
	}

	public void removeTransfer(Show s, ShowProvider dest) {
		synchronized(transfers) {
			Iterator i = transfers.iterator();
			while (i.hasNext()) {
				Transfer t = (Transfer) i.next();
				if (t.equals(s, dest)) {
					cancel(t);
					return;
				}
			}
		}
	}


	/**
	 * Reads the queue without locking it, and compares entries by identity because Transfer
	 * doesn't override equals(Object).
	 */
	public int getIndexOfTransfer(Transfer transfer) {
    	return transfers.indexOf(transfer);
}

	public Transfer getTransferInQueueForShow(Show show) {
		synchronized(transfers) {
			Iterator i = transfers.iterator();
			Transfer t;
			while (i.hasNext()) {
				t = (Transfer) i.next();
				if (t.isTransferOfShow(show)) {
					return t;
				}
			}
		}
		
		return null;
	}
	
	/**
	 * Returns without changes when the same show is already queued to the same destination, at
	 * either priority.
	 */
	public void addTransfer(Show s, ShowProvider dest) { 
		Debug.println(2,"!!!Try to add transfer:");
		Debug.println(2, s.getProgramId());
		Debug.println(2,"To:");
		Debug.println(2, dest.getIdentity());
		synchronized(transfers) {
			//if it already exists, do nothing
			Iterator i = transfers.iterator();
			Transfer t;
			int insertIndex = 0;
			while (i.hasNext()) {
				t = (Transfer) i.next();
				if (t.equals(s, dest)) {
					Debug.println(2,"!!!Skipping");
					return;
				}
				if (!t.isLowPriority()) {
					insertIndex ++;	// Want to add new item after all normal transfers - will insert before first non normal transfer item
				}
			}

			// Otherwise, add it
			t = new Transfer(s,dest, this, false);
			// Example: a queue of N1, N2, L1 gives insertIndex 2, so the new transfer lands
			// between N2 and L1.
			transfers.insertElementAt(t, insertIndex);
			
			// If item in progress from same show source has lower priority, postpone it.
			for (int k = insertIndex + 1; k < transfers.size(); k++) { //start just below inserted item
				Transfer existing = (Transfer) transfers.elementAt(k);
				if (existing.getState() == Transfer.InProgress && existing.getShow().getProvider() == s.getProvider()) {
					existing.postpone();
				}
			}
		}
		Debug.println(2,"!!!Success");

		startTransfers();
		postNotification();
	}

	public void addTransferWithLowPriority(Show s, ShowProvider dest) { 
		Debug.println(2,"!!!Try to add transfer:");
		Debug.println(2, s.getProgramId());
		Debug.println(2,"To:");
		Debug.println(2, dest.getIdentity());
		synchronized(transfers) {
			//if it already exists, do nothing
			Iterator i = transfers.iterator();
			Transfer t;
			while (i.hasNext()) {
				t = (Transfer) i.next();
				if (t.equals(s, dest)) {
					Debug.println(2,"!!!Skipping");
					return;
				}
			}

			// Otherwise, add it
			t = new Transfer(s,dest, this, true);
			transfers.add(t);
		}
		Debug.println(2,"!!!Success");

		startTransfers();
		postNotification();
	}

	/**
	 * Returns null for an out-of-range index instead of throwing.
	 */
	public Transfer getTransfer (int index) {
		try {
			return (Transfer) transfers.elementAt(index);
		}
		catch(ArrayIndexOutOfBoundsException e) {
			return null;
		}
	}

	public int getTransferCount () {
		return transfers.size();
	}
	
	/**
	 * True when at least one source opens for a queued show that isn't already transferring. Each
	 * video-link host is checked only once, through the first queued transfer with that host; if
	 * that transfer is already transferring, the host isn't probed. Any failure, including a
	 * missing link, is logged and skipped.
	 */
	public synchronized boolean getState() {
		boolean state =  false;

		Iterator i = ((Vector)transfers.clone()).iterator();	// a copy, so the probes run without the lock
		Vector dvrs = new Vector();
		while(i.hasNext()) {
			Transfer t = (Transfer)i.next();
			Show show = t.getShow();
			ShowProvider dest = t.getDestination();
			long offset = dest.getShowSize(show);

			try {
				URL url = show.getVideoLink();
				if (dvrs.contains(url.getHost())) {
					continue;
				}
				dvrs.add(url.getHost());
							
				if (t.isTransferring()) {
					continue;
				}
				OffsetInputStream is = show.getProvider().getInputStream(show, offset);
				is.close();
				state =  true;
			} catch(Exception e) { 
				Debug.println(3, "TransferEngine.getState: can't get InputStream for show " + show.getTitle());
			}
		}
		return state;
	}

	public void postponeTransfers () {
		synchronized(transfers) {
			Iterator i = transfers.iterator();

			while (i.hasNext()) {
				Transfer t = (Transfer)i.next();
				t.postpone();
			}
			postponed = true;
		}
	}

	private void startTransfers() {
		// While this is set, the Reminder skips its own call. Clearing it at the end also cancels
		// any earlier postponeTransfers.
		postponed = true;
		HashSet sources = new HashSet(transfers.size());
		Vector toStart = new Vector(transfers.size());
		
		synchronized(transfers) {
			Iterator i = transfers.iterator();
			while (i.hasNext()) {
				Transfer t = (Transfer)i.next();
				
				if (t.isDone()) continue;
				
				ShowProvider source = t.getShow().getProvider(); // the device the show comes from
					
				// Walking the queue in order, the first unfinished transfer from each source
				// claims that source. Waiting and errored transfers get restarted this way, and
				// start() ignores any that are Transcoding or Indexing.
				if (sources.contains(source)) {
						continue;	// Already one transfer from this source
				}

				if (t.getState() != Transfer.InProgress) {
					toStart.add(t);
				}
					
				sources.add(source);
			}
		}

		// Transfers are started outside the lock, since start() spawns a thread.
		Iterator i = toStart.iterator();
		while (i.hasNext()) {
			Transfer t = (Transfer) i.next();
			Debug.println(2, "TransferEngine.startTransfers: starting for show " + t.getShow().getTitle());
			t.start();
		}
		postponed= false;
	}

	/**
	 * Removes the transfer before stopping it, so the done notification its thread sends later
	 * removes nothing. The next pass can then hand the freed source to another transfer.
	 */
	public void cancel(Transfer t) {
		transfers.removeElement(t);
		t.stop();
		postNotification();
		startTransfers ();
		
        NSNotificationCenter center = NSNotificationCenter.defaultCenter();
		NSNotification notification = new NSNotification("TransferRemoved", t);
		center.postNotification(notification);
	}

	/**
	 * Stops every transfer and empties the queue under one lock. Nothing is restarted afterward.
	 */
	public void stopAllTransfers() {
		synchronized(transfers) {
			Iterator i = transfers.iterator();
			while (i.hasNext()) {
				Transfer t = (Transfer) i.next();
				t.stop();
			}
			transfers.removeAllElements();
		}
		postNotification();
	}
	
	/**
	 * Called from transfer threads. A done transfer is removed, and a new pass offers its source
	 * to the next queued transfer.
	 */
	public void transferStateChanged(Transfer t) {
		NSNotificationCenter.defaultCenter().postNotification(new NSNotification("TransferStateChanged", null));
		if (t.isDone()) {
			transfers.removeElement(t);
			postNotification();
			startTransfers();
		}
	}

	public void transferProgressChanged(Transfer t) {
		NSNotificationCenter.defaultCenter().postNotification(new NSNotification("TransferProgressChanged", t));
	}

	private void postNotification() {
        NSNotificationCenter center = NSNotificationCenter.defaultCenter();
		NSNotification message = 
				new NSNotification("TransferListChanged", this);	
		center.postNotification(message);
	}
}
