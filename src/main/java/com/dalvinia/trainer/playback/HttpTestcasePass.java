/*
 * Replays one pass of an HTTP test case for a virtual user. run() walks the pages from the first,
 * or from the loop's restart page. For each recorded transaction, send() makes a new one: it
 * assembles the request from its data sources with this pass's server cookies, sends it through
 * the user's connection pool, keeps the cookies, then runs processors, extractors and validators.
 * The Session holds the pool, the cookie jar and the loop count; it is stored on the VirtualUser
 * so it outlives a pass, and the constructor makes sure it exists before any send. Errors reach
 * the user through fail() or error(), each chained to its transaction.
 */
package com.dalvinia.trainer.playback;

import com.dalvinia.net.http.HeaderID;
import com.dalvinia.net.http.HeaderSet;
import com.dalvinia.net.http.HttpConstants;
import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.MessageBody;
import com.dalvinia.net.http.UserState;
import com.dalvinia.net.http.auth.HttpAuthenticationScheme;
import com.dalvinia.net.http.auth.HttpAuthenticationType;
import com.dalvinia.net.http.auth.Identity;
import com.dalvinia.net.http.auth.IdentityField;
import com.dalvinia.net.http.extractor.ExtractorSourceNotFoundException;
import com.dalvinia.net.http.extractor.HttpExtractor;
import com.dalvinia.net.http.io.ChannelConnectionHandler;
import com.dalvinia.net.http.io.ConnectionListener;
import com.dalvinia.net.http.io.ServerConnectionHandler;
import com.dalvinia.net.http.io.ServerConnectionHandlerPool;
import com.dalvinia.net.http.io.TransactionListener;
import com.dalvinia.net.http.parsing.HttpAssembler;
import com.dalvinia.net.http.parsing.ParsingException;
import com.dalvinia.net.http.processor.TransactionProcessor;
import com.dalvinia.net.http.validator.FreeformStatusValidator;
import com.dalvinia.net.http.validator.HttpValidator;
import com.dalvinia.trainer.playback.datasource2.AutomatedDataSourceAuthor;
import com.dalvinia.trainer.playback.datasource2.ByteArrayDataSource;
import com.dalvinia.trainer.playback.datasource2.ConstantDataSource;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceAssembler;
import com.dalvinia.trainer.playback.datasource2.DataSourceInitializer;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementConflictHandler;
import com.dalvinia.trainer.playback.datasource2.Http;
import com.dalvinia.trainer.playback.datasource2.IConstantRegionReplacerDataSource;
import com.dalvinia.trainer.playback.datasource2.PartitionableDataSource;
import com.dalvinia.trainer.playback.datasource2.RequestDataSource;
import com.webperfcenter.model.CompositeWrapper;
import com.webperfcenter.net.Cookie;
import com.webperfcenter.net.CookieJar;
import com.webperfcenter.net.TransactionTimingInfo;
import com.webperfcenter.net.WebPage;
import com.webperfcenter.param.MissingParameterException;
import com.webperfcenter.param.OutOfDataError;
import com.webperfcenter.trainer.model.ExtractionError;
import com.webperfcenter.trainer.model.HTTPTestCase;
import com.webperfcenter.trainer.model.PlaybackError;
import com.webperfcenter.trainer.model.VUOutOfDataError;
import com.webperfcenter.trainer.model.ValidationError;
import com.webperfcenter.trainer.model.tcloops.FixedIterationLoopCondition;
import com.webperfcenter.trainer.model.tcloops.LoopExitCondition;
import com.webperfcenter.trainer.model.tcloops.UserVariableExitCondition;
import com.webperfcenter.util.Error;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;

/**
 * One pass of a virtual user through an HTTP test case: page by page, each transaction's request
 * assembled from its data sources (dataset values, user variables, cookies, recorded values) and
 * sent to its server, the response read, then the transaction's processors, extractors and
 * validators run. The replayed transactions make the pass's test case; the errors are the pass's
 * (a transaction's own error is one met while recording it), each naming its transaction.
 */
