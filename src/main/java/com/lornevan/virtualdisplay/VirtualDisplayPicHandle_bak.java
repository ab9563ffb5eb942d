/*
 * Declares a class with no members; lint's new-API check is suppressed.
 */
package com.lornevan.virtualdisplay;

import android.annotation.SuppressLint;

@SuppressLint("NewApi")
public class VirtualDisplayPicHandle_bak {
}
