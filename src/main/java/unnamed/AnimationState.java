/*
 * Tracks the playback of one SpriteSheet animation: which animation, which frame, the time spent
 * in that frame, the direction and whether it loops. start or play chooses the animation, advance
 * steps through frames as time passes, and draw and hitTest pass the current animation, frame and
 * flags on to the sheet. The sheet is held in a static field, so every instance uses the sheet
 * given to the most recently constructed instance.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class AnimationState {
	private static SpriteSheet resources;

	public short animId;
	public short frame;
	private short elapsed;
	public boolean reverse;
	public boolean playing;
	private boolean looping;
	/**
	 * Drawing flags passed to the sheet. They come from SpriteSheet.defaultFlags at construction
	 * and are replaced by each start.
	 */
	private short flags;

	{
		animId = (short) -1;
		elapsed = (short)0;

		flags = (short) SpriteSheet.defaultFlags;
	}

	public AnimationState(SpriteSheet data) {
		animId = (short) -1;
		frame = 0;
		elapsed = (short) 0;
		playing = false;
		looping = false;
		reverse = false;
		resources = data;
	}

	public final void advance(int dt) {
		if (!playing || resources == null) {
			return;
		}
		
		elapsed += dt;

		// A call steps at most one frame. With a frame duration of 100, elapsed 90 and dt 30,
		// elapsed becomes 120, then 20 after the subtraction, and the frame moves by one. A larger
		// dt leaves its excess for later calls.
		if (elapsed > resources.getFrameDuration(animId, frame)) {
			if (reverse) {
				elapsed -= resources.getFrameDuration(animId, frame);
				if (elapsed < 0)
					elapsed = 0;

				frame--;

				// Stepping backward, a non-looping animation stops on frame 0, and a looping one
				// jumps to its last frame.
				if (frame <= 0) {
					if (looping) {
						frame = (short) (resources.getFrameCount(animId) - 1);
					} else {
						frame = 0;
						playing = false;
					}
				}
			} else {
				elapsed -= resources.getFrameDuration(animId, frame);
				if (elapsed < 0)
					elapsed = 0;
				
				frame += 1;

				// Past the last frame, a looping animation wraps to 0; otherwise it stays on the
				// last frame and stops.
				if (frame >= resources.getFrameCount(animId)) {
					if (looping) {
						frame = 0;
					} else {
						frame = (short) (resources.getFrameCount(animId) - 1);
						playing = false;
					}
				}
			}
		}
	}

	public final void play(int animId, boolean loop) {
		start(animId, true, loop, SpriteSheet.defaultFlags);
	}

	public final void start(int animId, boolean resetFrame, boolean loop, int flags) {
		if (animId == -1) {
			System.out.println("-1 passed to animID");
			playing = false;
			
		} else {
			// With resetFrame false and the same animation, frame and elapsed carry over and are
			// only pulled back into range. A frame past the end goes to 0, and a negative frame
			// goes to the last one.
			if (!resetFrame && this.animId == animId) {
				if (frame < resources.getFrameCount(this.animId)) {
				} else {
					frame = 0;
				}
				
				if (frame < 0) {			
					frame = (short) (resources.getFrameCount(this.animId) - 1);
				}
				
			} else {
				this.animId = (short) animId;
				
				// reverse has to be set before start for a new animation to begin on its last
				// frame.
				if (reverse) {
					frame = (short) (resources.getFrameCount(this.animId) - 1);
				} else {
					frame = 0;
				}

				elapsed = 0;
			}
			
			playing = true;
			looping = loop;
			this.flags = (short) flags;
		}
	}

	public final void draw(Graphics g, int x, int y) {
		if (resources == null) {
			return;
		}
		
		// Nothing is drawn until an animation has been chosen.
		if (animId >= 0)
			resources.draw(g, animId, frame, x, y, flags);
	}
	
	public final int getFrameCount() {
		
		if (animId == -1) {
			return 0;
		}
		
		if (resources == null) {
			return 0;
		} else {
			return resources.getFrameCount(animId);
		}
	}
	
	/**
	 * Sums the frame durations of the animation passed in, not of the current one.
	 */
	public final int getDuration(int animId) {
		if (animId == -1)
			return 0;
		
		int sum = 0;
		
		for (int i = 0; i < resources.getFrameCount(animId); i++) {
			sum += resources.getFrameDuration(animId, i);
		}
		
		return sum;
	}
	
	public final boolean hitTest(int[] buffer) {
		return SpriteSheet.hitTest(buffer, animId, frame, flags);
	}
	
	public final void setFrame(int frameIndex) {
		frame = (short)frameIndex;
		
		// Only an index past the end is clamped to the last frame; a negative index is kept as
		// given.
		if (frame >= resources.getFrameCount(animId)) 
			frame = (short)(resources.getFrameCount(animId) - 1);
	}
	
}
