/*
 * Stand-in for Clusterkraf (not served here): a point given to the clusterer. The code only keeps
 * a list of them, so the stand-in has no members.
 */
package com.twotoasters.clusterkraf;

public class InputPoint {
}
