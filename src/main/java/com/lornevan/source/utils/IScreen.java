/*
 * Declares callbacks for an image rectangle's position and size, and for disconnection.
 */
package com.lornevan.source.utils;

public interface IScreen {
	public void setImageSize(int x, int y, int width, int height);

    public void screenDisconnect(int which_flag);
}
