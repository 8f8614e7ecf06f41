/*
 * Holds only constant tables of short values, from two to thirty-nine entries each, and many of
 * them hold -1 in some positions. Fields of an interface are implicitly public, static and final,
 * so a class that implements it reads these tables without qualification. final fixes only each
 * array reference, so writing to an element changes that table for every reader. Character
 * literals such as '8' in some rows are widened to short at compile time and store their character
 * codes.
 */
package unnamed;

public interface KeyMap {
	/**
	 * Thirty-nine entries. The value 246 sits at both position 36 and position 37, so lookups at
	 * either give the same result.
	 */
	public static final short[] riderFrames = new short[] { 
		(short) 244, 
		(short) 261, 
		(short) 253, 
		(short) 258, 
		(short) 260, 
		(short) 254, 
		(short) 248, 
		(short) 238, 
		(short) 237, 
		(short) 249, 
		(short) 241, 
		(short) 228, 
		(short) 227, 
		(short) 239, 
		(short) 240, 
		(short) 257, 
		(short) 256, 
		(short) 263, 
		(short) 264, 
		(short) 245, 
		(short) 232, 
		(short) 234,
		(short) 233,
		(short) 255,
		(short) 250, 
		(short) 251,
		(short) 229,
		(short) 265, 
		(short) 262, 
		(short) 252, 
		(short) 243, 
		(short) 242, 
		(short) 231, 
		(short) 230, 
		(short) 236, 
		(short) 235, 
		(short) 246, 
		(short) 246, 
		(short) 247
	};
	
	/**
	 * The arrays from here to coinFrames each hold two entries, and their pairs are read by
	 * position.
	 */
	public static final short[] crateFrames = new short[] {
		(short) 78, 
		(short) 79
	};
	
	/**
	 * Two consecutive ascending values, like crateFrames.
	 */
	public static final short[] obstacleFrames = new short[] {
		(short) 125, 
		(short) 126
	};
	
	/**
	 * Two consecutive ascending values, like crateFrames.
	 */
	public static final short[] platformFrames = new short[] {
		(short) 127, 
		(short) 128
	};
	
	/**
	 * Two consecutive ascending values, like crateFrames.
	 */
	public static final short[] scorePickupFrames = new short[] {
		(short) 120, 
		(short) 121
	};
	
	/**
	 * Unlike the rows around it, this pair descends, so position 0 holds the larger of the two
	 * consecutive values.
	 */
	public static final short[] timePickupFrames = new short[] {
		(short) 94, 
		(short) 93
	};
	
	/**
	 * Two consecutive ascending values, like crateFrames.
	 */
	public static final short[] coinFrames = new short[] {
		(short) 91, 
		(short) 92
	};
	
	/**
	 * Each row from here to leftHitFrames holds -1 at position 0, so only position 1, a character
	 * literal, differs between them.
	 */
	public static final short[] spareHitFrames = new short[] {
		(short) -1, 
		'8'
	};
	
	public static final short[] hitFrames = new short[] {
		(short) -1, 
		'9'
	};
	
	public static final short[] trickHitFrames = new short[] {
		(short) -1, 
		'3'
	};
	
	public static final short[] leftBlockFrames = new short[] {
		(short) -1, 
		'4'
	};
	
	public static final short[] rightBlockFrames = new short[] {
		(short) -1, 
		'5'
	};
	
	public static final short[] rightTrickHitFrames = new short[] {
		(short) -1, 
		':'
	};
	
	public static final short[] leftTrickHitFrames = new short[] {
		(short) -1, 
		';'
	};
	
	public static final short[] rightHitFrames = new short[] {
		(short) -1, 
		'<'
	};
	
	public static final short[] leftHitFrames = new short[] {
		(short) -1, 
		'='
	};
	
	/**
	 * The second entries repeat the character codes used by rightHitFrames and leftHitFrames.
	 */
	public static final short[] leftShotFrames = new short[] {
		(short) 187, 
		'<'
	};
	
	public static final short[] rightShotFrames = new short[] {
		(short) 188, 
		'='
	};
	
	/**
	 * The bolt rows reuse the second entries of the shot rows: '<' for the left row and '=' for
	 * the right row.
	 */
	public static final short[] leftBoltFrames = new short[] {
		(short) 39, 
		'<'
	};
	
	public static final short[] rightBoltFrames = new short[] {
		(short) 40, 
		'='
	};
	
	/**
	 * Both aimed-shot rows hold 1 at position 1 rather than a character code, and their first
	 * entries are consecutive.
	 */
	public static final short[] leftAimedShotFrames = new short[] {
		(short) 44, 
		(short) 1
	};
	
	public static final short[] rightAimedShotFrames = new short[] {
		(short) 45, 
		(short) 1
	};
	
	/**
	 * Four entries with the first and third equal, so the row has three distinct values.
	 */
	public static final short[] downHazardFrames = new short[] {
		(short) 87, 
		(short) 90, 
		(short) 87, 
		(short) 82
	};
	
	/**
	 * Each entry here is 2 less than the entry at the same position in downHazardFrames, and each
	 * entry of rightHazardFrames is 1 less.
	 */
	public static final short[] leftHazardFrames = new short[] {
		(short) 85, 
		(short) 88, 
		(short) 85, 
		(short) 80
	};
	
	public static final short[] rightHazardFrames = new short[] {
		(short) 86, 
		(short) 89, 
		(short) 86, 
		(short) 81
	};
	
