/*
 * Declares MapFragment_ as an empty subclass of the util package's MapFragment, adding nothing of
 * its own.
 */
package it.telvevia.user.ui;

import it.telvevia.user.util.MapFragment;

public class MapFragment_
    extends MapFragment
{

}
