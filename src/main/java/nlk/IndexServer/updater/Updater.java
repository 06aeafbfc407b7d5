package nlk.IndexServer.updater;

import java.io.File;
import java.util.Date;
import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import nlk.IndexServer.index.ISIndex;

import org.apache.lucene.search.Searcher;

/**
 * Collects the serverIds that need a full update or an incremental update
 * and periodically switches their index directories and rebuilds the searcher.
 */
public class Updater{
	ISIndex isi;
	DBSearcher searcher;

	Vector serverIdsToUpdate, serverIdsThatChanged;

	/*
	 * Following Hashtable stores possible incoming changes for one serverId
	 * while a full update is pending. Incoming changes are queued here.
	 * When a new switch occurs, these changes will be applied and used.
	 * The hashkey is serverId
	 */
	Hashtable pendingChanges;

	/**
	 * true iff the updater has finished the init (first set of changes)
	 * and indexer is used live and not just to initiate an ISIndex
	 */
	boolean completedInit;

	public Updater(ISIndex isi){
		this.completedInit = false;
		this.pendingChanges = new Hashtable();
		this.isi = isi;
		this.searcher = new DBSearcher(isi,null,null);
		serverIdsToUpdate = new Vector();
		serverIdsThatChanged = new Vector();
	}

	public void useSearcher()throws InterruptedException {
		searcher.useSearchers();
	}
	public void releaseSearcher(){
		searcher.releaseSearchers();
	}

	public boolean hasPendingFullUpdate(String serverId){
		return serverIdsToUpdate.contains(serverId);
	}
	/**
	 * Changes for a serverId add up across calls until clearCacheChanges removes them.
	 */
	public void cacheChangesUntilUpdate(String serverId,Vector newchanges){
		synchronized(pendingChanges){
		Vector changes = (Vector) pendingChanges.get(serverId);
		if(changes == null)
			changes = new Vector();
		System.out.println("Adding "+newchanges.size()+" elements to "+changes.size()+" existing changes for "+serverId);
		changes.addAll(newchanges);
		pendingChanges.put(serverId,changes);
		}
	}
	public void clearCacheChanges(String serverId){
		pendingChanges.remove(serverId);
	}

	public void notifyFullUpdate(String serverId){
		// Duplicate ids are ignored, so each server is updated at most once per cycle.
		if(!serverIdsToUpdate.contains(serverId))
			serverIdsToUpdate.add(serverId);
	}
	public void notifyIndexChanged(String serverId){
		if(!serverIdsThatChanged.contains(serverId))
			serverIdsThatChanged.add(serverId);
	}
	public void process(){

		// If neither list has entries, nothing runs and the searcher is not rebuilt.
		if(serverIdsToUpdate.size()>0 || serverIdsThatChanged.size()>0){
			String updatedSid = "";
			System.out.println("\n\n\nFull updates for "+serverIdsToUpdate.size()+" servers and incremental updates for "+serverIdsThatChanged.size()+" servers.\n\n\n");
	//		now want to rebuild all index that changed
			try{
				int fullDone = 0, changedDone = 0;
				for(int i=0;i<serverIdsToUpdate.size();i++){
					String serverId = (String) serverIdsToUpdate.elementAt(i);
					fullDone = i+1;
					// Ids are joined with a leading "!" each. For example, "a" then "b" gives
					// "!a!b", which is reported as "Ready !a!b".
					updatedSid += "!"+serverId;
					System.out.println("Updating server "+serverId);
					ISIndex.ISInfo ii = isi.getSInfo(serverId);

					// now switch tmp dir
					boolean success = ii.tmpDir.switchDirs();
					String newDir = ii.tmpDir.getReadDir();
					System.out.println("New Current DIrectory is "+newDir);

					//process changes occurred after full update reading started

					Vector pendingChangesForServer;
					synchronized(pendingChanges){
						pendingChangesForServer = (Vector) pendingChanges.remove(serverId);
					}
					// Changes queued while the full update was pending are applied after the
					// switch, so they reach the new read directory. They are taken out of the cache
					// first so the next switch does not apply them again.
					if(pendingChangesForServer!=null){
						System.out.println("Applying "+pendingChangesForServer.size()+" updates that occured after full update for "+serverId);
						isi.processChanges(serverId,pendingChangesForServer,false);
					}




					System.out.println("Successful transition = "+success);
					// Path and time change only when the switch succeeded and a segment directory
					// was found. Otherwise the stored info keeps its old values.
					if(success){
						File f = isi.findSegmentDir(new File(newDir));
						if(f!=null){
							// The stored path is the parent of the segment directory, not the read
							// directory itself.
							ii.path=f.getParent();
							Date d = new Date();
							isi.writeId(newDir,serverId);
							isi.writeTime(newDir,d);
							ii.time=d;
							isi.putSInfo(serverId,ii);
						}
					}
				}
				// Incremental updates do not switch directories. They only refresh the path, id
				// and time of the current read directory.
				for(int i=0;i<serverIdsThatChanged.size();i++){
					String serverId = (String) serverIdsThatChanged.elementAt(i);
					changedDone = i+1;
					updatedSid += "!"+serverId;
					System.out.println("Updating server "+serverId);
					ISIndex.ISInfo ii = isi.getSInfo(serverId);
					String currentDir = ii.tmpDir.getReadDir();
					File f = isi.findSegmentDir(new File(currentDir));
					if(f!=null){
						ii.path=f.getParent();
						Date d = new Date();
						isi.writeId(currentDir,serverId);
						isi.writeTime(currentDir,d);
						ii.time=d;
						isi.putSInfo(serverId,ii);
					}
				}

				// remove all updated serverIds from the updatables
				serverIdsToUpdate.subList(0,fullDone).clear();
				serverIdsThatChanged.subList(0,changedDone).clear();
				searcher.buildNewSearcher();
				System.out.println("\t\t\t\t\t\t\t\t\t\t\t\t\tGoing to notify searcher change");
				isi.testerNotification("Ready "+updatedSid);
			}catch(Throwable t){
				System.out.println("\n\n\n\n\n\n\nCaught throwable "+t+" in Updater Process \n\n\n\n\n\n\n");
				t.printStackTrace();
			}
		}

	}
	public Searcher getCurrentSearcher(){
		return searcher.getCurrentSearcher();
	}

	public void go(){
		// This thread only schedules the task. The Timer runs process() on its own thread, so go()
		// returns at once.
		Thread t = new Thread(){
			public void run(){
				TimerTask task = new TimerTask(){
					public void run(){
						System.out.println("Going to Process at time "+new Date());
						process();
					}
					};
				Timer t = new Timer();
				// The first run starts immediately (delay 0), then repeats every 600000 ms, which
				// is 10 minutes.
				t.scheduleAtFixedRate(task,0,600000L);	// each 10 minutes
			}
		};
		t.start();
	}

	/**
	 * true iff the updater has finished the init (first set of changes)
	 * and indexer is used live and not just to initiate an ISIndex
	 */
	public boolean getInitCompleted(){
		return this.completedInit;
	}

}
