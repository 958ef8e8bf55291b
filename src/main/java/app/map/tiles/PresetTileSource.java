/*
 * Turns a numeric preset id into a tile source. getPreset resolves the id against the PRESETS
 * table, falling back to entry 0. createSource then builds either a WMS source or an instance of
 * this class, attaching a basic-auth header when the preset has a username. Instances pick one of
 * their URL templates at random for each tile and fill in the {x}, {y} and {z} placeholders. A
 * separate borders overlay source is built lazily and kept in a static field for reuse.
 */
package app.map.tiles;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.jorma.jahtikartta.R;

/**
 * Tile source built from one of the preset definitions.
 */
public class PresetTileSource extends TileSource {

    /**
     * The array index is the preset id parsed by getPreset, so reordering changes what stored ids
     * mean. Entries with an int third argument are fixed map-type presets. Index 0 is the fallback
     * for unknown ids.
     */
    static final TileSourceInfo[] PRESETS = new TileSourceInfo[] {
        new TileSourceInfo(
                "Terrain",
                R.string.map_source_terrain,
                GoogleMap.MAP_TYPE_TERRAIN),
        new TileSourceInfo(
                "Kapsi",
                R.string.map_source_finland,
                "https://avoin-karttakuva.maanmittauslaitos.fi/avoin/wmts/1.0.0/maastokartta/default/WGS84_Pseudo-Mercator/{z}/{y}/{x}.png",
                "Sisältää Maanmittauslaitoksen Maastotietokannan 06/2014 aineistoa",
                1,
                17,
                "<API_KEY>",
                ""),
        new TileSourceInfo(
                "Kapsi",
                R.string.map_source_finland,
                "https://avoin-karttakuva.maanmittauslaitos.fi/avoin/wmts/1.0.0/maastokartta/default/WGS84_Pseudo-Mercator/{z}/{y}/{x}.png",
                "Sisältää Maanmittauslaitoksen Maastotietokannan 06/2014 aineistoa",
                1,
                17,
                "<API_KEY>",
                ""),
        new TileSourceInfo(
                "Norway",
                R.string.map_source_norway,
                "https://cache.kartverket.no/v1/wmts/1.0.0/toporaster/default/webmercator/{z}/{y}/{x}.png",
                "© Kartverket"),
        new TileSourceInfo(
                "Roadmap",
                R.string.map_source_roadmap,
                GoogleMap.MAP_TYPE_NORMAL),
        new TileSourceInfo(
                "Sweden",
                R.string.map_source_sweden,
                "https://tiles.example:8088/tiles/sweden/GLOBAL_MERCATOR/{z}/{x}/{y}.png",
                "CCBY Svenska Lantmäteriet",
                1,
                15,
                "tileuser",
                "<PASSWORD>"),
        new TileSourceInfo(
                "Satellite",
                R.string.map_source_satellite,
                GoogleMap.MAP_TYPE_HYBRID),
        new TileSourceInfo(
                "Estonia",
                R.string.map_source_estonia,
                "https://tiles.example:8088/tiles/estonia/GLOBAL_MERCATOR/{z}/{x}/{y}.png",
                "© Estonian Land Board",
                1,
                15,
                "tileuser",
                "<PASSWORD>"),
        new TileSourceInfo(
                "Kapsi",
                R.string.map_source_finland,
                "https://tiles.example:8088/tiles/finland/GLOBAL_MERCATOR/{z}/{x}/{y}.png",
                "Sisältää Maanmittauslaitoksen Maastotietokannan 06/2014 aineistoa",
                1,
                17,
                "tileuser",
                "<PASSWORD>"),
    };

    /**
     * Created on the first getBorders call and reused afterwards.
     */
    static PresetTileSource BORDERS = null;

    String[] urlTemplates;

