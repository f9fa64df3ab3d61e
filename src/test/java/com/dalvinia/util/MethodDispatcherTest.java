package com.dalvinia.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class MethodDispatcherTest {
	interface Listener {
		void changed(String what);

		boolean accepts();
	}

	static class Recorder implements Listener {
		final List<String> _calls = new ArrayList<String>();

		@Override
		public void changed(String what) {
			_calls.add(what);
		}

		@Override
		public boolean accepts() {
			return true;
		}
	}

	@Test
	void callReachesEveryTargetUntilRemoved() {
		MethodDispatcher dispatcher = new MethodDispatcher(Listener.class);
		Listener all = (Listener) MethodDispatcher.getImplementation(dispatcher);
		assertEquals(false, all.accepts());
		Recorder a = new Recorder(), b = new Recorder();
		dispatcher.addTarget(a);
		dispatcher.addTarget(b);
		dispatcher.addTarget(a);
		all.changed("one");
		dispatcher.removeTarget(a);
		all.changed("two");
		assertEquals(List.of("one"), a._calls);
		assertEquals(List.of("one", "two"), b._calls);
		assertEquals(true, all.accepts());
	}

	@Test
	void failingTargetStopsThePlainDispatcher() {
		MethodDispatcher dispatcher = new MethodDispatcher(Listener.class);
		dispatcher.addTarget(new Recorder() {
			@Override
			public void changed(String what) {
				throw new IllegalStateException(what);
			}
		});
		Recorder after = new Recorder();
		dispatcher.addTarget(after);
		assertThrows(IllegalStateException.class, () -> ((Listener) MethodDispatcher.getImplementation(dispatcher)).changed("x"));
		assertEquals(List.of(), after._calls);
		assertThrows(IllegalArgumentException.class, () -> dispatcher.addTarget("not a listener"));
	}
}