class HttpTestcasePass {
	/**
	 * The session is fetched or made first, so each pass sets the testcase's buffer size, SNI and
	 * SSL protocol on a pool that earlier passes may have used.
	 */
	HttpTestcasePass(VirtualUser user, HTTPTestCase testcase, VirtualUser.PassResult result) {
		_user = user;
		_testcase = testcase;
		_result = result;
		_session = getSession(user);
		_session._pool.setConnectionSettings(testcase.getSocketReceiveBufferSize(), testcase.getUseSNI(), testcase.getSslConnectionPreferences().getProtocol());
	}

	/** The connections and cookies of a user, kept from pass to pass. */
	static class Session {
		Session(VirtualUser user) {
			// One listener object serves as both the pool's connection listener and its
			// transaction listener, so every pool event reaches the user's listeners.
			ForwardingListener listener = new ForwardingListener(user);
			_pool = new ServerConnectionHandlerPool(null, user.getUserContext().getNetworkContext(), listener);
			_pool.setTransactionListener(listener);
		}

		final ServerConnectionHandlerPool _pool;
		/**
		 * Not final: run() replaces the jar when user state isn't kept between passes.
		 */
		CookieJar _cookies = new CookieJar();
		/** The loop iterations (restart page to run-to page) run in the current business case. */
		int _loops;
	}

	/**
	 * Synchronized on the class, so two passes started at once for one user can't each make a
	 * session; whichever is made stays in the user's _connections for all later passes.
	 */
	private static synchronized Session getSession(VirtualUser user) {
		if (user._connections == null)
			user._connections = new Session(user);
		return user._connections;
	}

	/**
	 * Reads the field without making a session, so a user that never ran an HTTP pass has nothing
	 * to close.
	 */
	static void closeConnections(VirtualUser user) {
		Session session = user._connections;
		if (session != null)
			session._pool.closeAll();
	}

	/** @return true when the last page was reached, false when stopped */
	boolean run() throws InterruptedException {
		// The replay test case comes from the PassResult; each replayed page is added to it when
		// its first transaction is sent.
		HTTPTestCase replay = _result.getTestcase();
		List<WebPage> pages = _testcase.getWebPages();
		UserState state = _user.getUserState();
		// a user of several passes repeats the testcase's loop, from its restart page to its run-to page
		boolean loops = _user._passes != 1 && (_testcase.isOverrideRestartPage() || _testcase.isOverrideRuntoPage());
		// Restart and run-to indexes are clamped into the page list; without the overrides the
		// loop spans the whole test case. With 5 pages a restart index of 7 becomes 4, and -2
		// becomes 0.
		int restart = _testcase.isOverrideRestartPage() ? toPageIndex(_testcase.getRestartPageIndex(), pages) : 0;
		int runto = _testcase.isOverrideRuntoPage() ? toPageIndex(_testcase.getRuntoPageIndex(), pages) : pages.size() - 1;
		// A pass is inside the loop when an earlier pass left at the run-to page with the exit
		// condition unmet; it then starts at the restart page instead of page 0.
		boolean in_loop = loops && _session._loops > 0;
		// From the second pass on, user variables and cookies are wiped unless kept: inside a loop
		// the keep-after-loop setting decides, otherwise the keep-after-testcase one.
		if (_result.getNumber() > 0 && !(in_loop ? _testcase.isKeepUserStateAfterLoop() : _testcase.isKeepUserStateAfterTestcase())) {
			for (String name : state.getUserVariableNames())
				state.clearVariable(name);
			_session._cookies = new CookieJar();
		}
		for (int index = in_loop ? restart : 0; index < pages.size(); index++) {
			WebPage page = pages.get(index);
			// A stop request ends the pass before the page starts, so no page events are fired for
			// it.
			if (!_user.checkpoint())
				return false;
			_user.setCurrentPage(page);
			// The boxed page index is the id that pageStarted and pageEnded receive.
			final Integer id = index;
			_user.firePageStarted(id);
			long start = System.currentTimeMillis();
			WebPage replayed = null;
			boolean complete = true;
			for (HttpTransaction recorded : page.getTransactions(true)) {
				// The first transaction skips the checkpoint because the page's own checkpoint has
				// just passed; a stop between transactions marks the page incomplete.
				if (replayed != null && !_user.checkpoint()) {
					complete = false;
					break;
				}
				// send() returns a transaction for assembly and I/O failures too, so the page
				// still lists it.
				HttpTransaction txn = send(recorded);
				// The first transaction starts the replayed page, timed from the page's start;
				// later ones are appended as wrapped children.
				if (replayed == null) {
					replayed = new WebPage(txn, start, page);
					replay.add(replayed);
				} else
					replayed.add(new CompositeWrapper(txn));
				// In SINGLE_URL mode this asks for a pause; the pause takes hold at the next
				// checkpoint.
				_user.stepDone(false);
			}
			if (replayed != null)
				replayed.setStopTime(System.currentTimeMillis());
			_user.firePageEnded(id, complete);
			if (!complete)
				return false;
			_user.stepDone(true);
			// There is no think time after the last page.
			if (index < pages.size() - 1)
				_user.think(page.getTimeDelay());
			// Reaching the run-to page counts one iteration. If the exit condition isn't met, the
			// pass ends here and returns true, and the next pass resumes at the restart page. Once
			// it is met, the count resets and the pages after run-to are played. With a fixed
			// count of 3, passes 1 and 2 stop at run-to, and pass 3 goes on to the end.
			if (loops && index == runto) {
				if (!loopEnds(++_session._loops, state))
					break;
				_session._loops = 0;
			}
		}
		// Dataset rows held for the test case's lifespan are released only by a pass that returns
		// true here.
		if (state.getParameterProvider() != null)
			state.getParameterProvider().releaseRows(com.webperfcenter.param.DataSet.LIFESPAN_TESTCASE);
		return true;
	}

