package com.dalvinia.plugin.wpicore.playback;

import com.webperfcenter.util.TextFactory;
import com.dalvinia.net.http.io.ChannelConnectionHandler;

/**
 * Information about an individual connection.
 */

class Connection
{
   
   // MEMBERS *************************************************************************************
   
   
   /**
    * The order in which this connection was opened.
    */
   public int _number;
   
   
   /**
    * The host:port id of this connection.
    */
   public String _host;
   
   
   /**
    * The state of this connection.
    */
   public int _state;
   
   
   /**
    * The number of transactions by this connection.
    */
   public int _txn_count;
   
   
   /**
    * The current URL in the connection.
    */
   public String _url;
   
   
   /**
    * The connection handler for matching transactions.
    */
   public ChannelConnectionHandler _handler;
   
   
   
   
   // CONSTRUCTION *********************************************************************************
   
   
   /**
    * Constructor.
    */
   public Connection( int number, ChannelConnectionHandler handler )
   {
      // Assigned by ConnectionTable from a counter that starts at 0 and restarts when the table is
      // cleared. The sorter shows higher numbers first.
      _number = number;
      // Read once at creation, so the row keeps its host after the handler is dropped on close.
      _host = handler.getConnection().toString();
      _state = STATE_OPENING;
      _txn_count = 0;
      // Empty rather than null, so the URL column starts blank.
      _url = "";
      _handler = handler;
   }
   
   
   
   
   // TYPE CONSTANTS ******************************************************************************
   
   
   /** This connection is opening. */
   public static int STATE_OPENING = 0;
   
   
   /** This connection is sending a request. */
   public static int STATE_SENDING = 1;
   
   
   /** This connection is waiting for the response. */
   public static int STATE_WAITING = 2;
   
   
   /** This connection is receiving data. */ 
   public static int STATE_RECEIVING = 3;
   
   
   /** This connection is idle. */
   public static int STATE_IDLE = 4;
   
   
   /** This connection failed. */
   public static int STATE_FAILURE = 5;
   
   
   /** This connection is closed. */
   public static int STATE_CLOSED = 6;


   
   /**
    * The state descriptions.
    */
   public static String[] STATE_DESCRIPTION = new String[7];
   /**
    * The state constants are indexes into this array, so states must stay 0 through 6. A new state
    * needs a larger array and its own text, or the table's state column breaks. Their numeric
    * order is also the sort order.
    */
   static
   {
      STATE_DESCRIPTION[STATE_OPENING] = TextFactory.getText("opening");
      STATE_DESCRIPTION[STATE_IDLE] = TextFactory.getText("idle");
      STATE_DESCRIPTION[STATE_CLOSED] = TextFactory.getText("closed");
      STATE_DESCRIPTION[STATE_SENDING] = TextFactory.getText("sending");
      STATE_DESCRIPTION[STATE_WAITING] = TextFactory.getText("waiting");
      STATE_DESCRIPTION[STATE_RECEIVING] = TextFactory.getText("receiving");
      STATE_DESCRIPTION[STATE_FAILURE] = TextFactory.getText("failure");
   }
}
