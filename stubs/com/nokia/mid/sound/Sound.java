// Stand-in for Nokia's sound API, the phone's tone player (a device): it
// keeps its state, 0 while playing and 1 when stopped, and makes no sound.
package com.nokia.mid.sound;

public class Sound {

	private int state = 1;

	public Sound(byte[] data, int type) {
	}

	public void init(byte[] data, int type) {
		this.state = 1;
	}

	public void play(int loop) {
		this.state = 0;
	}

	public void stop() {
		this.state = 1;
	}

	public int getState() {
		return this.state;
	}
}
