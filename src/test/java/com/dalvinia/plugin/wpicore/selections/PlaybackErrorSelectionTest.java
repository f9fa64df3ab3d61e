/*
 * Checks that a PlaybackErrorSelection still hands back the error's own request when the error's
 * metric set and transaction cannot be found in the result. The result is built from a LoadProfile
 * alone, and the error carries a request, an empty 200 body and a metric set id that the result
 * was never given.
 */
package com.dalvinia.plugin.wpicore.selections;

import static org.junit.jupiter.api.Assertions.assertSame;

import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.HttpRequestFactory;
import com.dalvinia.net.http.HttpResponseFactory;
import com.dalvinia.repository.WptRepository;
import com.webperfcenter.trainer.model.LoadProfile;
import com.webperfcenter.trainer.model.PlaybackError;

import org.junit.jupiter.api.Test;

class PlaybackErrorSelectionTest
{
	@Test
	void anErrorWhoseTransactionIsNotInTheResultStillShowsItsRequest()
	{
		// as the replay's error handling makes it when the recorded transaction is not identified
		HttpRequest request = HttpRequestFactory.createGET("http://shop.example/cart");
		PlaybackError error = new PlaybackError("Status 500", null, null, request, HttpResponseFactory.createOkBody(new byte[0]));
		// 4711 is a metric set id that the new result was never given, so looking the error's
		// transaction up in the result has nothing to find.
		error.setMetricSetId(4711);
		PlaybackErrorSelection selection = new PlaybackErrorSelection(new WptRepository(),
			new LoadtestResult(new LoadProfile("Checkout"), null, null), null, error);

		// assertSame, not assertEquals: the selection must return the very request object the
		// error holds, not a copy of it.
		assertSame(request, selection.getErrorTransaction().getRequest());
	}
}
