/*
 * Timer task that runs one midlet update per tick, then sleeps 25 ms on the timer thread, delaying
 * that timer's next run.
 */
package unnamed;

import com.nokia.mid.appl.skyd.SkyDiverMIDlet;

import java.util.TimerTask;

public class GameLoopTask extends TimerTask {

	public SkyDiverMIDlet midlet;

	public GameLoopTask(SkyDiverMIDlet midlet) {
		this.midlet = midlet;
	}

	public final void run() {
		midlet.update();
		try {
			Thread.sleep(25);
		} catch (Exception exception) {
		}
	}
}
