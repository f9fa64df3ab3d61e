/*
 * Shows replay progress: a state line (playing, paused, thinking, stopped), a running clock, a
 * page or step progress bar and, for non-stepped test cases, a URL progress bar for the current
 * page. It listens to the Replayer for its whole lifetime, and to the virtual user's events from
 * aboutToStartReplay until replayStopped. aboutToStartReplay must come first: it stores the
 * virtual user, the stepped test case and the page total that pageStarted and the URL callbacks
 * rely on. It also starts a ReplayClockUpdater that writes the time label until replayStopped
 * shuts it down.
 */
package com.dalvinia.plugin.wpicore.status;

import com.webperfcenter.net.WebPage;
import com.webperfcenter.trainer.model.HTTPTestCase;
import com.webperfcenter.util.DateUtil;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.analyzer.replay.Replayer;
import com.dalvinia.analyzer.replay.ReplayerListener;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.io.ChannelConnectionHandler;
import com.dalvinia.realbrowsers.model.steps.StepID;
import com.dalvinia.realbrowsers.model.steps.Steps;
import com.dalvinia.realbrowsers.model.testcase.ITestcase;
import com.dalvinia.realbrowsers.model.testcase.SteppedTestcase;
import com.dalvinia.swt.async.AsyncUpdater;
import com.dalvinia.trainer.playback.IVirtualUser;
import com.dalvinia.trainer.playback.VUEventListener;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ProgressBar;

public class ReplayStatusPanel extends Composite implements ReplayerListener, VUEventListener
{
	private AsyncUpdater _updater;
	private IVirtualUser _vuser;

	private Label        _time_label;
	private Label        _page_status_label;
	private Label        _url_status_label;
	private ProgressBar  _page_progress;
	private ProgressBar  _url_progress;
	
  public ReplayStatusPanel(Composite parent, final Font title_font)
  {
    super(parent, SWT.NONE);
    // Two equal columns: the title spans both, then come status and time, page label and page bar,
    // and URL label and URL bar, all sharing one GridData.
    GridLayout layout = new GridLayout(2,true);
    setLayout(layout);
    
    GridData layout_data;
    
    Label title = new Label(this, SWT.CENTER);
    title.setText(TextFactory.getText("Replay")); //$NON-NLS-1$
    title.setFont(title_font);           
    layout_data = new GridData(GridData.HORIZONTAL_ALIGN_FILL | GridData.VERTICAL_ALIGN_CENTER); 
    layout_data.grabExcessHorizontalSpace = true;
    layout_data.grabExcessVerticalSpace = false;
    layout_data.horizontalSpan = 2;    
    title.setLayoutData(layout_data);
    
    layout_data = new GridData(GridData.HORIZONTAL_ALIGN_FILL | GridData.VERTICAL_ALIGN_CENTER);
    layout_data.grabExcessHorizontalSpace = true;
    layout_data.grabExcessVerticalSpace = false;

    _status = new Label(this, SWT.LEFT);
    _status.setText("");
    _status.setLayoutData(layout_data);
    
    _time_label = new Label(this, SWT.RIGHT);
    _time_label.setText("");
    _time_label.setLayoutData(layout_data);
    
    _page_status_label  = new Label(this, SWT.LEFT);
    // STATUS_PAGE can be used here because instance field initializers run before the rest of the
    // constructor body.
    _page_status_label.setText(STATUS_PAGE);
    _page_status_label.setLayoutData(layout_data);
    
    _page_progress = new ProgressBar(this, SWT.HORIZONTAL|SWT.SMOOTH);
    // Both bars show 0 of 1 until aboutToStartReplay sets the real page total.
    _page_progress.setMinimum(0);
    _page_progress.setMaximum(1);
    _page_progress.setSelection(0);
    _page_progress.setLayoutData(layout_data);      
        
    _url_status_label  = new Label(this, SWT.LEFT);
    _url_status_label.setText(STATUS_URL);
    _url_status_label.setLayoutData(layout_data);
  
    _url_progress = new ProgressBar(this, SWT.HORIZONTAL|SWT.SMOOTH);
    _url_progress.setMinimum(0);
    _url_progress.setMaximum(1);
    _url_progress.setSelection(0);
    _url_progress.setLayoutData(layout_data); 
    
    Replayer.getInstance().addReplayerListener(this);
    
    // Only the Replayer subscription is undone on dispose; the virtual user subscription is
    // removed in replayStopped.
    this.addDisposeListener(new DisposeListener()
    {
			@Override
			public void widgetDisposed(DisposeEvent e)
			{
        Replayer.getInstance().removeReplayerListener(ReplayStatusPanel.this);				
			}    	
    });
    
    _updater = AsyncUpdater.getInstance();
  }


