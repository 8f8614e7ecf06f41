/*
 * Plays a list of Keyframes sets one after another, and each set runs its own group of sprite
 * animations built from the shared SpriteSheet. Nothing in this class changes elapsed, so a caller
 * has to advance it, call update each tick, and call nextFrame once isFinished reports that the
 * set's length has passed. nextFrame rebuilds the sprite states and passes the set's end camera
 * point on as the next origin. Past the last set, frameIndex equals frames.length and every lookup
 * keeps answering from the final set.
 */
package unnamed;

public final class ActorSequence {

	/**
	 * The starting point handed to each new set in nextFrame; it stays -1 until setOrigin runs.
	 */
	private int originX = -1;
	private int originY = -1;
	
	public Keyframes[] frames;
	/**
	 * One state per sprite of the current set, rebuilt by nextFrame. update indexes it up to the
	 * set's spriteCount, so it stays null until nextFrame first enters a set.
	 */
	public AnimationState[] sprites;
	
	public int id;
	public boolean visible;
	public int tick;
	public int x;
	public int y;
	public int elapsed;
	public int elapsedBase;
	public int speed;
	public int frameIndex;
	
	/**
	 * getCurrentTextId and getCurrentIconId return -1 unless this is above zero, and nothing in
	 * this class raises it.
	 */
	int activeCount;
	public SpriteSheet resources;
	
	{
		id = -1;
		
		tick = 0;
		x = -1;
		y = -1;
		elapsed = 0;
		elapsedBase = 0;
		speed = 1;
		frameIndex = 0;
		activeCount = 0;
		resources = null;
	}
	
	ActorSequence() {
		id = -1;
		visible = false;
		tick = 0;
		x = -1;
		y = -1;
		elapsed = 0;
		elapsedBase = 0;
		speed = 1;
		frameIndex = 0;
		activeCount = 0;
		resources = null;
	}
	
	public final void setOrigin(int x, int y) {
		originX = x;
		originY = y;
	}
	
	/**
	 * Sprites are activated at the time elapsed since the current set began, which is elapsed
	 * minus elapsedBase. After that, active sprites advance by dt.
	 */
	public final void update(int dt) {
		int time = elapsed - elapsedBase;
		Keyframes frame = currentFrame();
		for (int i = 0; i < frame.spriteCount; i++) {
			// The second check runs after tryActivate, so a sprite activated here is also advanced
			// by dt in the same call.
			if (!frame.isActive(i))
				frame.tryActivate(i, time, sprites[i]);
			
			if (frame.isActive(i))
				sprites[i].advance(dt);
		}
		
	}
	
	public final boolean isLastFrame() {
		// True once frameIndex has moved past the final set, not while the final set is current;
		// with 3 sets it holds from frameIndex 3.
		return frameIndex >= frames.length;
	}
	
	public final boolean isFinished() {
		// Example: length 500, elapsed 1200 and elapsedBase 800 give a local time of 400, so the
		// set is not finished.
		return currentFrame().length <= elapsed - elapsedBase;
	}
	
	/**
	 * The end point of the finished set becomes the origin of the next one, and the current
	 * elapsed time becomes the new base time.
	 */
	public final void nextFrame() {
		// The outgoing set's end point must be read before frameIndex moves.
		if (frameIndex >= 0) {
			Keyframes currentFrame = currentFrame();
			setOrigin(currentFrame.getCameraX(currentFrame.length), currentFrame.getCameraY(currentFrame.length, 0));
		}
		
		frameIndex++;
		
		if (frameIndex < frames.length) {
			elapsedBase = elapsed;
			Keyframes kf = frames[frameIndex];
			kf.setOrigin(originX, originY);
			kf.setPosition(x, y);
			sprites = new AnimationState[kf.spriteCount];
			
			for (int i = 0; i < kf.spriteCount; i++) {
				// resources must be set by now, because every sprite state is created from it.
				sprites[i] = resources.createState();
			}
			
			// update(0) activates sprites whose start time is 0 without advancing them.
			update(0);
		}
	}
	
	public final int getCurrentTextId() {
		if (activeCount > 0 && frameIndex >= 0) {
			
			if (isLastFrame()) {
				return frames[frames.length - 1].textId;
			} else {
				return frames[frameIndex].textId;
			}
		} else {
			return -1;
		}
	}
	
	public final int getCurrentIconId() {
		if (activeCount > 0 && frameIndex >= 0) {
			if (isLastFrame()) {
				return frames[frames.length - 1].iconId;
			} else {
				return frames[frameIndex].iconId;
			}
		} else {
			return -1;
		}
	}
	
	public final Keyframes currentFrame() {
		int index = frameIndex;
		
		if (isLastFrame()) {
			// After the end the index is clamped to the last set, so the lookups never read past
			// frames.
			index = frames.length - 1;
		}
		
		return frames[index];
	}
	
}
