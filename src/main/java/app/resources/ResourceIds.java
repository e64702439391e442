/*
 * Holds one string resource id, assigned in a static block.
 */
package app.resources;

public abstract class ResourceIds {

    public static final int defaultStringRes;

    static {
        defaultStringRes = 2131820574;
    }
}
