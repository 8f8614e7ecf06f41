package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The ordinary enemy, kinds -2 to -5; kind 11 is a group of three of kind -2. It faces and walks
 * toward the rider inside its section, attacks with a hit box when close, reels back from hits,
 * is knocked down and gets up, and frees its slot once dead. Actions use the bit codes of
 * Controllable2: 1 idle, 131072 walk, 4096 attack, 8192 recoil, 16384 knocked down, 65536 get up,
 * 32768 dead.
 */
public final class Door extends Actor2 {

    /**
     * One row per kind -2, -3, -4, -5: max health, walk speed (16.16 per ms), damage of an
     * attack, and the wait in ms before the next action when idle.
     */
    private static final int[][] configs = {
            {600, 1400, 300, 1000},
            {900, 1800, 400, 800},
            {1400, 1100, 500, 1000},
            {2000, 1600, 600, 700}};

    /**
     * Animation ids per kind, 25 each: 0 idle, 1 walk, 4 the extra layer of kind -4, 5 to 13 the
     * attacks (those that exist, used in turn), 19 dead, 20 recoil, 22 knocked down, 24 get up.
     * A missing entry (-1) falls back to the walk.
     */
    private static final short[][] frameTables = {
            KeyMap.enemyFramesA, KeyMap.enemyFramesB, KeyMap.enemyFramesC, KeyMap.enemyFramesD};

    /** The rider is seen within this many pixels to either side. */
    private static final int SIGHT = 160;
    /** An attack starts when the rider is this many pixels away or closer. */
    private static final int REACH = 20;
    /** Knock-back of a hit, 6 pixels in 16.16. */
    private static final int KNOCKBACK = 393216;

    private int[] config;
    private short[] frames;
    /** Table entry of the current attack, and its number among the kind's attacks. */
    private int attack;
    private int variant;
    /** Set once the current attack has given out its hit box. */
    private boolean struck;
    /** Set once it has seen the rider: on the gauge level each such enemy fills the gauge until beaten. */
    boolean alarmed;
    private AnimationState layer;

    public Door(SpriteSheet sheet) {
        super(sheet);
        layer = new AnimationState(sheet);
    }

    /**
     * Sets up the kind: health, masks (hit by the rider's mask 1, gives out mask 2) and the body
     * box, then stands on the ground below the spawn point.
     */
    public final void setKind(int kind) {
        int delay = 0;
        if (kind == 11) {
            kind = -2;
            // The three of a group take consecutive slots and start one after another.
            delay = 500 * (id % 3);
        }
        typeCode = (short) kind;
        // Only kinds -2 to -5 (or 11, changed above) are valid. -2 - kind maps them to rows 0..3.
        config = configs[-2 - kind];
        frames = frameTables[-2 - kind];
        alive = true;
        active = true;
        spriteFlags = 1;
        contactMask = 1;
        damage = 2;
        maxHealth = config[0];
        health = maxHealth;
        boundsLeft = -8 << 16;
        boundsTop = -24 << 16;
        boundsRight = 16 << 16;
        boundsBottom = 24 << 16;
        setBox(-8, -24, 16, 24);
        // Starting at 13 makes the first attack wrap to entry 5 and reset variant, so the first
        // attack has variant 0.
        attack = 13;
        // The body box must be set first, since groundY reads it. The stage must also already be
        // set.
        posY = groundY();
        setState(1, -1);
        // This must come after setState, which zeroes stateTime. A negative start lengthens the
        // first idle wait. For example, the third of a group of kind -2 waits 1000 + 1000 = 2000
        // ms.
        stateTime = -delay;
    }

    public final void update(int dt) {
        // The animations advance before the state checks, so the playing flag reflects this tick.
        animation.advance(dt);
        layer.advance(dt);
        stateTime += dt;
        Rider player = stage.getPlayer();
        int dx = player.getFixedX() - posX;
        int distance = Math.abs(dx) >> 16;
        // The rider is only seen when the vertical gap is under 24 px, so a rider on another floor
        // level is ignored.
        boolean seen = distance <= SIGHT && Math.abs(player.getFixedY() - posY) >> 16 < 24 && !player.isDead();
        switch (state) {
            case 1:
                if (seen) {
                    // The gauge rises only on the first sighting, because alarmed is never cleared
                    // here.
                    if (!alarmed)
                        stage.increaseBoost();
                    alarmed = true;
                    face(dx);
                    if (stateTime >= config[3])
                        setState(distance <= REACH ? 4096 : 131072, -1);
                }
                break;
            case 131072: {
                if (!seen) {
                    setState(1, -1);
                    break;
                }
                face(dx);
                if (distance <= REACH) {
                    setState(4096, -1);
                    break;
                }
                // Example: speed 1400 over a 50 ms tick gives 70000, about 1.07 px.
                int step = config[1] * dt;
                if (dir == 1)
                    step = -step;
                // The walk stops at a wall, at the section edge and where the floor ahead ends.
                int ahead = posX + boundsLeft + (dir == 2 ? boundsRight : 0) + step >> 19;
                // Because of the short-circuit, shiftBy runs only when there is floor ahead. The
                // row is the tile row just below the one holding the feet.
                if ((stage.getTileMap().tileAt(ahead, (posY >> 19) + 1) & 5) == 0 || shiftBy(step))
                    setState(1, -1);
                break;
            }
            case 4096:
                if (animation.playing) {
                    int[] box = Actor.boundsBuf;
                    // struck limits each attack to one hit box. The box comes back relative to the
                    // position and is turned into map pixels here.
                    if (!struck && animation.hitTest(box)) {
                        box[0] += posX >> 16;
                        box[1] += posY >> 16;
                        stage.registerHitBox(box, damage, config[2], this);
                        struck = true;
                    }
                } else
                    setState(1, -1);
                break;
            case 8192:
                // A recoil lasts at least 400 ms, and longer if its animation runs on.
                if (!animation.playing && stateTime >= 400)
                    setState(1, -1);
                break;
            case 16384:
                if (!animation.playing && stateTime >= 800)
                    setState(health == 0 ? 32768 : 65536, -1);
                break;
            case 65536:
                if (!animation.playing)
                    setState(1, -1);
                break;
            case 32768:
                if (!animation.playing)
                    stage.replaceEntity(this);
                break;
        }
    }

