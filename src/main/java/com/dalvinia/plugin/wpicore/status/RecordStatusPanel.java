/*
 * Shows live recording statistics by listening to the shared Recorder: pages, URLs, kilobytes,
 * connections and errors, plus an elapsed clock and three send/wait/receive indicator icons.
 * Recorder and connection callbacks update counters and three handler sets under the panel's lock,
 * then call updateStatus, which rebuilds every label from that state and pushes it through the
 * shared AsyncUpdater. Transaction callbacks come per connection: the panel subscribes to each
 * handler when its connection is initiated and unsubscribes when it closes. started resets all
 * counters, the clock begins on the first finished transaction, and stopped empties the handler
 * sets and shuts the clock down.
 */
package com.dalvinia.plugin.wpicore.status;

import com.webperfcenter.net.WebPage;
import com.webperfcenter.trainer.recorder.HttpTypeClassifier;
import com.webperfcenter.trainer.recorder.Recorder;
import com.webperfcenter.trainer.recorder.iHTTPRecorderListener;
import com.webperfcenter.util.DateUtil;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.io.ChannelConnectionHandler;
import com.dalvinia.net.http.io.ConnectionListener;
import com.dalvinia.net.http.io.ServerConnectionHandler;
import com.dalvinia.net.http.io.TransactionListener;
import com.dalvinia.swt.WPImageCache;
import com.dalvinia.swt.async.AsyncUpdater;

import java.util.HashSet;
import java.util.Set;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

public class RecordStatusPanel extends Composite implements iHTTPRecorderListener, ConnectionListener, TransactionListener
{
	/**
	 * Shared singleton through which every label text, icon and tooltip change is made once the
	 * panel is built.
	 */
	private AsyncUpdater _updater;
	private Label        _pages_label;
	/**
	 * Suffixes are built once with a leading space, so updateStatus only has to put the number in
	 * front of the looked-up text.
	 */
	private String       _pages_text;
	private Label        _time_label;
	private Label        _urls_label;	
	private String       _urls_text;	
	private Label     _bytes_label;
	private String       _bytes_text;
	private Label     _connections_label;
	/**
	 * The connection label interleaves two counts: total connections, then the conn1 text, then
	 * currently open connections, then the conn2 text.
	 */
	private String       _connections_text1;
	private String       _connections_text2;
	private Label     _errors_label;
	private String       _errors_text;	

	private Label        _receive_label;
	/**
	 * Each indicator has an on and an off image; updateStatus picks one by whether the matching
	 * handler set is empty.
	 */
	private Image        _receive_on;
	private Image        _receive_off;
	private Label        _send_label;
	private Image        _send_on;
	private Image        _send_off;
	private Label        _wait_label;
	private Image        _wait_on;
	private Image        _wait_off;
		