	/** The page of the index, within the testcase's pages. */
	private static int toPageIndex(int index, List<WebPage> pages) {
		// Clamps into 0..size-1; for an empty list min gives -1 and max turns it into 0.
		return Math.max(0, Math.min(index, pages.size() - 1));
	}

	/** True when the testcase's loop exit condition ends the loop after these iterations; without one it runs on. */
	private boolean loopEnds(int iterations, UserState state) {
		// A fixed-iteration condition of 3 ends the loop on the call with 3 iterations. A
		// user-variable condition ends it once that variable has any value. Any other condition,
		// or none, never ends it, so every later pass repeats the loop.
		LoopExitCondition condition = _testcase.getLoopExitCondition();
		if (condition instanceof FixedIterationLoopCondition)
			return iterations >= ((FixedIterationLoopCondition) condition).getLoopIterations();
		if (condition instanceof UserVariableExitCondition)
			return state.getVariable(((UserVariableExitCondition) condition).getUserVariableName()) != null;
		return false;
	}

	/** Sends the request of the recorded transaction; returns the replayed transaction. */
	private HttpTransaction send(HttpTransaction recorded) {
		// Only the id, security flag and title are copied from the recording; the request and
		// response come from this replay.
		HttpTransaction txn = new HttpTransaction();
		txn.setTransactionId(recorded.getTransactionId());
		txn.setSecure(recorded.isSecure());
		txn.setTitle(recorded.getTitle());
		// Called only for what the constructor does to txn; the object itself isn't kept.
		new TransactionTimingInfo(txn);
		// Added to the pass before anything can fail, so failed transactions are listed too.
		_result.addTransaction(txn);
		UserState state = _user.getUserState();
		if (recorded.getRequest() == null)
			return fail(txn, new PlaybackError("no request to send in " + recorded.getTitle(), null, null, null, null));
		HttpRequest request;
		// Three assembly failures become errors of this transaction: an exhausted dataset, a
		// missing parameter, and a request that can't be parsed. A missing parameter arrives
		// wrapped in IllegalStateException; any other IllegalStateException propagates and ends
		// the pass through VirtualUser.run.
		try {
			request = assemble(recorded, state);
		} catch (OutOfDataError e) {
			return fail(txn, new VUOutOfDataError(e.getDataset()));
		} catch (IllegalStateException e) {
			if (e.getCause() instanceof MissingParameterException)
				return fail(txn, new PlaybackError(e.getCause().getMessage(), null, e.getCause(), recorded.getRequest(), null));
			throw e;
		} catch (ParsingException e) {
			return fail(txn, new PlaybackError("the request of " + recorded + " can't be assembled: " + e.getMessage(), null, e, recorded.getRequest(), null));
		}
		// With speculative authentication, Basic credentials are set before the first send, so no
		// challenge round trip is needed; no challenge text exists yet, hence null.
		Identity identity = _testcase.getIdentity(null);
		if (identity != null && _testcase.useSpeculativeAuthentication())
			authorize(request, HttpAuthenticationType.SERVER, HttpAuthenticationScheme.Basic, null, identity, state);
		txn.setRequest(request);
		String hostport = request.getHostPort();
		// Without a host no connection can be chosen, so the transaction fails before reaching the
		// pool.
		if (hostport == null)
			return fail(txn, new PlaybackError("no host for " + request.getRequestLine().getUrl(), null, null, request, null));
		// The handler comes from the session's pool, which outlives this pass.
		ServerConnectionHandler handler = _session._pool.getHandler(HttpConstants.makeHostPortExplicit(hostport, txn.isSecure()), request.getFullURL(txn.isSecure()), txn.isSecure());
		HttpResponse response;
		// Until its own answer arrives, the transaction holds the recorded one: a diagnostic
		// server (VUResponseSource) answers the request in flight with it.
		txn.setResponse(recorded.getResponse());
		try {
			response = handler.transact(txn);
			// a challenge is answered once with the testcase's identity
			if (identity != null && answerChallenge(request, response, identity, state)) {
				// The recorded response is put back as before the first send; the request in txn
				// now carries the credentials header, so the second transact sends it.
				txn.setResponse(recorded.getResponse());
				response = handler.transact(txn);
			}
		} catch (IOException e) {
			// The recorded response is cleared, so the failed transaction shows none; the error is
			// recorded directly, without fail()'s URL count and failure event.
			txn.setResponse(null);
			PlaybackError error = new PlaybackError(e.getMessage(), String.valueOf(e.getCause()), e.getCause(), request, null);
			error.setTransactionChain(Collections.singletonList(txn));
			_user.recordError(error);
			return txn;
		}
		// Cookies are kept whatever the status, and before processors and extractors run, so later
		// requests in this pass send them.
		keepCookies(response, request);
		for (TransactionProcessor processor : recorded.getProcessors())
			processor.process(txn, state);
		for (HttpExtractor extractor : recorded.getExtractors())
			try {
				extractor.extractData(request, response, state, txn);
			} catch (ExtractorSourceNotFoundException e) {
				error(txn, new ExtractionError(e.getMessage(), extractor.getDescription().toString(), request, response));
			}
		boolean status_checked = false;
		for (HttpValidator validator : recorded.getValidators()) {
			// Any FreeformStatusValidator counts as a status check, whether or not it passes.
			status_checked |= validator instanceof FreeformStatusValidator;
			String failure = validator.validate(request, response, state);
			if (failure != null)
				error(txn, new ValidationError(failure, validator.getDescription().toString(), request, response));
		}
		// without a status validator, an error status the recording didn't have is an error
		int code = response.getStatusLine().getStatusCode();
		HttpResponse recorded_response = recorded.getResponse();
		// A 404 where the recording had 200, or had no response, is an error. A 404 recorded as
		// 404, or any code below 400, is not.
		if (!status_checked && code >= 400 && (recorded_response == null || recorded_response.getStatusLine().getStatusCode() != code)) {
			// The default validator built from the recording supplies the failure text and
			// description.
			FreeformStatusValidator validator = FreeformStatusValidator.newDefaultFromTransaction(recorded);
			error(txn, new ValidationError(validator.validate(request, response, state), validator.getDescription().toString(), request, response));
		}
		return txn;
	}

