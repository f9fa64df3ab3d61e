package com.dalvinia.plugin.wpicore.playback;

import com.webperfcenter.util.TextFactory;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.io.ChannelConnectionHandler;
import com.dalvinia.net.http.io.ConnectionListener;
import com.dalvinia.net.http.io.TransactionListener;
import com.dalvinia.swt.async.AsyncUpdater;

import java.util.ArrayList;

import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;

/**
 * Shows the HTTP connections in the viewer.
 */

public class ConnectionTable implements 
   IStructuredContentProvider, 
   ITableLabelProvider, 
   ConnectionListener,
   TransactionListener,
   Runnable
{
   // CONSTRUCTION ******************************************************************************
   
   
   /**
    * Constructs the connection table.
    */
   public ConnectionTable( Composite parent, Object layout_data )
   {
      // This object is both the content and the label provider. The viewer reads _connections
      // through getElements.
      _viewer = new TableViewer( parent );
      _viewer.setContentProvider( this );
      _viewer.setLabelProvider( this );
      _viewer.setSorter( new ConnectionSorter() );
      
      // The viewer's table
      Table table = _viewer.getTable();
      table.setLayoutData( layout_data );
      table.setHeaderVisible(true);
      table.setLinesVisible(true);
      
      // The columns
      TableColumn tc = new TableColumn( table, SWT.LEFT, 0 );
      tc.setText( TextFactory.getText("Count") );
      tc.setWidth( 30 );
      tc = new TableColumn( table, SWT.LEFT, 1 );
      tc.setText( TextFactory.getText("host") );
      tc.setWidth( 170 );
      tc = new TableColumn( table, SWT.CENTER, 2 );
      tc.setText( TextFactory.getText("state") );
      tc.setWidth( 60 );
      tc = new TableColumn( table, SWT.RIGHT, 3 );
      tc.setText( TextFactory.getText("txns") );
      tc.setWidth( 40 );
      tc = new TableColumn( table, SWT.LEFT, 4 );
      tc.setText( TextFactory.getText("Last_URL") );
      tc.setWidth( 400 );
      
      // The input is the live list. getElements hands out a fresh array on each refresh.
      _viewer.setInput( _connections );
   }
   
   
   
   
   // OPERATIONS ********************************************************************************
   
   
   /**
    * Clears the viewer of all the connections.
    */
   public void clear()
   {
      // The removal uses a snapshot taken before the list is emptied. Numbering restarts at 0
      // afterwards.
      Object[] removed;
      synchronized( _connections )
      {
         removed = _connections.toArray();
         _connections.clear();
         _num_connections = 0;
      }
      AsyncUpdater.getInstance().updateTableViewer( _viewer, removed, true );
   }
   
   
   /**
    * Accessor.
    */
   public Table getTable()
   {
      return _viewer.getTable();
   }
   
   
   // CONTENT PROVIDER METHODS ******************************************************************

   
   /**
    * Returns the entire connection list as the elements.
    */
   public Object[] getElements( Object inputElement )
   {
      synchronized( _connections )
      {
         return _connections.toArray(); 
      }
   }


   /**
    * Not used for our content provider.
    */
   public void dispose()
   {   
   }


   /**
    * Called when our input changes.
    */
   public void inputChanged( Viewer viewer, Object oldInput, Object newInput )
   {
   }
   
   
   
   
   // TABLE LABEL PROVIDER METHODS *****************************************************************
   
   
   /**
    * No image linked to as these are just text columns.
    */
   public Image getColumnImage( Object element, int columnIndex )
   {
      return null;
   }
   

   /**
    * Returns the column text from the connection provided.
    */
   public String getColumnText( Object element, int columnIndex )
   {
      Connection connection = (Connection)element;
      switch( columnIndex ) 
      {
         case 0: // Opening connection number
            return Integer.toString(connection._number);
         case 1: // Connection host;port
            return connection._host;
         case 2: // Connection state
            // The state is an index into STATE_DESCRIPTION, so it must be one of the Connection
            // state constants.
            return Connection.STATE_DESCRIPTION[connection._state];
         case 3: // Transaction count
            return Integer.toString(connection._txn_count);
         case 4: // Last URL
            return connection._url;
      }
      // Any column past the fifth shows blank.
      return "";
   }


   /** 
    * Does nothing.
    */
   public void addListener( ILabelProviderListener listener )
   {
   }


   /**
    * Returns false.
    */
   public boolean isLabelProperty( Object element, String property )
   {
      return false;
   }


   /**
    * Does nothing.
    */
   public void removeListener( ILabelProviderListener listener )
   {   
   }  
   

   
   
   // CONNECTION LISTENER METHODS **************************************************************
   
   
   /**
    * Finds the connection with the handler specified, or NULL if none was found.
    */
   private Connection findConnection( ChannelConnectionHandler handler )
   {
      // Matches by handler identity. Closed rows hold a null handler, so a non-null handler never
      // matches them.
      synchronized( _connections )
      {
         for( int i = 0; i < _connections.size(); i++ )
         {
            Connection connection = (Connection)_connections.get(i);
            if ( connection._handler == handler )
               return connection;
         }
      }
      return null;
   }
   
   
   /**
    * Called when a connection is in the process of opening.
    */
   public void connectionInitiated( ChannelConnectionHandler handler )
   {
      Connection connection;
      synchronized( _connections )
      {
         // A repeated initiation for a handler that is already listed is ignored.
         connection = findConnection( handler );
         if ( connection != null )
            return;
         
         // Post-increment: the first connection is number 0, the next 1.
         connection = new Connection( _num_connections++, handler );
         // The newest goes to the front of the list. The sorter decides the on-screen order.
         _connections.add( 0, connection );
      }
      addConnection( connection );
   }
   
   
   /**
    * Called when a connection has opened.
    */
   public void connectionOpened( ChannelConnectionHandler handler )
   {
      Connection connection = findConnection( handler );
      if ( connection != null )
      {
         connection._state = Connection.STATE_IDLE;
         updateConnection( connection );
      }
   }
   
   
   /**
    * Called when the connection closes, or fails to open.
    */
   public void connectionClosed( ChannelConnectionHandler handler, com.webperfcenter.util.Error error )
   {
      Connection connection = findConnection( handler );
      if ( connection != null )
      {
         connection._state = Connection.STATE_CLOSED;
         // Dropping the handler lets a reused handler object start a new row through
         // connectionInitiated instead of reviving this one.
         connection._handler = null;
         // Without an error the last URL stays shown. With one, the URL column shows the error
         // text instead.
         if ( error != null )
            connection._url = error.getDescription();
         updateConnection( connection );
      }
   }
   
   
   
   // TRANSACTION LISTENER METHODS ****************************************************************
   
   
   /**
    * Called when the request is started for a transaction being sent through.
    */
   public void requestStarted( HttpTransaction txn, ChannelConnectionHandler handler )
   {
      Connection connection = findConnection( handler );
      if ( connection != null )
      {
         connection._state = Connection.STATE_SENDING;
         // Each request replaces the shown URL, so the column holds only the latest request.
         connection._url = txn.getRequest().getFullURL( txn.isSecure() );
         updateConnection( connection );
      }
   }
   
   
   /**
    * Called when the request is completed for a transaction being sent through.
    */
   public void requestCompleted( HttpTransaction txn, ChannelConnectionHandler handler )
   {
      Connection connection = findConnection( handler );
      if ( connection != null )
      {
         connection._state = Connection.STATE_WAITING;
         updateConnection( connection );
      }
   }
   
   
   /**
    * Called when the response is started.
    */
   public void responseStarted(HttpTransaction txn, ChannelConnectionHandler handler)
   {
      Connection connection = findConnection( handler );
      if ( connection != null )
      {
         connection._state = Connection.STATE_RECEIVING;
         updateConnection( connection );
      }
   }
   
   
   /**
    * Called when the response is complete.
    */
   public void responseCompleted(HttpTransaction txn, ChannelConnectionHandler handler)
   {
      Connection connection = findConnection( handler );
      if ( connection != null )
      {
         connection._state = Connection.STATE_IDLE;
         // Counted only when a response completes. Failed transactions do not raise the count.
         ++connection._txn_count;
         updateConnection( connection );
      }
   }
   

   /**
    * Does nothing.
    */
   public void transactionRestartedForCAN(HttpTransaction txn, ChannelConnectionHandler handler)
   {
   }
   
   
   /**
    * Called when txn failure occurs.
    */
   public void transactionFailure(HttpTransaction txn, 
      ChannelConnectionHandler handler, com.webperfcenter.util.Error error)
   {
      Connection connection = findConnection( handler );
      if ( connection != null )
      {
         connection._state = Connection.STATE_FAILURE;
         // The error description takes the URL column, as in connectionClosed.
         connection._url = error.getDescription();
         updateConnection( connection );
      }
   }
   
   
   
   
   // OPERATIONS ********************************************************************************
   
   
   /**
    * Adds a connection to the table asynchronously.
    */
   private void addConnection( Connection connection )
   {
      // Viewer changes are queued and applied on the display thread by run(). Connection does not
      // override equals, so contains checks identity and a connection is queued at most once.
      synchronized( _new_connections )
      {
         if ( _new_connections.contains(connection) )
            return;
         _new_connections.add( connection );
      }
      // Every queued change posts a run. A run that finds the queues already drained only
      // refreshes.
      AsyncUpdater.getInstance().getDisplay().asyncExec( this );
   }
   
   
   /**
    * Updates a connection in the table asynchronously.
    */
   private void updateConnection( Connection connection )
   {
      // Several state changes before run merge into one update, which shows the latest state.
      synchronized( _updated_connections )
      {
         if ( _updated_connections.contains(connection) )
            return;
         _updated_connections.add( connection );
      }
      AsyncUpdater.getInstance().getDisplay().asyncExec( this );
   }

   
   /**
    * Adds all of the new and updated connections to the table.
    */
   public void run()
   {
      // Add any new connections first
      synchronized( _new_connections )
      {
         // New rows are added before updates, so an update never targets a row the viewer does not
         // have yet.
         while( _new_connections.size() > 0 )
         {
            Connection connection = (Connection)_new_connections.remove( 0 );
            _viewer.add( connection );
         }
      }
      
      // Update any updated connections
      synchronized( _updated_connections )
      {
         while( _updated_connections.size() > 0 )
         {
            Connection connection = (Connection)_updated_connections.remove( 0 );
            // A null property list relabels every column.
            _viewer.update( connection, null );
         }
      }
      
      // Update the viewer
      _viewer.setInput( _connections );
   }
   
   
   
   
   
   // MEMBERS **********************************************************************************
   
   /** The list of connections. */
   private ArrayList _connections = new ArrayList();
   
   /** The list of connections which are being opened. */
   private ArrayList _new_connections = new ArrayList();
   
   /** The list of updated connections. */
   private ArrayList _updated_connections = new ArrayList();
   
   /** The viewer. */
   private TableViewer _viewer;
   
   /** The number of connections created since the last clearing of the data. */
   private int _num_connections = 0;
}
