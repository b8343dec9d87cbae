package beldetia.util.storage;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * This class provides storaging where data are stored by a key.
 * Using abstract this generic-type class can store any value what one choose typically molecules.
 * Becasuse of uniqueness of keyword, entries do not overlapping during adding or including the storage,
 * only the lately added value will place into the data storage.
 * Every access to the underlying HashMap is synchronized on the map.
 */
public abstract class Storage<KEY, RECORD> {

	/**
	 * Every access below locks this map, so readers and preload threads do not overlap inside
	 * HashMap.
	 */
	private HashMap<KEY, RECORD> storage;
	
	public Storage() {
		storage = new HashMap<KEY, RECORD>();
	}
	
	public RECORD getRecord(KEY key) {
		synchronized (storage) {			
			return storage.get(key);
		}
	}
	
	public void putRecord(KEY key, RECORD rec) {
		synchronized (storage) {
			// A later put for the same key replaces the earlier record.
			storage.put(key, rec);
		}
	}
	
	public void putAllRecord(Storage<KEY, RECORD> other) {
		// The other map is copied under its own lock, so its preload threads do not change it
		// meanwhile.
		HashMap<KEY, RECORD> copy;
		synchronized (other.storage) {
			copy = new HashMap<KEY, RECORD>(other.storage);
		}
		synchronized (storage) {
			storage.putAll(copy);
		}		
	}
	
	public int getSize() {
		synchronized (storage) {
			return storage.size();
		}
	}
	
	public boolean isEmpty() {
		synchronized (storage) {
			return storage.isEmpty();
		}
	}
	
	public void clear() {
		synchronized (storage) {			
			storage.clear();
		}
	}
	
	public void remove(KEY key) {		
		synchronized (storage) {
			storage.remove(key);
		}
	}
	
	public boolean containsKey(KEY key) {
		synchronized (storage) {
			return storage.containsKey(key);
		}		
	}
	
	public Collection<RECORD> getRecords() {
		synchronized (storage) {
			// A copy taken under the lock, so it can be iterated while preload threads add records.
			return Collections.unmodifiableCollection(new ArrayList<RECORD>(storage.values()));
		}
	}
	
	public Set<KEY> getKeys() {
		synchronized (storage) {
			return Collections.unmodifiableSet(new HashSet<KEY>(storage.keySet()));
		}
	}
	
	@Override
	public String toString() {
		return storage.toString();
	}
		
	/**
	 * Inner class, so each Entry belongs to one Storage instance and shares its type parameters.
	 */
	public class Entry {
		private KEY key;
		private RECORD record;

		public Entry(KEY key, RECORD record) {
			this.key = key;
			this.record = record;
		}
		
		public KEY getKey() {
			return key;
		}
		
		public RECORD getRecord() {
			return record;
		}
		
		@Override
		public String toString() {
			return key.toString();
		}		
	}
}
