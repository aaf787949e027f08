package app.resources;

/**
 * Holds a resource identifier as a raw value.
 **/
public final class ResourceIds {

    /**
     * Raw resource value kept as a literal int constant.
     */
    public final static int resourceId = 2130969504;
}