	/** The request built from the recorded transaction's data source and the cookies the servers set, its length made right. */
	private HttpRequest assemble(HttpTransaction recorded, UserState state) throws ParsingException {
		// Server cookies are spliced into the recorded headers first; the assembler then resolves
		// every part with the user's state and cookie jar into raw request bytes.
		RequestDataSource source = withServerCookies(recorded.getRequestDataSource(), recorded.getRequest());
		DataSourceAssembler assembler = new DataSourceAssembler(state, _session._cookies);
		byte[] bytes = DataSourceAssembler.getValueAsByteArray(assembler, source);
		HttpRequest request = HttpAssembler.parseRequest(bytes);
		HeaderSet headers = request.getHeaders();
		MessageBody body = request.getBody();
		// Lengths are recomputed because substituted values change the body's size. A
		// Transfer-Encoding request becomes a Content-Length one. Otherwise Content-Length is set
		// when one was present or the body is nonempty: a 12-byte body gets 12, and a GET with no
		// body and no header gets none.
		int length = body == null ? 0 : body.getLength();
		if (headers.getHeaderValueByID(HeaderID.TRANSFER_ENCODING) != null) {
			// the body is sent whole, so it goes with its length
			headers.removeHeaders(HeaderID.TRANSFER_ENCODING);
			headers.setHeaderValue(HeaderID.CONTENT_LENGTH, String.valueOf(length));
		} else if (headers.getHeaderValueByID(HeaderID.CONTENT_LENGTH) != null || length > 0)
			headers.setHeaderValue(HeaderID.CONTENT_LENGTH, String.valueOf(length));
		// The recording's filters see the finished request, its length already set.
		return recorded.getFilters().apply(request);
	}