	@Override
	public void replayStarted()
	{
		_updater.updateLabel(_status,STATUS_PLAYING);
	}

	@Override
	public void isThinking(boolean is)
	{
	}

	@Override
	public void pageCompleted(Object id)
	{
	}

	@Override
	public void replayPaused()
	{
		_updater.updateLabel(_status,STATUS_PAUSED);		
	}

	@Override
	public void aboutToStartReplay()
	{
		// The virtual user is fetched and subscribed to on each run, so its thinking, page and
		// response events reach this panel.
		_vuser = Replayer.getInstance().getVirtualUser();
		_vuser.addVUEventListener(this);
		ITestcase testcase = _vuser.getTestCase();
		if (testcase instanceof SteppedTestcase)
			_stepped_testcase = (SteppedTestcase)testcase;
		else
			_stepped_testcase = null;
		// A stepped test case counts every step id as a page, labels the bar with the Step text
		// and hides the URL row; other test cases use their page count.
		boolean stepped = testcase instanceof SteppedTestcase;
		if (stepped)
			_num_pages = ((SteppedTestcase)testcase).toStep().getAllIds().size();
		else
			_num_pages = testcase.getNumberPages();
		_current_page = 0;
  	_start_time = System.currentTimeMillis();
  	if (stepped)
  		_updater.updateLabel(_page_status_label,STATUS_STEP);
  	else
  		_updater.updateLabel(_page_status_label,STATUS_PAGE);
  	_updater.updateProgress(_page_progress, 0, _num_pages);
  	_updater.updateLabel(_url_status_label,STATUS_URL);
  	_updater.updateVisibility(_url_status_label, !stepped);
  	_updater.updateProgress(_url_progress, 0, 1);
  	_updater.updateVisibility(_url_progress, !stepped);
		_updater.updateLabel(_status,STATUS_PLAYING);		
		// Any clock left from an earlier run is shut down before the new one starts, so only one
		// thread writes the time label.
		if (_clock_updater != null)
			_clock_updater.shutdown();
		_clock_updater = new ReplayClockUpdater(_start_time,_time_label, _vuser, _updater);
		_clock_updater.start();		
	}

	@Override
	public void replayStopped()
	{
		_updater.updateLabel(_status,STATUS_STOPPED);
		if (_vuser != null)
		{
			_vuser.removeVUEventListener(this);
			_vuser = null;
		}
  	// The clock is shut down before the label is set to the final time elapsed since
  	// aboutToStartReplay.
  	if (_clock_updater != null)
  	{
  		_clock_updater.shutdown();
  		_clock_updater = null;
  	}  
  	_updater.updateLabel(_time_label,DateUtil.toDurationString(System.currentTimeMillis()-_start_time,0));
	}
	
	@Override
	public void started()
	{
	}

	@Override
	public void paused()
	{
	}
	@Override
	public void stop()
	{
	}
	@Override
	public void thinking(boolean thinking)
	{
		// Only the state line changes here; ReplayClockUpdater draws the countdown itself.
		if (thinking)
			_updater.updateLabel(_status,STATUS_THINKING);		
		else
			_updater.updateLabel(_status,STATUS_PLAYING);		
	}
	@Override
	public void responseCompleted(HttpTransaction txn, ChannelConnectionHandler handler)
	{
		// A completed response advances the URL count for the current page: with 4 URLs, the
		// fourth gives URL 4 of 4 and, since the count then equals the total, moves the page bar
		// to the current page. For HTTP test cases this and transactionFailure are the only places
		// the page bar moves.
		_current_url++;
  	String status = STATUS_URL + _current_url + STATUS_OF + _num_urls;
  	_updater.updateLabel(_url_status_label,status);
  	_updater.updateProgress(_url_progress, _current_url, _num_urls);
  	if (_current_url == _num_urls)  	
  		_updater.updateProgress(_page_progress, _current_page, _num_pages);
	}
		

