package unnamed;

/**
 * One set of a cutscene: its subtitle, speaker icon, length, camera path, sprites, fades and
 * sounds. TileMap fills it from the map file; ActorSequence plays the sets one after another.
 */
public final class Keyframes {

	/** Subtitle text id: 0 none and the set moves on by itself, -1 none but it waits for a key. */
	public int textId;
	/** Speaker icon animation id, -1 for none. */
	public int iconId;
	/** Length of the set in ms. */
	public int length;
	public boolean showEntities;
	public boolean showPlayer;

	/**
	 * Ten shorts per sprite: animation id, flags (bit 0 loops), from x, from y, to x, to y, start,
	 * move time, hold time, and a run marker that is -1 until the sprite starts.
	 */
	public int spriteCount;
	public short[] spriteData;
	/** Six shorts per fade: level 0..255, start, fade-in, hold, fade-out, disabled. */
	public int fadeCount;
	public short[] fadeData;
	/** Three shorts per sound: sound id, start, and a run marker. */
	public int soundCount;
	public short[] soundData;

	/**
	 * Camera path: 0 stays at the origin, 1 moves to (targetX, targetY), 2 moves to the position
	 * set by setPosition. The move runs from moveStart for moveTime ms.
	 */
	int targetMode;
	int targetX;
	int targetY;
	int moveStart;
	int moveTime;

	private int originX;
	private int originY;
	private int endX;
	private int endY;

	public final boolean isActive(int i) {
		// The marker stays -1 until tryActivate starts the sprite.
		return spriteData[i * 10 + 9] != -1;
	}

	/**
	 * Starts sprite i on the given state once the set's time t reaches the sprite's start time.
	 */
	public final void tryActivate(int i, int t, AnimationState state) {
		int base = i * 10;
		if (t >= spriteData[base + 6]) {
			state.play(spriteData[base], (spriteData[base + 1] & 1) != 0);
			// The sprite is marked started, so isActive turns true.
			spriteData[base + 9] = 1;
		}
	}

	/** Camera x in pixels at time t of the set. */
	public final int getCameraX(int t) {
		// In mode 0 both ends are the origin, so the camera stays put.
		return blend(originX, targetMode == 2 ? endX : targetMode == 1 ? targetX : originX, t);
	}

	/** Camera y in pixels at time t of the set, plus offset. */
	public final int getCameraY(int t, int offset) {
		// offset is added after the blend, so it moves the whole path.
		return blend(originY, targetMode == 2 ? endY : targetMode == 1 ? targetY : originY, t) + offset;
	}

	/** The camera point the set starts from. */
	public final void setOrigin(int x, int y) {
		originX = x;
		originY = y;
	}

	/** The camera point play returns to after the sequence. */
	public final void setPosition(int x, int y) {
		endX = x;
		endY = y;
	}

	/**
	 * Linear move from from to to over [moveStart, moveStart + moveTime]. Example: from 0 to 40,
	 * halfway through, gives 20.
	 */
	private int blend(int from, int to, int t) {
		if (t >= moveStart + moveTime) {
			return to;
		}
		if (t <= moveStart) {
			return from;
		}
		// moveTime is always positive here: with moveTime 0 or less, one of the two checks above
		// has already returned, so this never divides by zero.
		return from + (to - from) * (t - moveStart) / moveTime;
	}
}
