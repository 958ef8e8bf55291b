/*
 * Turns tile coordinates into WMS GetMap request URLs. buildUrl picks how to compute the bounding
 * box. For the default EPSG:900913 it computes Web Mercator metres straight from pixel positions.
 * For any other SRS it converts the tile's corners to latitude and longitude with TileMath, then
 * reprojects them with proj4j into that SRS. The box is then formatted into a query string with a
 * fixed 256×256 size and the field values for format, service, version, exceptions, layers and
 * styles.
 */
package app.map.tiles;

import android.graphics.Point;

import org.osmdroid.util.GeoPoint;

import java.util.Locale;

import org.locationtech.proj4j.BasicCoordinateTransform;
import org.locationtech.proj4j.CRSFactory;
import org.locationtech.proj4j.CoordinateReferenceSystem;
import org.locationtech.proj4j.ProjCoordinate;

public class WmsTileSource extends TileSource {

   private String infoFormat = "text/html";
   private String srs = "EPSG:900913";
   private String layers = "";
   private String sld = "";
   private String styles = "";

    private String format = "image/png";
    private String service = "WMS";
    private String version = "1.1.1";
    private String exceptions = "application/vnd.ogc.se_inimage";
    private String extraParams = "";

    String[] baseUrls;
    String baseUrl;

    public WmsTileSource(String layerName, String[] urls) {
        super(layerName, 0, 20, 256, ".png", urls);
        // baseUrls and baseUrl stay null when the array is null or empty or starts with null. The URL
        // prefix then formats as "null".
        if (urls != null && urls.length != 0) {
            String firstUrl = urls[0];
            if (firstUrl != null) {
                this.baseUrls = urls;
                this.baseUrl = firstUrl;
            }
        }
    }

    /**
     * Build the tile URL this tile source represents.
     *
     * @param tileCoord the tile coordinates
     * @return the tile URL
     */
    @Override
    public String buildUrl(TileCoord tileCoord) {

        String bbox = null;

        if (srs.equals("EPSG:900913")) {
            bbox = bboxWebMercator(tileCoord);
        } else {
            bbox = bboxInSrs(srs, tileCoord);
        }

        return buildGetMapUrl(bbox, 256, 256);
    }

    public String bboxInSrs(String proj, TileCoord coord) {
        // The lower-left corner is pixel (x, y+1) and the upper-right is (x+1, y), because pixel y
        // grows southward. toLatLon clamps pixels to mapSize − 1, so at zoom 0, tile (0,0), the
        // 256 edges become 255. It also truncates to whole microdegrees.
        Point xy0 = TileMath.tileToPixel(coord.getX(), coord.getY() + 1, null);

        Point xy1 = TileMath.tileToPixel(coord.getX() + 1, coord.getY(), null);
        ProjCoordinate minCoord = reprojectBounds(TileMath.toLatLon(xy0.x, xy0.y, coord.getZoom(), null) /*from*/, proj /*to*/);
        ProjCoordinate maxCoord = reprojectBounds(TileMath.toLatLon(xy1.x, xy1.y, coord.getZoom(), null) /*from*/, proj /*to*/);

        return String.format(Locale.US, "%f,%f,%f,%f", minCoord.x, minCoord.y, maxCoord.x, maxCoord.y);
    }

    String bboxWebMercator(TileCoord tileCoord) {
        double res = resolution(tileCoord.getZoom());
        // Worked at zoom 0, tile (0,0): res is 156543.034, min is (0·res − 20037508.34,
        // 20037508.34 − 256·res) = (−20037508.34, −20037508.34) and max is (20037508.34,
        // 20037508.34), the whole map.
        double[] minCoord = toMercatorCoords((tileCoord.getX()) * 256, (tileCoord.getY() + 1) * 256, res);
        double[] maxCoord = toMercatorCoords((tileCoord.getX() + 1) * 256, (tileCoord.getY()) * 256, res);

        return String.format(Locale.US, "%f,%f,%f,%f", minCoord[0], minCoord[1], maxCoord[0], maxCoord[1]);
    }


    String buildParams (String bbox, int width, int height) {
        // baseUrl goes directly in front of FORMAT with no separator, so it must already end in ?
        // or &. A non-empty extraParams is appended right after STYLES, so it must start with &.
        return String.format(Locale.US, "%sFORMAT=%s&SERVICE=%s&VERSION=%s&EXCEPTIONS=%s&SRS=%s&BBOX=%s&WIDTH=%d&HEIGHT=%d&LAYERS=%s&STYLES=%s%s",
                this.baseUrl, this.format, this.service, this.version, this.exceptions,
                this.srs, bbox, width, height, this.layers, this.styles,
                this.extraParams);
    }

    String buildGetMapUrl(String bbox, int width, int height) {
        String params = buildParams(bbox, width, height);
        return String.format("%s&REQUEST=GetMap", params);
    }

    double[] toMercatorCoords(int pixelsX, int pixelsY, double res) {
        // Subtracting 20037508.342789244, which equals 128 pixels times the zoom-0 resolution,
        // puts the map centre at 0. y is flipped because pixel rows count down from the top edge.
        return new double [] { pixelsX * res - 20037508.342789244, 20037508.342789244 - pixelsY * res};
    }

    double resolution(int z) {
        // Metres per pixel, halving with each zoom step; zoom 1 gives about 78271.517.
        return 156543.03392804097 / Math.pow(2, z);
    }

    public void setSrs(String srs) {
        this.srs = srs;
    }

    public void setLayers(String layers) {
        this.layers = layers;
    }

    public ProjCoordinate reprojectBounds(GeoPoint latLon, String epsgCode) {

        // Builds a new factory, both coordinate systems and the transform on every call, so
        // bboxInSrs does this twice per tile.
        CRSFactory factory = new CRSFactory();

        CoordinateReferenceSystem wgs84 = factory.createFromName("EPSG:4326");
        CoordinateReferenceSystem customProj = factory.createFromName(epsgCode);

        BasicCoordinateTransform transform =
                new BasicCoordinateTransform(wgs84, customProj);

        // x is the longitude, y the latitude
        ProjCoordinate from = new ProjCoordinate(latLon.getLongitude(), latLon.getLatitude());

        ProjCoordinate to = new ProjCoordinate();

        transform.transform(from, to);

        return to;
    }

}