	/**
	 * The request's source with the value that a server set in this pass, for the request's host and
	 * path, in place of each recorded cookie value, as a browser sends it; a cookie whose field has a
	 * source of its own keeps it.
	 */
	private RequestDataSource withServerCookies(RequestDataSource source, HttpRequest recorded) {
		// Only a headers part that is constant, or a constant base with replaced regions, is
		// handled; anything else, or an empty jar, leaves the source as it is.
		DataSource part = source.getPart(RequestDataSource.HEADERS);
		ConstantDataSource base = part instanceof IConstantRegionReplacerDataSource ? ((IConstantRegionReplacerDataSource)part).getBaseSource()
			: part instanceof ConstantDataSource ? (ConstantDataSource)part : null;
		if (base == null || _session._cookies.getTotalCookies() == 0)
			return source;
		// duplicate() reads the bytes without moving the base buffer's position.
		ByteBuffer value = base.getValue().duplicate();
		byte[] bytes = new byte[value.remaining()];
		value.get(bytes);
		HeaderSet headers = new HeaderSet(bytes);
		PartitionableDataSource result = (PartitionableDataSource)part;
		// Offsets index the base's bytes, the positions replaceRegion takes. For "a=1; b=2" at
		// offset s, the first pair gives region s+2 with length 1. The scan then moves past ';',
		// and the name " b" is trimmed to "b", with its value at s+7.
		for (int i = headers.findHeaderByID(HeaderID.COOKIE); i >= 0; i = headers.findHeaderByID(HeaderID.COOKIE, i)) {
			int end = headers.getHeaderValueStart(i) + headers.getHeaderValueLength(i);
			for (int start = headers.getHeaderValueStart(i), semi = start; start < end; start = ++semi) {
				while (semi < end && bytes[semi] != ';')
					semi++;
				int eq = start;
				while (eq < semi && bytes[eq] != '=')
					eq++;
				// A pair without '=' is skipped; names are read as ISO-8859-1, so each byte maps
				// to one char.
				byte[] set = eq < semi ? serverCookie(new String(bytes, start, eq - start, StandardCharsets.ISO_8859_1).trim(), recorded) : null;
				if (set != null)
					result = result.replaceRegion(eq + 1, semi - eq - 1, new ByteArrayDataSource<Http>(DataSourceInitializer.createNewContext(AutomatedDataSourceAuthor.Recorded), set), DataSourceReplacementConflictHandler.NEVER_REPLACE);
			}
		}
		return result == part ? source : source.withPart(RequestDataSource.HEADERS, result);
	}

