/*
 * Holds one public static array of six int ids; only the reference is final, not the elements.
 */
package app.resources;

public final class ResourceIds {

	public static final int[] ids = {2130903108, 2130903754, 2130903886, 2130903959, 2130903988, 2130904000};
}
