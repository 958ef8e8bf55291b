package app.map.tiles;

/**
 * Address of one map tile: zoom level and x/y tile index. Equal coordinates are one key in the
 * download queue, so there is at most one request per tile.
 */
public class TileCoord {

    private final int zoom;
    private final int x;
    private final int y;

    public TileCoord(int zoom, int x, int y) {
        this.zoom = zoom;
        this.x = x;
        this.y = y;
    }

    public int getZoom() {
        return zoom;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof TileCoord)) return false;
        TileCoord other = (TileCoord) o;
        return zoom == other.zoom && x == other.x && y == other.y;
    }

    @Override
    public int hashCode() {
        return (zoom * 31 + x) * 31 + y;
    }

    @Override
    public String toString() {
        return "/" + zoom + "/" + x + "/" + y;
    }
}