	/** The value of the cookie of the name that a server set in this pass for the request's host and path, or null. */
	private byte[] serverCookie(String name, HttpRequest request) {
		String host = request.getRecordedHostname();
		String path = request.getRequestLine().getUrl().getPath();
		byte[] value = null;
		// When several jar cookies match, the last one in jar order wins, since the loop keeps
		// overwriting value; a request without a recorded host matches none.
		for (int i = 0; host != null && i < _session._cookies.getTotalCookies(); i++) {
			Cookie cookie = _session._cookies.getCookie(i);
			String domain = new String(cookie.getDomain(), StandardCharsets.ISO_8859_1);
			if (name.equals(new String(cookie.getName(), StandardCharsets.ISO_8859_1)) && cookie.getValue() != null
				&& (host.equalsIgnoreCase(domain) || host.regionMatches(true, host.length() - domain.length() - 1, "." + domain, 0, domain.length() + 1))
				&& (cookie.getPath() == null || path.startsWith(cookie.getPath())))
				value = cookie.getValue();
		}
		return value;
	}

	/**
	 * Sets on the request the credentials of the identity that answer the response's challenge
	 * (401, or 407 when the testcase's identity serves proxies too).
	 * @return true when the request has them, to be sent again
	 */
	private boolean answerChallenge(HttpRequest request, HttpResponse response, Identity identity, UserState state) {
		// Each challenge header of the matching type is tried in order; an unknown scheme, or one
		// that can't make credentials, falls through to the next.
		for (HttpAuthenticationType type : HttpAuthenticationType.values()) {
			if (response.getStatusLine().getStatusCode() != type.getStatusCode() || (type == HttpAuthenticationType.PROXY && !_testcase.useIdentitiesForProxies()))
				continue;
			HeaderSet headers = response.getHeaders();
			for (int i = headers.findHeaderByID(type.getChallengeHeader()); i >= 0; i = headers.findHeaderByID(type.getChallengeHeader(), i)) {
				HttpAuthenticationScheme scheme = HttpAuthenticationScheme.forHeaderValue(headers.getHeaderValue(i));
				if (scheme != null && authorize(request, type, scheme, headers.getHeaderValue(i), identity, state))
					return true;
			}
		}
		return false;
	}

	/** Sets the credentials header of the identity for the scheme; false when the scheme can't make one. */
	private boolean authorize(HttpRequest request, HttpAuthenticationType type, HttpAuthenticationScheme scheme, String challenge, Identity identity, UserState state) {
		DataSourceAssembler assembler = new DataSourceAssembler(state, _session._cookies);
		// Each identity field's source is resolved with the user's state and cookies; a field
		// without a source stays null.
		String[] values = new String[IdentityField.values().length];
		for (IdentityField field : IdentityField.values()) {
			DataSource source = field.getSource(identity);
			values[field.ordinal()] = source == null ? null : DataSourceAssembler.getValueAsString(assembler, source);
		}
		String target = request.getRequestLine().getUrl().getPathQuery();
		// The target always starts with '/': null becomes "/", and "x?y" becomes "/x?y". It is
		// passed with the method to the scheme.
		target = target == null ? "/" : target.startsWith("/") ? target : "/" + target;
		String credentials = scheme.createCredentials(challenge, values[IdentityField.USERNAME.ordinal()], values[IdentityField.PASSWORD.ordinal()],
			values[IdentityField.DOMAIN.ordinal()], request.getRequestLine().getMethodString(), target);
		if (credentials == null)
			return false;
		// The header goes on the same request object the transaction holds, so the next transact
		// sends it.
		request.getHeaders().setHeaderValue(type.getCredentialsHeader(), credentials);
		return true;
	}