	/**
	 * Four distinct values with no -1.
	 */
	public static final short[] gateFrames = new short[] {
		(short) 108, 
		(short) 110, 
		(short) 107, 
		(short) 109
	};
	
	/**
	 * Three entries, and this row, switchFrames and raceSwitchFrames all hold three distinct
	 * values with no -1.
	 */
	public static final short[] markerFrames = new short[] {
		(short) 106, 
		(short) 104, 
		(short) 105
	};
	
	public static final short[] switchFrames = new short[] {
		(short) 124, 
		(short) 123, 
		(short) 122
	};
	
	/**
	 * The only three-entry row with -1, which sits in the middle position.
	 */
	public static final short[] spentMarkerFrames = new short[] {
		(short) 268, 
		(short) -1, 
		(short) 267
	};
	
	public static final short[] raceSwitchFrames = new short[] {
		(short) 135, 
		(short) 133, 
		(short) 134
	};
	
	/**
	 * Each beam row repeats one value three times, then has a fourth value, and ends with -1.
	 */
	public static final short[] upEmitterFrames = new short[] {
		(short) 140, 
		(short) 140, 
		(short) 140, 
		(short) 141, 
		(short) -1
	};
	
	/**
	 * Each beam row repeats a value one less than its emitter row's repeated value and holds 1
	 * where the emitter row holds its fourth value: 139 against 140, 136 against 137 and 142
	 * against 143.
	 */
	public static final short[] upBeamFrames = new short[] {
		(short) 139, 
		(short) 139, 
		(short) 139, 
		(short) 1, 
		(short) -1
	};
	
	public static final short[] rightEmitterFrames = new short[] {
		(short) 137, 
		(short) 137, 
		(short) 137, 
		(short) 138, 
		(short) -1
	};
	
	public static final short[] rightBeamFrames = new short[] {
		(short) 136, 
		(short) 136, 
		(short) 136, 
		(short) 1, 
		(short) -1
	};
	
	public static final short[] leftEmitterFrames = new short[] {
		(short) 143, 
		(short) 143, 
		(short) 143, 
		(short) 144, 
		(short) -1
	};
	
	public static final short[] leftBeamFrames = new short[] {
		(short) 142, 
		(short) 142, 
		(short) 142, 
		(short) 1, 
		(short) -1
	};
	
	/**
	 * Nine consecutive ascending values with no -1.
	 */
	public static final short[] popupFrames = new short[] {
		(short) 111, 
		(short) 112, 
		(short) 113, 
		(short) 114, 
		(short) 115, 
		(short) 116, 
		(short) 117, 
		(short) 118, 
		(short) 119
	};
	
	/**
	 * The four enemy tables each hold 25 entries, and the same positions line up across the
	 * tables.
	 */
	public static final short[] enemyFramesA = new short[] {
		(short) 153, 
		(short) 145, 
		(short) 146, 
		(short) 159, 
		(short) 160, 
		(short) 154, 
		(short) 158, 
		(short) 148, 
		(short) 157, 
		(short) 147, 
		(short) -1, 
		(short) -1, 
		(short) -1, 
		(short) -1, 
		(short) 156, 
		(short) -1, 
		(short) -1, 
		(short) -1, 
		(short) -1, 
		(short) 161, 
		(short) 152, 
		(short) -1, 
		(short) 149, 
		(short) 150, 
		(short) 151
	};
	
	/**
	 * Position 22 holds 149, the same value as in enemyFramesA, and positions 8 and 9 both hold
	 * 199.
	 */
	public static final short[] enemyFramesB = new short[] {
		(short) -1, 
		(short) 192, 
		(short) 194, 
		(short) -1, 
		(short) -1, 
		(short) 198, 
		(short) 201, 
		(short) 200, 
		(short) 199, 
		(short) 199, 
		(short) -1, 
		(short) -1, 
		(short) -1, 
		(short) -1, 
		(short) -1, 
		(short) -1, 
		(short) -1, 
		(short) -1, 
		(short) -1, 
		(short) 193, 
		(short) 197, 
		(short) -1, 
		(short) 149, 
		(short) 195, 
		(short) 196
	};
	
	/**
	 * Position 19 holds 161 in this table and in enemyFramesA and enemyFramesD.
	 */
	public static final short[] enemyFramesC = new short[] {
		(short) 185, 
		(short) 178, 
		(short) 179, 
		(short) 190, 
		(short) 191, 
		(short) 186, 
		(short) 189, 
		(short) 180, 
		(short) -1, 
		(short) -1, 
		(short) -1, 
		(short) -1, 
		(short) -1, 
		(short) -1, 
		(short) -1, 
		(short) -1, 
		(short) -1, 
		(short) -1, 
		(short) -1, 
		(short) 161, 
		(short) 184, 
		(short) -1, 
		(short) 181, 
		(short) 182, 
		(short) 183
	};
	
	/**
	 * Unlike the other enemy tables, this one has values at positions 10 to 18.
	 */
	public static final short[] enemyFramesD = new short[] {
		(short) 170, 
		(short) 163, 
		(short) -1, 
		(short) 162, 
		(short) 173, 
		(short) -1, 
		(short) -1, 
		(short) -1, 
		(short) -1, 
		(short) -1, 
		(short) 172, 
		(short) 164, 
		(short) 165, 
		(short) 171, 
		(short) -1, 
		(short) 174, 
		(short) 175, 
		(short) 176, 
		(short) 177, 
		(short) 161, 
		(short) 169, 
		(short) -1, 
		(short) 166, 
		(short) 167, 
		(short) 168
	};
}
