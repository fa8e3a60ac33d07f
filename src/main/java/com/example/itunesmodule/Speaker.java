package com.example.itunesmodule;

/**
 * An AirPlay speaker of the library: its id (msma), name, whether it plays (caia) and its volume
 * relative to the master volume (cmvo, 0 to 100).
 */
public class Speaker {
    private final long id;
    private final String name;
    private final boolean active;
    private final int volume;

    public Speaker(Response r) {
        // msma is required or this throws; without minm the name is null.
        id = r.getNumberLong("msma");
        name = r.getString("minm");
        active = r.containsKey("caia") && r.getNumberLong("caia") != 0;
        // Without cmvo the speaker counts as being at full relative volume, 100.
        volume = r.containsKey("cmvo") ? (int) r.getNumberLong("cmvo") : 100;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public boolean isActive() {
        return active;
    }

    public int getAbsoluteVolume() {
        return volume;
    }

    @Override
    public boolean equals(Object o) {
        // Equal by id alone, so a speaker keeps its identity across reads when its name, state or
        // volume changes.
        return o instanceof Speaker && ((Speaker) o).id == id;
    }

    @Override
    public int hashCode() {
        // Folds the two halves of the id as Long.hashCode does, in step with equals.
        return (int) (id ^ (id >>> 32));
    }
}
