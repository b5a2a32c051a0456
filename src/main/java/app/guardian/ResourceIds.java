package app.guardian;

/**
 * Holds a numeric Android resource id.
 */
public abstract class ResourceIds {

    // Raw resource id.
    public static int appIconRes = 2131165297;
}
