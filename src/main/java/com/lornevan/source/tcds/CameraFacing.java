/*
 * Camera directions in Camera.CameraInfo.facing order, back then front.
 */
package com.lornevan.source.tcds;

public enum CameraFacing {

  BACK, FRONT

}
