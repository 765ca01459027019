/*
 * Holds picture-taking settings that a nested builder sets one field at a time on a single private
 * instance. Defaults are a size and delay of 0 and a burst count of 1. build hands out that same
 * instance, so setters called after build still change the object already returned.
 */
package com.commonsware.cwac.cam2;

import java.io.File;

public class PictureOptions {
  File file;
  int maxSize = 0;
  int burstCount = 1;
  int timerDelay = 0;

  public int getMaxSize() {
    return maxSize;
  }

  public File getFile() {
    return file;
  }

  public int getBurstCount() {
    return burstCount;
  }

  public int getTimerDelay() {
    return timerDelay;
  }

  private PictureOptions() {
    super();
  }

  public static class PictureOptionsBuilder {
    PictureOptions options=new PictureOptions();

    public PictureOptions build() {
      return(options);
    }

    public PictureOptionsBuilder setMaxSize(int maxSize) {
      options.maxSize=maxSize;

      return(this);
    }

    public PictureOptionsBuilder setBurstCount(int burstCount) {
      options.burstCount=burstCount;

      return(this);
    }

    public PictureOptionsBuilder setTimerDelay(int timerDelay) {
      options.timerDelay=timerDelay;

      return(this);
    }

    public PictureOptionsBuilder setFile(File file) {
      options.file=file;

      return(this);
    }
  }
}