  public RecordStatusPanel(final Composite parent, final Font title_font)
  {
    super(parent, SWT.NONE);
    
    // Six equal columns: the title spans all six, each counter label spans three so they pair two
    // per row (pages and time, URLs and kbytes, connections and errors), and the three icons span
    // two each.
    GridLayout layout = new GridLayout(6,true);
    setLayout(layout);
  
    GridData layout_data;
    
   
    Label title = new Label(this, SWT.CENTER);
    title.setText(TextFactory.getText("Record")); //$NON-NLS-1$
    title.setFont(title_font);           
    layout_data = new GridData(GridData.HORIZONTAL_ALIGN_FILL | GridData.VERTICAL_ALIGN_CENTER); 
    layout_data.grabExcessHorizontalSpace = true;
    layout_data.grabExcessVerticalSpace = false;    
    layout_data.horizontalSpan = 6;
    title.setLayoutData(layout_data);
        
    // This one GridData is handed to all six counter labels, so they share the same span and
    // alignment.
    layout_data = new GridData(GridData.HORIZONTAL_ALIGN_FILL | GridData.VERTICAL_ALIGN_CENTER);
    layout_data.grabExcessHorizontalSpace = true;
    layout_data.grabExcessVerticalSpace = false;    
    layout_data.horizontalSpan = 3;    
    
    _pages_label = new Label(this, SWT.LEFT);
    _pages_text = " " + TextFactory.getText("Pages");  //$NON-NLS-1$ //$NON-NLS-2$
    _pages_label.setLayoutData(layout_data);
    
    _time_label = new Label(this, SWT.RIGHT);
    _time_label.setLayoutData(layout_data);
    
    _urls_label = new Label(this, SWT.LEFT);
    _urls_text = " " + TextFactory.getText("URLs"); //$NON-NLS-1$ //$NON-NLS-2$
    _urls_label.setLayoutData(layout_data);
    
    _bytes_label = new Label(this, SWT.RIGHT);
    _bytes_text = " " + TextFactory.getText("Kbytes"); //$NON-NLS-1$ //$NON-NLS-2$
    _bytes_label.setLayoutData(layout_data);
    
    _connections_label = new Label(this, SWT.LEFT);
    _connections_text1 = " " + TextFactory.getText("RecordStatus.label.conn1"); //$NON-NLS-1$ //$NON-NLS-2$
    _connections_text2 = " " + TextFactory.getText("RecordStatus.label.conn2"); //$NON-NLS-1$ //$NON-NLS-2$
    _connections_label.setLayoutData(layout_data);
      
    _errors_label = new Label(this, SWT.RIGHT);
    _errors_text = " " + TextFactory.getText("Errors"); //$NON-NLS-1$ //$NON-NLS-2$
    _errors_label.setLayoutData(layout_data);
        
    // The icons get a second GridData spanning two columns and two rows, so the three of them fill
    // one six-column band twice as tall as a text row.
    layout_data = new GridData(GridData.HORIZONTAL_ALIGN_FILL | GridData.VERTICAL_ALIGN_CENTER);
    layout_data.grabExcessHorizontalSpace = true;
    layout_data.grabExcessVerticalSpace = false;    
    layout_data.verticalSpan = 2;    
    layout_data.horizontalSpan = 2;  
    _send_label = new Label(this, SWT.CENTER);
    _send_label.setLayoutData(layout_data);
    _send_on    = WPImageCache.getInstance().getImage("icons/", "sending-active.png");   
    _send_off   = WPImageCache.getInstance().getImage("icons/","sending-disabled.png");   
    _send_label.setImage(_send_off);
    
    _wait_label = new Label(this, SWT.CENTER);
    _wait_label.setLayoutData(layout_data);    
    _wait_on    = WPImageCache.getInstance().getImage("icons/","waiting-active.png");     
    _wait_off   = WPImageCache.getInstance().getImage("icons/","waiting-disabled.png");    
    _wait_label.setImage(_wait_off);
    
    _receive_label = new Label(this, SWT.CENTER);
    _receive_label.setLayoutData(layout_data);    
    _receive_on    = WPImageCache.getInstance().getImage("icons/","receiving-active.png"); 
    _receive_off   = WPImageCache.getInstance().getImage("icons/","receiving-disabled.png");
    _receive_label.setImage(_receive_off);
        
    // _updater must be set before updateStatus, which uses it for every label; this first call
    // shows zero counts and a zero duration.
    _updater = AsyncUpdater.getInstance();
    updateStatus();
    Recorder.getInstance().addRecorderListener(this);
    Recorder.getInstance().addServerConnectionListener(this);
    // Unregistering on dispose stops the Recorder from calling back into a disposed panel.
    addDisposeListener(e -> {
      Recorder.getInstance().removeRecorderListener(this);
      Recorder.getInstance().removeServerConnectionListener(this);
    });
  }
  /**
   * Rebuilds every label from the current counters and handler sets; all callers except the
   * constructor are synchronized on the panel. Kilobytes use integer division, so 1500 bytes shows
   * as 1.
   */
  private void updateStatus()
  {
  	this._updater.updateLabel(this._pages_label,_num_pages+_pages_text); 	
  	this._updater.updateLabel(this._urls_label,_num_urls+_urls_text);  
  	this._updater.updateLabel(this._bytes_label,(_bytes/1024)+_bytes_text);  	
  	this._updater.updateLabel(this._connections_label,_num_connections+_connections_text1+_open_connections+_connections_text2);  		
  	this._updater.updateLabel(this._errors_label,_num_errors+_errors_text);  	
  	// _start_time stays 0 until the first transaction of a recording finishes, so the time label
  	// shows a zero duration until then.
  	if (_start_time == 0)
  		this._updater.updateLabel(_time_label,DateUtil.toDurationString(0,0));
  	else
  		this._updater.updateLabel(_time_label,DateUtil.toDurationString(System.currentTimeMillis()-_start_time,0));
  	// An icon is on whenever at least one connection is in that phase, and its tooltip lists the
  	// URLs those connections are handling.
  	if (_sending_handlers.size() == 0)
  	{
  		this._updater.updateLabel(this._send_label, this._send_off);
  		_updater.updateTooltip(_send_label, "");
  	}
  	else 
  	{
  		this._updater.updateLabel(this._send_label,this._send_on);
  		_updater.updateTooltip(_send_label, buildTooltip(_sending_handlers));
  	}
  	if (_waiting_handlers.size() == 0)
  	{
  		this._updater.updateLabel(this._wait_label,this._wait_off);  	
  		_updater.updateTooltip(_wait_label, "");
  	}
  	else
  	{
  		this._updater.updateLabel(this._wait_label, this._wait_on);
  		_updater.updateTooltip(_wait_label, buildTooltip(_waiting_handlers));
  	}
  	if (_receiving_handlers.size() == 0)
  	{
  		_updater.updateLabel(this._receive_label, this._receive_off);  	
  		_updater.updateTooltip(_receive_label, "");
  	}
  	else
  	{
  		_updater.updateLabel(this._receive_label, this._receive_on);  	
  		_updater.updateTooltip(_receive_label, buildTooltip(_receiving_handlers));
  	}
  }
  // One line per handler, showing the URL of the request it is currently handling
  private String buildTooltip(Set<ChannelConnectionHandler> hand)
  {
  	StringBuilder result = new StringBuilder();
  	// The first flag keeps a newline from coming before the first entry, so two handlers give two
  	// lines with no trailing break.
  	boolean first = true;
  	for (ChannelConnectionHandler next : hand)
  	{
  		if (first)
  			first = false;
  		else 
  			result.append("\n");
  		// Each handler is cast to ServerConnectionHandler to reach its assembler, and the
  		// assembler's current message is read as an HttpRequest to get its full URL.
  		result.append(((HttpRequest)((ServerConnectionHandler)next).getAssembler().getMessage()).getFullURL(false));
  	}
  	return result.toString();  
  }

