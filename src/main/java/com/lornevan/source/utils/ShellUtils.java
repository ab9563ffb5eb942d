package com.lornevan.source.utils;

/**
 * The same shell runner under the name the older screens import.
 */
public class ShellUtils extends com.lornevan.virtualdisplay.util.ShellUtils {
}
