/*
 * Drives the PlaybackRunnable singleton directly with three positions numbered 1 to 3, with the
 * test itself acting as the event listener. Each listener call is recorded as "from/to" (with "-"
 * for null) or as started, stopped or paused, and assertCalls compares the whole sequence.
 * One-second playback ticks are advanced by idling the main looper.
 */
package za.co.jalravia.maps;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import za.co.jalravia.domains.ArrayOfPlaybackPositions;
import za.co.jalravia.domains.PlaybackPosition;

/** PlaybackRunnable: stepping, wrap-around, no positions, playing to the end and pausing. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackRunnableTest implements PlaybackRunnable.PlaybackEventListener {

	/**
	 * A singleton whose state carries over between tests, which is why start() pauses it first.
	 */
	private final PlaybackRunnable runnable = PlaybackRunnable.getInstance();
	private final List<String> calls = new ArrayList<String>();
	/**
	 * The value showPlaybackPosition returns. When it is false, the step is not taken and is tried
	 * again on the next tick.
	 */
	private boolean shown = true;

	@Test
	public void stepsWrapAroundWhilePaused() {
		start();
		runnable.nextPosition(this);
		runnable.nextPosition(this);
		runnable.nextPosition(this);
		runnable.previousPosition(this);
		runnable.previousPosition(this);
		runnable.resetPosition(this);
		runnable.resetPosition(this);
		runnable.setPosition(3, this);
		runnable.setPosition(99, this);
		// Steps wrap both ways. The second reset, already on the first position, records nothing,
		// and so does setPosition(99), which is out of range.
		assertCalls("-/1", "1/2", "2/3", "3/1", "1/3", "3/2", "2/1", "1/3");

		// No positions: nothing to step to
		calls.clear();
		ArrayOfPlaybackPositions none = new ArrayOfPlaybackPositions();
		none.positions = new PlaybackPosition[0];
		runnable.initialise(this, none);
		runnable.nextPosition(this);
		runnable.previousPosition(this);
		// With no positions the listener hears "-/-" once, and stepping records nothing.
		assertCalls("-/-");
	}

	@Test
	public void playsASecondAPositionToTheEnd() {
		start();
		runnable.playPause(this);
		// While playing, next and setPosition record nothing; only the ticks move.
		runnable.nextPosition(this);
		runnable.setPosition(3, this);
		second();
		shown = false;
		// The refused "2/3" leaves the position at 2, so the next second shows "2/3" again.
		second();
		shown = true;
		second();
		second();
		// The tick after the last position reports stopped and stays on position 3.
		assertEquals(PlaybackRunnable.STATE.STOPPED, runnable.getCurrentState());
		assertEquals(3, runnable.getCurrentPosition().position);
		second();
		// Playing from stopped rewinds to the first position ("3/1") before starting.
		runnable.playPause(this);
		runnable.playPause(this);
		runnable.playPause(this);// paused and played again within the second: still a position a second
		second();
		runnable.playPause(this);
		second();
		runnable.nextPosition(this);
		assertCalls("-/1", "started", "1/2", "2/3", "2/3", "stopped", "3/1", "started", "paused", "started", "1/2", "paused", "2/3");
	}

	/** The first of three positions is shown, not playing. */
	private void start() {
		runnable.pause(this);
		ArrayOfPlaybackPositions array = new ArrayOfPlaybackPositions();
		array.positions = new PlaybackPosition[3];
		for (int i = 0; i < 3; i++) {
			array.positions[i] = new PlaybackPosition();
			array.positions[i].position = i + 1;
		}
		runnable.initialise(this, array);
		calls.clear();
		calls.add("-/1");
	}

	private static void second() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	private void assertCalls(String... expected) {
		assertEquals(String.join(" ", expected), String.join(" ", calls));
	}

	@Override
	public boolean showPlaybackPosition(PlaybackPosition from, PlaybackPosition to) {
		calls.add((from == null ? "-" : Long.toString(from.position)) + "/" + (to == null ? "-" : Long.toString(to.position)));
		return shown;
	}

	@Override
	public void playbackStarted() {
		calls.add("started");
	}

	@Override
	public void playbackStopped() {
		calls.add("stopped");
	}

	@Override
	public void playbackPaused() {
		calls.add("paused");
	}
}
