package com.dalvinia.plugin.wpicore.playback;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerSorter;

/**
 * Sorts the connection table.
 */

class ConnectionSorter extends ViewerSorter
{
   
   /** Sorts the connections, in order of state, and then time opened. */
    public int compare( Viewer viewer, Object e1, Object e2 )
    {
       // Order by state first, lowest state on top
       Connection c1 = (Connection)e1;
       Connection c2 = (Connection)e2;
       // Lower state values sort first, so opening connections lead and closed ones sink to the
       // bottom.
       if ( c1._state != c2._state )
       {
          if (c1._state < c2._state)
             return -1;
          
          return 1;
       }
       
       // Put the highest numbers on top
       if (c1._number < c2._number)
          return 1;
       
       // Within a state, the newest is on top. Numbers are unique until the table is cleared.
       return -1;
    }
}
