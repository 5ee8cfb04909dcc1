package app.shared.core.geo;

import com.cocoahero.android.geojson.Point;
import com.cocoahero.android.geojson.Polygon;
import com.cocoahero.android.geojson.Position;
import com.cocoahero.android.geojson.Ring;

import java.util.List;

/**
 * Tests a point against a GeoJSON polygon.
 */
public class GeoUtil {
    /**
     * Even-odd ray casting over every ring of the polygon, so a point inside a hole (an inner
     * ring) is outside.
     */
    public static boolean isPointInPolygon(Point point, Polygon polygon) {
        double x = point.getPosition().getLongitude();
        double y = point.getPosition().getLatitude();
        boolean inside = false;

        for (Ring ring : polygon.getRings()) {
            List<Position> positions = ring.getPositions();
            for (int i = 0, j = positions.size() - 1; i < positions.size(); j = i++) {
                double xi = positions.get(i).getLongitude(), yi = positions.get(i).getLatitude();
                double xj = positions.get(j).getLongitude(), yj = positions.get(j).getLatitude();

                if ((yi > y) != (yj > y) && x < (xj - xi) * (y - yi) / (yj - yi) + xi) {
                    inside = !inside;
                }
            }
        }

        return inside;
    }
}
