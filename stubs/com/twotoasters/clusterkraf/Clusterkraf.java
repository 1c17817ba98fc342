/*
 * Stand-in for Clusterkraf, the map marker clustering library (not served here). The code only
 * holds one and clears it; this stand-in puts no clusters on a map, so clear() has none to remove.
 */
package com.twotoasters.clusterkraf;

public class Clusterkraf {

    /** Removes the clusters from the map: there are none here. */
    public void clear() {
    }
}
