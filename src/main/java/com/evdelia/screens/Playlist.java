/*
 * Holds one playlist's numeric ID, name, item count and persistent id, with read-only getters for
 * the first four.
 */
package com.evdelia.screens;

public class Playlist {
	protected long ID;
	protected String name;
	protected long count;
	protected String persistentId;
	
	public String aePS;
	
	public Playlist(long ID, String name, long count, String persistentId) {
		this.ID = ID;
		this.name = name;
		this.count = count;
		this.persistentId = persistentId;
	}

    /**
     * Also sets aePS; the four-argument constructor leaves it null.
     */
    public Playlist(long ID, String name, long count, String persistentId, String aePS) {
        this.ID = ID;
        this.name = name;
        this.count = count;
        this.persistentId = persistentId;
        this.aePS = aePS;
    }
	
	public long getID() {
		return ID;
	}
	
	public String getName() {
		return name;
	}
	
	public long getCount() {
		return count;
	}
	
	public String getPersistentId() {
		return persistentId;
	}
	
	
}