	/** Keeps the cookies the response sets. */
	private void keepCookies(HttpResponse response, HttpRequest request) {
		HeaderSet headers = response.getHeaders();
		String host = request.getRecordedHostname();
		// The recorded host is the domain handed to the jar for each Set-Cookie; it is empty when
		// the request has none.
		byte[] domain = host == null ? new byte[0] : host.getBytes(StandardCharsets.ISO_8859_1);
		for (int i = headers.findHeaderByID(HeaderID.SET_COOKIE); i >= 0; i = headers.findHeaderByID(HeaderID.SET_COOKIE, i))
			_session._cookies.parseSetCookieHeader(headers.peekBytes(), headers.getHeaderValueStart(i), headers.getHeaderValueLength(i), domain);
	}

	/**
	 * Used for failures before the request reaches a connection: since the pool never saw the
	 * transaction, this counts the URL done and fires transactionFailure itself.
	 */
	private HttpTransaction fail(HttpTransaction txn, Error error) {
		if (error instanceof PlaybackError)
			((PlaybackError)error).setTransactionChain(Collections.singletonList(txn));
		_user.urlCompleted();
		_user.fireTransactionFailure(txn, null, error);
		_user.recordError(error);
		return txn;
	}

	/**
	 * Used for errors found after a response: the transaction has already been counted, so only
	 * the error is recorded.
	 */
	private void error(HttpTransaction txn, PlaybackError error) {
		error.setTransactionChain(Collections.singletonList(txn));
		_user.recordError(error);
	}

	/** Tells the user's listeners what the connections do; times the transactions. */
	private static class ForwardingListener implements TransactionListener, ConnectionListener {
		ForwardingListener(VirtualUser user) {
			_user = user;
		}

		@Override
		public void requestStarted(HttpTransaction txn, ChannelConnectionHandler handler) {
			_user.fire(l -> l.requestStarted(txn, handler));
		}

		@Override
		public void requestCompleted(HttpTransaction txn, ChannelConnectionHandler handler) {
			_user.fire(l -> l.requestCompleted(txn, handler));
		}

		@Override
		public void responseStarted(HttpTransaction txn, ChannelConnectionHandler handler) {
			_user.fire(l -> l.responseStarted(txn, handler));
		}

		@Override
		public void responseCompleted(HttpTransaction txn, ChannelConnectionHandler handler) {
			// Both completion and failure count the URL in the user's BCState before listeners are
			// told.
			_user.urlCompleted();
			_user.fire(l -> l.responseCompleted(txn, handler));
		}

		@Override
		public void transactionRestartedForCAN(HttpTransaction txn, ChannelConnectionHandler handler) {
			_user.fire(l -> l.transactionRestartedForCAN(txn, handler));
		}

		@Override
		public void transactionFailure(HttpTransaction txn, ChannelConnectionHandler handler, Error error) {
			_user.urlCompleted();
			_user.fire(l -> l.transactionFailure(txn, handler, error));
		}

		@Override
		public void connectionInitiated(ChannelConnectionHandler handler) {
			_user.fire(l -> l.connectionInitiated(handler));
		}

		@Override
		public void connectionOpened(ChannelConnectionHandler handler) {
			_user.fire(l -> l.connectionOpened(handler));
		}

		@Override
		public void connectionClosed(ChannelConnectionHandler handler, Error error) {
			_user.fire(l -> l.connectionClosed(handler, error));
		}

		private final VirtualUser _user;
	}

	private final VirtualUser _user;
	private final HTTPTestCase _testcase;
	private final VirtualUser.PassResult _result;
	/**
	 * Shared with the user's other passes through VirtualUser._connections.
	 */
	private final Session _session;
}
