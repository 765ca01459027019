/*
 * Gathers camera plugins and an extras bundle into one request that a nested builder fills and
 * then returns. configureOutput adds an OrientationPlugin only when the lookup finds none, then
 * records the output Uri and two flags in the extras. applyPlugins passes the same request and
 * result to each plugin in the order they were added.
 */
package com.commonsware.cwac.cam2;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import java.util.ArrayList;

import plugin.CameraPlugin;

public class CameraRequest {
  private ArrayList<CameraPlugin> plugins=new ArrayList<>();
  private Bundle extras=new Bundle();

  /**
   * Compares getPluginName with the given string and returns the first match, or null when no
   * plugin matches.
   */
  CameraPlugin findPlugin(String className) {
    for (CameraPlugin p : plugins) {
      if (p.getPluginName().equals(className)) {
        return(p);
      }
    }

    return(null);
  }

  public Bundle getExtras() {
    return(extras);
  }

  CameraResult applyPlugins(CameraResult result) {
    for (CameraPlugin p : plugins) {
      p.apply(this, result);
    }

    return(result);
  }

  private CameraRequest() {
  }

  public static class CameraRequestBuilder {
    private CameraRequest request=new CameraRequest();

    public CameraRequestBuilder addPlugin(CameraPlugin plugin) {
      request.plugins.add(plugin);

      return(this);
    }

    /**
     * Returns the builder's own instance, so builder calls made after build still change the
     * request it returned.
     */
    public CameraRequest build() {
      return(request);
    }

    public CameraRequestBuilder configureOutput(Context ctxt,
                                                Uri output,
                                                boolean update,
                                                boolean skipRotation) {
      // The lookup key is the canonical class name, so an existing plugin is found only when its
      // getPluginName reports that exact string.
      OrientationPlugin plugin=
        (OrientationPlugin)request.findPlugin(OrientationPlugin.class.getCanonicalName());

      if (plugin == null) {
        addPlugin(new OrientationPlugin(ctxt));
      }

      request.getExtras().putParcelable("output", output);
      request.getExtras().putBoolean("update", update);
      request.getExtras().putBoolean("skipOrientationNormalization",
        skipRotation);

      return(this);
    }
  }
}
