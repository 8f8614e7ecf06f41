package unnamed;

/**
 * Checks the pending request about every 100 ms and plays it while the player is running.
 */
final class SoundThread extends Thread {
		
	private final SoundPlayer owner;
	
	SoundThread(SoundPlayer snd) {
		owner = snd;
	}
	
	/**
	 * The loop exits only when the player's running flag is false.
	 */
	public final synchronized void run() {
		while (SoundPlayer.isRunning(owner)) {
			if (SoundPlayer.getQueuedSound(owner) != -1) {
				// Because queuedSound is not cleared until playSound gets past its delay check, a
				// request is retried on each pass until it passes that check.
				owner.playSound(SoundPlayer.getQueuedSound(owner), SoundPlayer.getQueuedLoops(owner));
			}

			Thread.yield();
			
			try {
				Thread.sleep(100L);
				
			} catch (InterruptedException e) {
				
			}
			
		}
	}
}
