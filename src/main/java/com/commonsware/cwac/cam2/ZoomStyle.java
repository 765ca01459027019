package com.commonsware.cwac.cam2;

/**
 * Enum for specifying how the zoom level may be changed
 */
public enum ZoomStyle {
  /**
   * Do not change the zoom level
   */
  NONE,
  /**
   * User can change the zoom level with a "pinch" gesture.
   */
  PINCH,
  /**
   * User can change zoom level with a seekbar
   */
  SEEKBAR
}
