/*
 * Three integer resource identifier constants, exposed as plain ints.
 */
package resources;

public final class ResourceIds
{
    public static final int firstResId = 0x7f0901e1;
    public static final int secondResId = 0x7f090387;
    public static final int thirdResId = 0x7f09040f;

}