	@Override
	public synchronized void finishedCommand(HttpTransaction txn)
	{
  	// Each finished transaction adds one URL, the request length plus the response length in
  	// bytes, and one error when the classifier flags it as an HTTP error.
  	_num_urls++;
  	_bytes += txn.getRequest().getLength() + txn.getResponse().getLength();
  	if (HttpTypeClassifier.isHttpError(txn))
  		_num_errors++;
  	updateStatus();
  	// The clock starts only once per recording, on the first finished transaction; stopped clears
  	// _clock_updater so the next recording starts a new one.
  	if (_clock_updater == null)
  	{
  		_start_time = System.currentTimeMillis();
  		_clock_updater = new RecordClockUpdater(_start_time,_time_label,this._updater);
  		_clock_updater.start();
  	}		
	}	 
	
	@Override
	public synchronized void finishedWebPage(WebPage wp)
	{
  	_num_pages++;
  	updateStatus();
	}

	@Override
	public synchronized void started()
	{
		// Resets every counter and handler set for a new recording; with _start_time back at 0,
		// the time label shows zero until the first transaction finishes.
		_num_pages = 0;
		_num_urls = 0;
		_bytes = 0;
		_start_time = 0;
		_num_connections = 0;
		_open_connections = 0;
		_num_errors = 0;
		_sending_handlers.clear();
		_waiting_handlers.clear();
		_receiving_handlers.clear();
  	updateStatus();
	}

