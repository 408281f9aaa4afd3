/*
 * Keeps one shared, size-bounded set of beacon readings, reached through getInstance. Entries are
 * distinct by BeaconData equality, which compares only the minor value. A second reading with a
 * minor already present is therefore not added, and the earlier reading stays.
 */
package com.talrivel.addthingsservice.model;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class BeaconCollection {
    private static BeaconCollection instance;
    private static final int DEFAULT_CAP = 1000;

    private int cap;
    private Set<BeaconData> data = new HashSet<>();

    public static BeaconCollection getInstance() {
        if (instance == null) {
            instance = new BeaconCollection();
        }
        return instance;
    }

    private BeaconCollection() {
        this(DEFAULT_CAP);
    }

    private BeaconCollection(int cap) {
        this.cap = cap;
    }

    public boolean isEmpty() {
        return this.data.isEmpty();
    }

    public void setCap(int cap) {
        this.cap = cap;
    }

    protected Set<BeaconData> getSetData() {
        return this.data;
    }

    public boolean add(BeaconData beaconData) {
        // Eviction starts only once size exceeds cap, so the set holds up to cap + 1 entries. With
        // cap 1000, the 1001st add fits, and each later add first drops the entry with the
        // smallest timestamp. On a tie, the first one met in iteration is dropped.
        if (this.data.size() > cap) {
            Iterator<BeaconData> it = this.data.iterator();
            if (it.hasNext()) {
                BeaconData oldestValue = it.next();
                while (it.hasNext()) {
                    BeaconData currentValue = it.next();
                    if (currentValue.timestamp < oldestValue.timestamp) {
                        oldestValue = currentValue;
                    }
                }
                this.data.remove(oldestValue);
            }
        }
        return this.data.add(beaconData);
    }
}
