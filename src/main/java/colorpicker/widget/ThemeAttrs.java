/*
 * A shared, fixed array of three attribute resource IDs.
 */
package colorpicker.widget;

/**
 * 属性资源 ID 数组。
 */
public final class ThemeAttrs {
	public static final int[] ATTRS = new int[]{
			2130903383,
			2130903384,
			2130903751
	};
}
