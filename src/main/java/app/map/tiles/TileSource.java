/*
 * Shared base for tile sources: subclasses build download URLs, while this class derives the
 * per-layer cache path and the optional basic-auth header read by the downloader.
 */
package app.map.tiles;

import android.util.Base64;

import java.util.Random;

/**
 * Base class for tile sources: builds tile URLs, cache paths and the basic-auth header.
 */
public abstract class TileSource {

    protected final Random random;

    private final String layer;

    private final String[] urls;

    private final String fileExtension;

    public String authorization;

    public TileSource(String layer, int minZoom, int maxZoom, int tileSize, String fileExtension, String[] urls) {
        this.random = new Random();
        this.layer = layer;
        this.urls = urls;
        this.fileExtension = fileExtension;
    }

    public abstract String buildUrl(TileCoord coord);

    public String getAuthorization() {
        return this.authorization;
    }


    /**
     * With layer roads, zoom 11, x 6, y 10 and extension .png, this gives roads/11/6/10.png.
     */
    public String tilePath(TileCoord coord) {
        return this.layer + "/" + coord.getZoom() + "/" + coord.getX() + "/" + coord.getY() + this.fileExtension;
    }

    /**
     * Encodes username:password with the platform default charset and no line wrapping, and
     * replaces any earlier header.
     */
    public void setCredentials(String username, String password) {
        String userPassword = username + ":" + password;
        this.authorization = "Basic " + new String(Base64.encode(userPassword.getBytes(), Base64.NO_WRAP));
    }
}