	@Override
	public void bcStarted() {
	
	}
	@Override
	public void pageStarted(Object id)
	{
		// Integer ids are zero-based page indexes, so id 0 shows as page 1; a StepID is placed by
		// its position among all descendants of the root step, plus one, so a step not found there
		// gives -1 + 1 = 0.
		if (id instanceof Integer)
			_current_page = ((Integer)id).intValue() + 1;
		else
			if (id instanceof StepID)
				_current_page = Steps.getAllDescendants(_stepped_testcase.toStep()).indexOf(_stepped_testcase.getStep((StepID)id)) + 1;
  	String status = new StringBuilder(STATUS_PAGE).append(_current_page).append(STATUS_OF).append(_num_pages).toString();
  	_updater.updateLabel(_page_status_label,status);				
  	// Only HTTP test cases get a per-page URL count: the page at the zero-based index is read, its
  	// composite size becomes the URL total, and the URL counter restarts at 0.
  	ITestcase testcase = _vuser.getTestCase();
  	if (testcase instanceof HTTPTestCase)
  	{
  		final WebPage page = (WebPage)((HTTPTestCase)testcase).childAt(_current_page-1);
  		_num_urls = page.getCompositeSize();
  		_current_url = 0;
  		status = STATUS_URL + _current_url + STATUS_OF +_num_urls;
    	_updater.updateLabel(_url_status_label,status);	
    	_updater.updateProgress(_url_progress, _current_url, _num_urls);
  	}
  	else
  		_updater.updateProgress(_page_progress, _current_page, _num_pages);
	}


	@Override
	public void requestStarted(HttpTransaction txn, ChannelConnectionHandler handler)
	{
	}

	@Override
	public void requestCompleted(HttpTransaction txn, ChannelConnectionHandler handler)
	{
	}

	@Override
	public void responseStarted(HttpTransaction txn, ChannelConnectionHandler handler)
	{
	}


	@Override
	public void transactionRestartedForCAN(HttpTransaction txn, ChannelConnectionHandler handler)
	{
	}

	@Override
	public void connectionInitiated(ChannelConnectionHandler handler)
	{
	}

	@Override
	public void connectionOpened(ChannelConnectionHandler handler)
	{
	}

	@Override
	public void connectionClosed(ChannelConnectionHandler handler, com.webperfcenter.util.Error error)
	{
	}

	@Override
	public void loopStarted() {		
	}

	@Override
	public void loopEnded(boolean complete) {
	}

	@Override
	public void bcEnded(boolean complete) {
	}

	@Override
	public void pageEnded(Object id, boolean complete) {
	}
  @Override
	public void transactionFailure(HttpTransaction txn, ChannelConnectionHandler handler, com.webperfcenter.util.Error error)
	{
		// A failed transaction still counts as a finished URL, so the page bar can still reach the
		// current page when some URLs fail.
		_current_url++;
  	String status = STATUS_URL + _current_url + STATUS_OF + _num_urls;
  	_updater.updateLabel(_url_status_label,status);
  	_updater.updateProgress(_url_progress, _current_url, _num_urls);
  	if (_current_url == _num_urls)  	
  		_updater.updateProgress(_page_progress, _current_page, _num_pages);
	}


  @Override
	public void errorRecorded(com.webperfcenter.util.Error error)
	{
	}
  
 
  /**
   * _current_page is one-based once a page has started; _current_url counts the finished or failed
   * URLs of the current page against _num_urls.
   */
  private int _num_pages = 0;
  private int _current_page = 0;  
  private int _num_urls = 0; 
  private int _current_url = 0;  
  private long _start_time;
  
  private String STATUS_PLAYING = TextFactory.getText("playing");
  private String STATUS_PAUSED = TextFactory.getText("paused");
  private String STATUS_STOPPED = TextFactory.getText("stopped");
  private String STATUS_THINKING = TextFactory.getText("thinking");
  /**
   * The prefixes carry their own spacing, so a page label reads as the Page text, a space, the
   * number, the of text padded with spaces, then the total.
   */
  private String STATUS_PAGE = TextFactory.getText("Page")+" ";
  private String STATUS_STEP = TextFactory.getText("Step")+" ";
  private String STATUS_URL = TextFactory.getText("URL")+" ";
  private String STATUS_OF = " "+TextFactory.getText("of")+" ";
  private Label _status;
  private ReplayClockUpdater _clock_updater;
  /**
   * Set only for stepped test cases in aboutToStartReplay, and used by pageStarted to find the
   * position of a StepID.
   */
  private SteppedTestcase _stepped_testcase = null;


}
