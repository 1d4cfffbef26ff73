package za.co.jalravia.maps;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;

import za.co.jalravia.AppTestCase;
import za.co.jalravia.domains.LoginDetail;
import za.co.jalravia.domains.Vehicle;
import za.co.jalravia.services.MobiService;

/** FollowRunnable: the countdown, the read when it runs out, an update offered until taken, pause, stop and a start again. */
public class FollowRunnableTest extends AppTestCase implements FollowRunnable.FollowEventListener {

	private final FollowRunnable runnable = FollowRunnable.getInstance();
	private final List<String> calls = new ArrayList<String>();
	private boolean taken;

	@After
	public void stop() {
		runnable.stop();
	}

	@Test
	public void countsDownThenReadsTheVehicle() {
		String token = new LoginDetail(new MobiService().login("demo", "demo123").getJSONObjectResponse()).getAuthToken();
		runnable.start(this, token, 2, 3);
		seconds(4);
		assertCalls("02 01 00 03");// read when the countdown has run out
		runnable.start(this, token, 2, 3);// again: the countdown starts over, still one tick a second
		seconds(2);
		assertCalls("CA 512-880 02 CA 512-880 01");// offered again while not taken
		taken = true;
		seconds(2);
		assertCalls("CA 512-880 00 03");
		runnable.pause();
		seconds(3);
		runnable.resume(this);
		seconds(1);
		assertCalls("CA 512-880 02");
		runnable.stop();
		seconds(3);
		assertCalls("");
		runnable.start(this, token, 2, 3);
		seconds(1);
		runnable.stop();// and started again within the second: still one tick a second
		runnable.start(this, token, 2, 3);
		seconds(2);
		assertCalls("02 02 01");
	}

	private void assertCalls(String expected) {
		assertEquals(expected, String.join(" ", calls));
		calls.clear();
	}

	private static void seconds(int n) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(n));
	}

	@Override
	public boolean onUpdateVehicle(Vehicle v) {
		calls.add(v.registrationNumber);
		return taken;
	}

	@Override
	public void onUpdateTimerLabel(String s) {
		calls.add(s);
	}
}
