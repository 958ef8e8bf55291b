/*
 * An osmdroid MapView whose layout-inflation constructor supplies 256-pixel tiles, a
 * DefaultResourceProvider, a DefaultTileProvider and a null download handler. It delegates to the
 * full constructor, which hands every argument to MapView unchanged, so code can pass other
 * providers directly.
 */
package com.evbelor.osmdroid;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;

import org.osmdroid.views.MapView;

import resources.DefaultResourceProvider;
import resources.ResourceProvider;
import tileprovider.TileProviderBase;
import tiles.DefaultTileProvider;

public class MyMapView extends MapView {

    public MyMapView(Context context, AttributeSet attrs) {

        // Delegating through this(...) keeps one path to the superclass for both constructors.
        this(context,
                256, //tile size in pixels
                new DefaultResourceProvider(context),
                new DefaultTileProvider(context),
                null,
                attrs);
    }

    public MyMapView(Context context, int tileSizePixels, ResourceProvider resourceProvider, TileProviderBase tileProvider, Handler tileDownloadHandler, AttributeSet attrs) {
        super(context, tileSizePixels, resourceProvider, tileProvider, tileDownloadHandler, attrs);
    }
}