    /** Turns toward dx, restarting the looped animation of idle or walk. */
    private void face(int dx) {
        byte d = dx < 0 ? (byte) 1 : (byte) 2;
        if (d != dir) {
            dir = d;
            // The animation restarts only on an actual turn. face is called only while idle or
            // walking.
            play(state == 131072 ? 1 : 0, true);
        }
    }

    private void play(int index, boolean loop) {
        int animId = frames[index] >= 0 ? frames[index] : frames[1];
        animation.start(animId, true, loop, dir == 1 ? SpriteSheet.LEFT : SpriteSheet.RIGHT);
    }

    /**
     * Enters action with its animation and resets stateTime. code is the recoil (11, 12) or fall
     * (15, 16) variant of Controllable2's convention; this enemy has one animation for each.
     */
    public final void setState(int action, int code) {
        int index = 0;
        boolean loop = false;
        switch (action) {
            case 1:
                loop = true;
                break;
            case 131072:
                index = 1;
                loop = true;
                break;
            case 4096:
                do {
                    // This cycles through entries 5..13, skipping the -1 ones. Each kind must have
                    // at least one attack entry, or this loop never ends.
                    if (++attack > 13) {
                        attack = 5;
                        variant = -1;
                    }
                } while (frames[attack] < 0);
                variant++;
                index = attack;
                struck = false;
                break;
            case 8192:
                index = 20;
                break;
            case 16384:
                index = 22;
                break;
            case 65536:
                index = 24;
                break;
            case 32768:
                index = 19;
                // A mask of 0 makes isAllowedAction false, so the corpse takes no more hits.
                contactMask = 0;
                break;
        }
        state = action;
        stateTime = 0;
        play(index, loop);
    }

    /** Takes a hit from the rider's attack boxes. */
    public final void onCollide(int dmg, Actor src) {
        collide(dmg, src, 0);
    }

    /**
     * Takes dmg from src and turns to it. A stomp (mode 1), a hit of 800 or more, or the last hit
     * knocks it down; any other hit makes it reel back, open to the rider's lock-on finisher.
     */
    public final void collide(int dmg, Actor src, int mode) {
        // Hits are ignored while knocked down, getting up or dead.
        if ((state & (16384 | 32768 | 65536)) != 0)
            return;
        health -= dmg;
        // The clamp makes health == 0 exactly mean killed, which the checks below and in update
        // rely on.
        if (health < 0)
            health = 0;
        // dir = 1 means the attacker is to the left, so the positive knock-back below pushes it
        // away to the right.
        dir = src.posX < posX ? (byte) 1 : (byte) 2;
        if (mode == 1 || dmg >= 800 || health == 0) {
            setState(16384, 15);
            // A kill is counted here; the rider's stomp, which kills without a hit, counts its own.
            if (health == 0)
                stage.recordHit(alarmed);
        } else {
            setState(8192, 11);
            Rider.lockedTarget = id;
        }
        shiftBy(dir == 1 ? KNOCKBACK : -KNOCKBACK);
        // The knock-back may carry it off a ledge, so it drops to the ground below.
        posY = groundY();
    }

    /** The rider crashed into it while running: it stops and reels. */
    public final void stop() {
        setState(8192, 11);
    }

    /** While it reels or gets up its guard is open, and the rider cannot tackle it again. */
    public final boolean isOpen() {
        return state == 8192 || state == 65536;
    }

    /** Number of the current or last attack among the kind's attacks, 0 for the first. */
    public final int getVariant() {
        return variant;
    }

    /** Kind -4 carries a part drawn over everything else unless it is down or dead. */
    public final void drawPart(Graphics g) {
        // The part is still drawn while the enemy gets up and while it reels.
        if (alive && (state & (16384 | 32768)) == 0) {
            layer.start(frames[4], false, true, dir == 1 ? SpriteSheet.LEFT : SpriteSheet.RIGHT);
            layer.draw(g, stage.getCameraScreenX() + (posX >> 16), stage.getCameraScreenY() + (posY >> 16));
        }
    }
}
