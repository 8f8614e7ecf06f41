package unnamed;

/**
 * Build-time switches.
 */
public final class Settings {

    /** Above 0, the camera-lock zones (unit types 48 to 50) hold the camera and the player. */
    static int cameraFollow = 1;
}
