package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Base of every object on the map: position, kind, action state, facing, hit box, health and the
 * hit-box masks. Positions are 16.16 fixed point, posY is the feet; the hit box is in pixels
 * relative to (posX >> 16, posY >> 16).
 */
public abstract class Actor {

    /** Shared scratch box (x, y, w, h) for attack boxes. */
    public static final int[] boundsBuf = new int[4];

    /** The screen this actor lives in, set by setScreen. */
    public GameScreen stage;
    public AnimationState animation;

    public int posX;
    public int posY;
    /** The kind; -128 means none. */
    public short typeCode = -128;
    /** The slot is in use (updated, not free). */
    public boolean alive;
    /** Shown and collidable. */
    public boolean active;
    public int state;
    /** Time in ms since the last state change. */
    public int stateTime;
    /** Facing: 1 = left (-X), 2 = right (+X). */
    public byte dir = 2;

    /** Hit box in pixels: left and top offsets, width and height. */
    public int offsetX;
    public int offsetY;
    public int sizeW;
    public int sizeH;

    public int health;
    public int maxHealth;
    /** Bits of the hit boxes that can hit this object. */
    public int contactMask;
    /** The hit-box mask this object gives out. */
    public int damage;
    /** 1 or 2048 = can be hit, 4 = contact pickup, 8 = drawn after the player, 16 = drawn first. */
    public int spriteFlags;

    /** Spawn parameter (trigger index), -1 = none. */
    public int slot = -1;
    /** Index in the actors or units pool. */
    public int id = -1;
    /** Index in the entities list. */
    public int index = -1;
    /** Bit n set = present in section n. */
    public int stageMask;
    public int speedX;

    protected Actor(SpriteSheet sheet) {
        animation = new AnimationState(sheet);
    }

    /** Kinds held in the actors pool (rider, enemies, bosses) rather than as units. */
    public static boolean isActorKind(int kind) {
        // The range -5..15 excludes -128, so a freed slot is never taken for an actor kind.
        return kind >= -5 && kind <= 15;
    }

    public void setScreen(GameScreen screen) {
        stage = screen;
    }

    public final AnimationState getAnimation() {
        return animation;
    }

    public final int getFixedX() {
        return posX;
    }

    public final int getFixedY() {
        return posY;
    }

    public final void setPosX(int x) {
        posX = x;
    }

    public final void setPosY(int y) {
        posY = y;
    }

    public final int getKind() {
        return typeCode;
    }

    /** Per-kind initialiser; subclasses set up their own state. */
    public void setKind(int kind) {
        typeCode = (short) kind;
    }

    public final int getActionFlag() {
        return state;
    }

    public final byte getSide() {
        return dir;
    }

    public void setDirection(int d) {
        dir = (byte) d;
    }

    public final int getHitLeft() {
        return offsetX;
    }

    public final int getHitTop() {
        return offsetY;
    }

    public final int getHitWidth() {
        return sizeW;
    }

    public final int getHitHeight() {
        return sizeH;
    }

    public final void setBox(int left, int top, int width, int height) {
        offsetX = left;
        offsetY = top;
        sizeW = width;
        sizeH = height;
    }

    public final int getSpeedX() {
        return speedX;
    }

    public final boolean hasFlag(int flag) {
        return (spriteFlags & flag) != 0;
    }

    /** Whether a hit box with this mask can hit this object. */
    public boolean isAllowedAction(int mask) {
        // A freed or hidden object can never be hit, whatever its mask.
        return alive && active && (contactMask & mask) != 0;
    }

    public final boolean isAlive() {
        return alive;
    }

    public final boolean isActive() {
        return active;
    }

    public final void setVisible(boolean visible) {
        active = visible;
    }

    public boolean isDead() {
        return health <= 0;
    }

    public boolean isDying() {
        // 16384 is the knocked-down action code, so a knocked-down actor counts as dying even if
        // it later gets up.
        return state == 16384;
    }

    public boolean isHanging() {
        return false;
    }

    public boolean isStuck() {
        return false;
    }

    public final int getHealth() {
        return health;
    }

    public final int getMaxHealth() {
        return maxHealth;
    }

    public final int getId() {
        return id;
    }

    public final void setId(int i) {
        id = i;
    }

    public final int lockedSlot() {
        return slot;
    }

    public final void setParam(int param) {
        slot = param;
    }

    public final int getIndex() {
        return index;
    }

    public final void setIndex(int i) {
        index = i;
    }

    public final int getStageMask() {
        return stageMask;
    }

    public final void setStageMask(int mask) {
        stageMask = mask;
    }

    /** Whether the pixel boxes overlap, edges included; only a live, shown actor can be touched. */
    public final boolean collidesWith(Actor other) {
        if (!other.alive || !other.active) {
            return false;
        }
        // The arithmetic shift floors, so a slightly negative position maps to pixel -1, not 0.
        // For example, -1 in 16.16 gives -1.
        int left = (posX >> 16) + offsetX;
        int top = (posY >> 16) + offsetY;
        int otherLeft = (other.posX >> 16) + other.offsetX;
        int otherTop = (other.posY >> 16) + other.offsetY;
        // Shared edges count as a hit. For example, a box from 0 with width 10 touches a box that
        // starts at 10.
        return left <= otherLeft + other.sizeW && left + sizeW >= otherLeft
                && top <= otherTop + other.sizeH && top + sizeH >= otherTop;
    }

    /** Whether the pixel box touches the rectangle, edges included. */
    public final boolean intersects(int left, int top, int width, int height) {
        int x = (posX >> 16) + offsetX;
        int y = (posY >> 16) + offsetY;
        // This uses the same inclusive edges as collidesWith, so a rectangle of width 0 can still
        // touch.
        return x <= left + width && x + sizeW >= left && y <= top + height && y + sizeH >= top;
    }

    public void tickTimer(int dt) {
        stateTime += dt;
    }

    /** Takes a hit of dmg from src. */
    public void onCollide(int dmg, Actor src) {
    }

    public void update(int dt) {
    }

    public void paint(Graphics g) {
        animation.draw(g, stage.getCameraScreenX() + (posX >> 16), stage.getCameraScreenY() + (posY >> 16));
    }

    /** Frees the object after it left its slot. */
    public void reset() {
        // A typeCode of -128 marks the slot as empty again, and isActorKind rejects it.
        alive = false;
        active = false;
        typeCode = -128;
    }
}
