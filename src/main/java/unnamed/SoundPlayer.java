/*
 * Plays short sounds through MMAPI players, one slot for each entry of MenuModel.soundResIds, and
 * loadSound fills each slot on demand. Game code calls playSound directly or calls queueSound,
 * which leaves a request that a SoundThread started in the constructor polls every 100 ms and
 * hands to playSound. Only one sound plays at a time: playSound drops a request while the current
 * player is started, and the listener callback clears currentSound when playback stops or a finite
 * play ends. flushPending and restorePending save the current sound, stop all players, and later
 * requeue the sound if it loops endlessly.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer implements PlayerListener {

	/**
	 * These entries are indexed by MenuModel.soundMimeIndex, so their order must match that table.
	 */
	private static final String[] MIME_TYPES = new String[] {
			"audio/amr",
			"audio/mpeg",
			"audio/vnd.qcelp",
			"audio/midi"
	};

	
	/**
	 * Set to 1 once the matching player has been loaded.
	 */
	private int[] soundIds;
	private Player[] players;
	private RootLayer loader;
	/**
	 * Starts false, so playSound does nothing until setEnabled(true).
	 */
	private boolean enabled = false;
	private Thread worker;
	private boolean running;
	/**
	 * Index of the sound last started, or -1. The listener clears it on stop, and at end of media
	 * for a finite play.
	 */
	private int currentSound;
	private int loopCount;
	/**
	 * pendingSound and pendingLoops hold what flushPending saved for restorePending.
	 */
	private int pendingSound;
	private int pendingLoops;
	private int queuedSound;
	private int queuedLoops;
	/**
	 * While this is above zero, playSound returns at once without clearing queuedSound.
	 * updateDelay counts it down by dt.
	 */
	private int remainingTime;
	
	private int soundCount;
	
	public SoundPlayer(RootLayer loader) {
		currentSound = -1;
		loopCount = -1;
		pendingSound = -1;
		pendingLoops = -1;
		remainingTime = 0;
		soundCount = 0;
		worker = null;
		running = false;
		queuedSound = -1;
		queuedLoops = -1;
		this.loader = loader;
		
		// One slot for each entry of MenuModel.soundResIds; players stay null until loadSound
		// fills them.
		soundCount = MenuModel.soundResIds.length;
		soundIds = new int[soundCount];
		players = new Player[soundCount];
		
		running = true;
		worker = new SoundThread(this);
		// The worker thread runs while running is true and reads the queued request through the
		// static accessors at the end of this class.
		worker.start();
	}

	public final boolean loadSound(int index, int mode) {
		new StringBuffer().append("loadSound ").append(index).toString();
		
		int errorFlags = 0;
		
		// An out-of-range index or an already loaded slot returns true without loading, so calling
		// this again for a loaded sound does nothing.
		if (index < 0 || index >= soundCount) {
			errorFlags |= 1;
		} else if (players[index] != null) {
			errorFlags |= 2;
		}

		if (errorFlags != 0) {
			new StringBuffer().append("loadSound(").append(index).append(") returned early: ").append(errorFlags).toString();
			return true;
		} else {
			InputStream stream = null;
			try {
				
				int resId = MenuModel.soundResIds[index];
				int mimeIndex = MenuModel.soundMimeIndex[index];
				String mimeType = MIME_TYPES[mimeIndex];
				
				stream = loader.openSound(resId);
				
				players[index] = Manager.createPlayer(stream, mimeType);
			
				players[index].addPlayerListener(this);				
				// realize and then prefetch acquire the player's resources up front, so a later
				// start can begin playback with less delay.
				players[index].realize();
				players[index].prefetch();
				
				soundIds[index] = 1;
				
				GameCanvas.yieldFrame();
				
				return true;
			} catch (Exception ex) {
				// A player that failed to realize or prefetch is closed, and so is its stream.
				if (players[index] != null)
					players[index].close();
				players[index] = null;
				try {
					if (stream != null)
						stream.close();
				} catch (IOException e) {
				}
				System.out.println(ex.toString());
				return false;
			}
		}
	}
	
	public final boolean isLoaded(int i) {
		if (players != null && players[i] != null) {
			return true;
		}
		
		return false;
	}
	
	public final synchronized void playSound(int soundId, int loopCount) {
		new StringBuffer().append("playSoundExecute ").append(soundId).toString();
		
		int errorFlags = 0;
		
		if (remainingTime > 0) {
			return;
		} else {
			queuedSound = -1;
			
			if (!enabled) {
				return;
			} else {
				if (soundId < 0 || soundId >= soundCount) {
					errorFlags |= 4;
				} else if (players[soundId] == null) {
					errorFlags |= 8;
				}
				
				// This check comes after queuedSound has been cleared, so a request made while
				// another sound plays is dropped, not retried. Even an invalid request is dropped
				// here first.
				if (isPlaying(currentSound)) {
					return;
				} else {
					if (errorFlags != 0) {
						String errors = "";
						
						if ((errorFlags & 4) != 0) {
							errors = new StringBuffer().append(errors).append("INVALIDID, ").toString();
						}
						
						if ((errorFlags & 8) != 0) {
							errors = new StringBuffer().append(errors).append("SOUNDISNULL, ").toString();
						}
					} else {
						
						try {
							currentSound = soundId;
							this.loopCount = loopCount;
							try {
								// In MMAPI a loop count of -1 plays endlessly. Resetting the media
								// time to 0 restarts the clip from its beginning.
								players[soundId].setLoopCount(loopCount);
								players[soundId].setMediaTime(0L);
							} catch (MediaException e) {
								new StringBuffer().append("Play  ").append(e.toString()).toString();
								System.out.println(new StringBuffer().append("ME ").append(e).toString());
							}
							
							VolumeControl vc;
							if ((vc = (VolumeControl) players[soundId]
									.getControl("VolumeControl")) != null) {
								// 100 is the highest level VolumeControl accepts.
								vc.setLevel(100);
							}
							
							players[soundId].start();
							
						} catch (Throwable t) {
							// A failure while starting leaves no current sound, so isPlaying does
							// not hold back the next request.
							this.currentSound = -1;
						}
						
					}
				}
			}
		}
	}
	
	private synchronized void stopSound(int i) {
		new StringBuffer().append("stopSound: ").append(i).toString();
		
		if (i >= 0 && i < soundCount && players[i] != null) {
			try {
				players[i].stop();
				
			} catch (Throwable t) {
				new StringBuffer().append("snd-stop: ").append(t.toString()).toString();
			}
			
			// Only the tracked sound's bookkeeping is reset; stopping any other slot leaves
			// currentSound alone.
			if (i == currentSound) {
				currentSound = -1;
				loopCount = 1;
			}
		}
	}
	
	public final boolean isPlaying(int i) {
		boolean playing = false;
		if (i >= 0 && i < soundCount && players[i] != null) {
			playing = false;
			// 400 is Player.STARTED
			if (players[i].getState() == 400) {
				playing = true;
			}
			return playing;
		} else
			return false;
	}
	
	public final synchronized void stopAll() {
		for (int i = 0; i < soundCount; i++) {
			stopSound(i);

		}
		currentSound = -1;
		loopCount = 1;
		queuedSound = -1;
	}
	
	private synchronized void stopEachSound() {
		for (int i = 0; i < soundCount; i++)
			stopSound(i);

	}

	public final synchronized void playerUpdate(Player player, String event,
			Object data) {
		// A sound looping with count -1 stays current at end of media because the player keeps
		// repeating it.
		if (event.equals("endOfMedia") && loopCount != -1) {
			currentSound = -1;
		} else if (event.equals("stopped")) {
			currentSound = -1;
		}
	}
	
	/**
	 * queuedSound holds the sound index and queuedLoops holds the loop count, and SoundThread
	 * reads them in that way.
	 */
	public final synchronized void queueSound(int soundIndex, int loopCount) {
		queuedSound = soundIndex;
		queuedLoops = loopCount;
	}
	
	public final void updateDelay(int dt) {
		if (remainingTime > 0) {
			new StringBuffer().append("update: ").append(remainingTime).toString();
			remainingTime -= dt;
		}
	}
	
	public final synchronized void flushPending() {
		if (currentSound != -1) {
			// This has to be saved before stopEachSound runs, because stopSound resets
			// currentSound to -1.
			pendingSound = currentSound;
			pendingLoops = loopCount;
		}
		
		stopEachSound();
	}
	
	public final synchronized void restorePending() {
		// only endlessly looping sounds are resumed
		if (pendingSound != -1) {
			if (pendingLoops == -1) {
				queueSound(pendingSound, pendingLoops);
			}
		}
		
		pendingSound = -1;
	}
	
	public final void setEnabled(boolean enabled) {
		// Turning sound on from off first stops every player and clears any queued request.
		if (!this.enabled && enabled)
			stopAll();
		
		this.enabled = enabled;
	}
	
	public final boolean isEnabled() {
		return enabled;
	}
	
	static boolean isRunning(SoundPlayer player) {
		return player.running;
	}

	static int getQueuedSound(SoundPlayer player) {
		return player.queuedSound;
	}

	static int getQueuedLoops(SoundPlayer player) {
		return player.queuedLoops;
	}

	
}