    /**
     * The name becomes the layer in cache paths, and tiles are stored with the .png extension.
     * Templates are kept only when the array is non-empty with a non-null first element; otherwise
     * urlTemplates stays null and buildUrl returns an empty string.
     */
    public PresetTileSource(String name, String[] urls) {
        super(name, 0, 20, 256, ".png", urls);
        if (!(urls == null || urls.length == 0 || urls[0] == null)) {
            this.urlTemplates = urls;
        }
    }

    /**
     * Map-type presets have no template, so the source built for them has no URLs and every
     * quadrant download returns null.
     */
    public static TileSource createSource(String key) {
        TileSourceInfo preset = getPreset(key);
        if (preset.authRequired) {
            WmsTileSource source = new WmsTileSource(preset.name, new String[]{
                        preset.urlTemplate});
            if (preset.username != null) {
                source.setCredentials(preset.username, preset.password);
            }
            source.setLayers(preset.layers);
            if (preset.srs != null) {
                source.setSrs(preset.srs);
            }
            return source;
        } else {
            PresetTileSource source = new PresetTileSource(preset.name, new String[]{
                        preset.urlTemplate});
            // A username, even with an empty password, produces an Authorization header that is
            // sent with each request.
            if (preset.username != null) {
                source.setCredentials(preset.username, preset.password);
            }
            return source;
        }
    }

    /**
     * Returns the same instance after the first call; its layer name keeps its tiles under a cache
     * path separate from the presets.
     */
    public static PresetTileSource getBorders() {
        if (BORDERS != null) {
            return BORDERS;
        }
        // resId 0 is never looked up, because this info is not in PRESETS and getNames reads only
        // PRESETS.
        TileSourceInfo preset = new TileSourceInfo(
                "borders",
                0,
                "https://avoin-karttakuva.maanmittauslaitos.fi/avoin/wmts/1.0.0/kiinteistojaotus/default/WGS84_Pseudo-Mercator/{z}/{y}/{x}.png",
                "Sisältää Maanmittauslaitoksen Maastotietokannan 06/2014 aineistoa",
                1,
                17,
                "<API_KEY>",
                "");
        BORDERS = new PresetTileSource(preset.name, new String[]{
                    preset.urlTemplate});
        if (preset.username != null) {
            BORDERS.setCredentials(preset.username, preset.password);
        }
        return BORDERS;
    }

    /**
     * Parses the argument as a numeric id. Null reads as 0, non-numeric text as 0, and anything
     * outside 1 to 8 as 0, so "12" and "-3" both give the terrain entry while "5" gives entry 5.
     */
    public static TileSourceInfo getPreset(String name) {
        int key;
        try {
            key = Integer.parseInt(name != null ? name : "0");
        } catch (NumberFormatException e) {
            key = 0;
        }
        if (key <= 0 || key >= PRESETS.length) {
            key = 0;
        }
        return PRESETS[key];
    }

    /**
     * Labels come out in PRESETS order, so position i holds the label for id i.
     */
    public static String[] getNames(Context context) {
        String[] out = new String[PRESETS.length];
        for (int i = 0; i < PRESETS.length; i++) {
            out[i] = context.getString(PRESETS[i].resId);
        }
        return out;
    }

    @Override
    public String buildUrl(TileCoord coord) {
        if (this.urlTemplates == null || this.urlTemplates.length == 0) {
            return "";
        }
        // A template is chosen at random on each call; with a single template, index 0 is always
        // used.
        int index = this.random.nextInt(this.urlTemplates.length);
        String urlTemplate = this.urlTemplates[index];
        // Placeholders are replaced by name, so templates ordered {z}/{y}/{x} or {z}/{x}/{y} both
        // work: x 6, y 10, zoom 11 gives .../11/10/6.png in the first form.
        return urlTemplate.replace("{x}", Integer.toString(coord.getX()))
                .replace("{y}", Integer.toString(coord.getY()))
                .replace("{z}", Integer.toString(coord.getZoom()));
    }
}
