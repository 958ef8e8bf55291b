package app.map.tiles;

import java.io.File;

/**
 * Keeps the root directory and the tile cache directory below it.
 */

public abstract class TileDirectory {

    private static File rootDir;
    public static File tilesDir;

    public static File getTilesDir() {
        return tilesDir;
    }


    /**
     * Tiles live in the "tiles" subdirectory of the root. Nothing is created on disk here, and
     * getTilesDir returns null until this runs.
     */
    public static void setRootDir(String rootDir) {
        TileDirectory.rootDir = new File(rootDir);
        TileDirectory.tilesDir = new File(TileDirectory.rootDir, "tiles");
    }
}
