/*
 * An osmdroid MapView with 256-pixel tiles whose tiles come from a MapFileTileProvider, using a
 * DefaultResourceProvider and no download handler. setMapFile passes a map file path on to that
 * provider's renderer.
 */
package com.evbelor.osmdroid;

import android.content.Context;
import android.util.AttributeSet;

import org.osmdroid.views.MapView;

import resources.DefaultResourceProvider;
import tiles.MapFileRenderer;
import tiles.MapFileTileProvider;

public class MapsForgeMapView extends MapView {

    public MapsForgeMapView(Context context, AttributeSet attrs) {

        super(context,
                256, //tile size in pixels
                new DefaultResourceProvider(context),
                new MapFileTileProvider(context),
                null,
                attrs);
    }

    public void setMapFile(String mapFile) {
        // Both casts expect the provider set in the constructor to still be installed with a
        // MapFileRenderer; any other provider or renderer throws ClassCastException.
        MapFileRenderer renderer = (MapFileRenderer) ((MapFileTileProvider) getTileProvider()).getRenderer();
        renderer.setMapFile(mapFile);
    }
}