	@Override
	public synchronized void stopped()
	{
		// The counters are kept, so the final totals stay on screen after recording stops; only
		// the in-flight sets are emptied, which turns all three icons off.
		_sending_handlers.clear();
		_waiting_handlers.clear();
		_receiving_handlers.clear();
  	updateStatus();
  	if (_clock_updater != null)
  	{
  		_clock_updater.shutdown();
  		_clock_updater = null;
  	}
	}

	@Override
	public synchronized void connectionInitiated(ChannelConnectionHandler handler)
	{
  	// _num_connections is the total for this recording and only started resets it, while
  	// _open_connections falls again in connectionClosed.
  	_open_connections++;
  	_num_connections++;
  	updateStatus();
  	// Subscribing here is what makes the transaction callbacks below arrive for this connection.
  	handler.addTransactionListener(this);		
	}
	@Override
	public synchronized void connectionOpened(ChannelConnectionHandler handler)
	{
	}
	@Override
	public synchronized void connectionClosed(ChannelConnectionHandler handler, com.webperfcenter.util.Error error)
	{
		// The guard keeps the open count at zero or above, e.g. when a connection opened before
		// started reset the count to 0 closes afterwards.
		if (_open_connections>0)
			_open_connections--;
		// A connection that closes with an error counts as an error, alongside the HTTP errors
		// counted in finishedCommand.
		if (error != null)
			_num_errors++;
		// A closed connection carries no transaction any more, even one whose end it did not tell.
		_sending_handlers.remove(handler);
		_waiting_handlers.remove(handler);
		_receiving_handlers.remove(handler);
  	updateStatus();
  	// Pairs with the subscription made in connectionInitiated.
  	handler.removeTransactionListener(this);		
	}

	@Override
	public synchronized void transactionRestartedForCAN(HttpTransaction txn, ChannelConnectionHandler handler)
	{
	}
	@Override
	public synchronized void requestStarted(HttpTransaction txn, ChannelConnectionHandler handler)
	{
		// A handler moves through the sets in order: sending on requestStarted, waiting on
		// requestCompleted, receiving on responseStarted, and out on responseCompleted; being
		// HashSets, they hold a handler at most once each.
		_sending_handlers.add(handler);
  	updateStatus();		
	}
	@Override
	public synchronized void requestCompleted(HttpTransaction txn, ChannelConnectionHandler handler)
	{
		_sending_handlers.remove(handler);
		_waiting_handlers.add(handler);
  	updateStatus();			
	}
	@Override
	public synchronized void responseStarted(HttpTransaction txn, ChannelConnectionHandler handler)
	{
		_waiting_handlers.remove(handler);
		_receiving_handlers.add(handler);
  	updateStatus();			
	}
	@Override
	public synchronized void responseCompleted(HttpTransaction txn, ChannelConnectionHandler handler)
	{
		_receiving_handlers.remove(handler);
  	updateStatus();			
		
	}

	@Override
	public synchronized void transactionFailure(HttpTransaction txn, ChannelConnectionHandler handler, com.webperfcenter.util.Error error)
	{
		// A failure can come in any phase, so the handler is removed from all three sets.
		_sending_handlers.remove(handler);
		_receiving_handlers.remove(handler);
		_waiting_handlers.remove(handler);
  	updateStatus();			
	}
	
  /**
   * _bytes holds raw bytes and is only divided by 1024 for display.
   */
  private int _num_pages = 0;  
  private int _num_urls = 0; 
  private int _bytes = 0;
  private int _num_connections = 0;
  private int _open_connections = 0;
  private int _num_errors = 0;
  private long _start_time;
  /**
   * Handlers currently in each phase of a transaction, read by updateStatus for the icons and
   * tooltips.
   */
  private Set<ChannelConnectionHandler> _sending_handlers  = new HashSet<ChannelConnectionHandler>();
  private Set<ChannelConnectionHandler> _waiting_handlers  = new HashSet<ChannelConnectionHandler>();
  private Set<ChannelConnectionHandler> _receiving_handlers  = new HashSet<ChannelConnectionHandler>();
  /**
   * Non-null only between the first finished transaction of a recording and the call to stopped.
   */
  private RecordClockUpdater _clock_updater;
}
