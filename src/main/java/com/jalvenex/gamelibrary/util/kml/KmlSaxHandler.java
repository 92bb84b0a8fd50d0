/*
 * Builds a KmlMap from a KML document as a SAX handler. A Placemark whose first attribute is
 * "tour" becomes the route, which collects track points. Other Placemarks become map objects,
 * split by their "route.leg[.point]" names into main stops and sub-points. Element text builds up
 * in a shared buffer that is reset when each child element starts. When the closing kml element
 * arrives, the stops are sorted and the track is cut into legs between the track points nearest
 * each pair of consecutive stops.
 */
package com.jalvenex.gamelibrary.util.kml;

import android.location.Location;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.jalvenex.gamelibrary.connection.model.MapObjectLocation;

import java.util.ArrayList;
import java.util.Collections;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class KmlSaxHandler extends DefaultHandler {

    /**
     * Receives the route and is what getParsedData returns once parsing ends.
     */
    private KmlMap map;
    /**
     * Main stops with point number 0, sorted in parseLegs and used as the two ends of each leg.
     */
    private ArrayList<KmlMapObject> mapObjects = new ArrayList<KmlMapObject>();
    /**
     * Objects with a nonzero point number, later attached to the leg whose starting stop has the
     * same leg number.
     */
    private ArrayList<KmlMapObject> subMapObjects = new ArrayList<>();

    public KmlMap getParsedData() {
        return map;
    }

    public KmlSaxHandler(KmlMap map){
        this.map = map;
    }

    /**
     * Created at the tour Placemark and never cleared, so later elements outside a map object
     * still go to the route branch.
     */
    private KmlRoute route;
    /**
     * Non-null only between the start and end of a non-tour Placemark.
     */
    private KmlMapObject currentMapObject;


    @Override
    public void startDocument() throws SAXException {

    }

    @Override
    public void endDocument() throws SAXException {
        // Nothing to do
    }

    @Override
    public void startElement(String namespaceURI, String localName,
                             String qName, Attributes atts) throws SAXException {
        if(localName.equals("Placemark")) {
            // Reads the first attribute by position, whatever its name, and gives null when there
            // are no attributes.
            String id = atts.getValue(0);
            if(id != null && id.equals("tour")) {
                route = new KmlRoute();
            }
            else {
                currentMapObject = new KmlMapObject();
            }
        } else if(currentMapObject != null) {
            // Resetting here keeps only the text of the element that is now open.
            buffer = new StringBuffer();
        } else if(route != null) {
            buffer = new StringBuffer();
        }

    }

    @Override
    public void endElement(String namespaceURI, String localName, String qName)
            throws SAXException {
        // Legs can only be built once the whole track and all stops are known.
        if (localName.equals("kml")) {
            parseLegs();
        }
        else if (localName.equals("Placemark")) {
            currentMapObject = null;
        }
        else if(currentMapObject != null) {
            String value = buffer.toString().trim();
            if (localName.equals("name")) {
                // "2.3.1" gives route 2, leg 3, point 1, so it is a sub-point, while "2.3" gives
                // point 0, so it is a main stop. Names with one part or more than three parts
                // leave the object out of both lists.
                String[] names = value.split("\\.");
                if(names.length > 1 && names.length < 4) {
                    currentMapObject.setTitle(value);
                    currentMapObject.setRouteNumber(Integer.parseInt(names[0]));
                    currentMapObject.setLegNumber(Integer.parseInt(names[1]));
                    if(names.length > 2) {
                        currentMapObject.setPointNumber(Integer.parseInt(names[2]));
                    } else {
                        currentMapObject.setPointNumber(0);
                    }
                    if(currentMapObject.getPointNumber() == 0) {
                        mapObjects.add(currentMapObject);
                    }
                    else
                    {
                        subMapObjects.add(currentMapObject);
                    }
                }
            }
            else if(localName.equals("description")) {
                // Each line is a case-insensitive "key=value" pair. Unknown keys and lines without
                // '=' are ignored, and only the text between the first and second '=' is kept.
                String[] descriptions = value.split("\\r?\\n");
                for (String description : descriptions) {
                    String[] fields = description.split("=");
                    if (fields.length > 1) {
                        if (fields[0].equalsIgnoreCase("description")) {
                            currentMapObject.setDescription(fields[1]);
                        } else if (fields[0].equalsIgnoreCase("descriptionafter")) {
                            currentMapObject.setDescriptionAfter(fields[1]);
                        } else if (fields[0].equalsIgnoreCase("qrcode")) {
                            currentMapObject.setQrCode(fields[1]);
                        } else if (fields[0].equalsIgnoreCase("qrcodetime")) {
                            // Seconds become milliseconds: "qrcodetime=30" gives 30000.
                            currentMapObject.setSearchTime(Integer.parseInt(fields[1]) * 1000);
                        } else if (fields[0].equalsIgnoreCase("assignment")) {
                            currentMapObject.setAssignment(fields[1]);
                        } else if (fields[0].equalsIgnoreCase("assignmenttime")) {
                            currentMapObject.setAssignmentTime(Integer.parseInt(fields[1]) * 1000);
                        } else if (fields[0].equalsIgnoreCase("photo")) {
                            currentMapObject.setPhoto(fields[1]);
                        } else if (fields[0].equalsIgnoreCase("video")) {
                            currentMapObject.setVideo(fields[1]);
                        }
                    }
                }
            }
            else if(localName.equals("coordinates")) {
                // KML writes lon,lat,alt, so indexes 1 and 0 are swapped into latitude, longitude.
                // Fewer than three parts sets nothing.
                String[] latlng = value.split(",");
                if (latlng.length > 2) {
                    currentMapObject.setLatLng(new MapObjectLocation(Double.parseDouble(latlng[1]), Double.parseDouble(latlng[0])));
                    currentMapObject.setHeight(Double.parseDouble(latlng[2]));
                }
            }
        } else if(route != null) {
            if (localName.equals("coord")) {
                String value = buffer.toString();
                // Whitespace-separated "lon lat alt". The altitude is needed to pass the length
                // check but is not stored.
                String[] points = value.split("\\s+");
                if(points.length > 2) {
                    MapObjectLocation loc = new MapObjectLocation(Double.parseDouble(points[1]), Double.parseDouble(points[0]));
                    route.addPoint(loc);
                }
            }
            // Runs on every closing element while the route is active and sets the same object
            // each time.
            map.setRoute(route);
        }

    }
    private StringBuffer buffer = new StringBuffer();
    private void parseLegs() {
        // With fewer than two stops no leg can be formed.
        if(mapObjects.size() > 1)
        {
            Collections.sort(mapObjects);
            KmlMapObject prevM = mapObjects.get(0);
            // The first leg starts at the track point closest to the first stop.
            int start = findMinDistanceLatLng(prevM, 0);
            for(int i = 1; i < mapObjects.size(); i ++)
            {
                KmlMapObject m = mapObjects.get(i);
                // Searching from start keeps each leg's end at or after its beginning along the
                // track.
                int d = findMinDistanceLatLng(m, start);

                KmlLeg leg = new KmlLeg();
                ArrayList<MapObjectLocation> points = route.getPoints();
                // Both ends are inclusive, so the boundary point appears in two consecutive legs:
                // with start 0 and d 5 this leg gets points 0..5 and the next starts at 5.
                for(int j = start; j <= d; j ++)
                {
                    leg.addRoutePoint(points.get(j));
                }
                leg.addMapObject(prevM);
                // Sub-points sit between the two stops and are matched on the leg number of the
                // starting stop.
                for(KmlMapObject subM : subMapObjects)
                {
                    if(subM.getLegNumber() == prevM.getLegNumber())
                    {
                        leg.addMapObject(subM);
                    }
                }
                leg.addMapObject(m);
                route.addLeg(leg);
                prevM = m;

                start = d;
            }
        }
    }
    private int findMinDistanceLatLng(KmlMapObject mapObject, int start)
    {
        MapObjectLocation mapObjectLatLng = mapObject.getLatLng();
        // Strict < keeps the earliest index when distances tie.
        int minDistanceIndex = 0;

        float[] results = new float[1];
        float minDistance = Float.MAX_VALUE;
        ArrayList<MapObjectLocation> points = route.getPoints();
        for(int i = start; i < points.size(); i++) {
            MapObjectLocation l = points.get(i);
            // Writes the distance in meters into results[0].
            Location.distanceBetween(
                    l.getLatitude(),
                    l.getLongitude(),
                    mapObjectLatLng.getLatitude(),
                    mapObjectLatLng.getLongitude(),
                    results);
            if(results[0] < minDistance) {
                minDistance = results[0];
                minDistanceIndex = i;
            }
        }
        return minDistanceIndex;
    }
    /**
     * Keeps only points closer to the centre of their bounding box than twice the mean distance:
     * distances 10, 10 and 100 give a mean of 40 and a cutoff of 80, so the 100 m point is
     * removed.
     */
    private void filterRoute(KmlRoute route)
    {
        LatLngBounds.Builder boundsBuilder = LatLngBounds.builder();
        for(MapObjectLocation l:route.getPoints())
        {
            boundsBuilder.include(l.getLatLng());
        }
        LatLngBounds bounds = boundsBuilder.build();

        //Calculate center distance
        int numPoints = route.getPoints().size();
        float[] distances = new float[numPoints];
        LatLng center = bounds.getCenter();
        double avgDistance = 0;
        float[] results = new float[1];
        int i = 0;
        for(MapObjectLocation l:route.getPoints()) {
            Location.distanceBetween(
                    l.getLatitude(),
                    l.getLongitude(),
                    center.latitude,
                    center.longitude,
                    results);
            distances[i] = results[0];
            avgDistance += results[0];
            i ++;
        }
        //Average distance * 2
        avgDistance = avgDistance / numPoints * 2;

        //Remove out of the bounds points
        ArrayList<MapObjectLocation> newPoints = new ArrayList<>();
        for(i = 0; i < numPoints; i++)
        {
            // Index i lines up with the order of route.getPoints() used to fill distances.
            if(distances[i] < avgDistance)
            {
                MapObjectLocation l = route.getPoints().get(i);
                newPoints.add(l);
            }
        }
        route.setPoints(newPoints);
    }
    @Override
    public void characters(char[] ch, int start, int length) {
        String s = new String(ch, start, length);
        buffer.append(s);
    }

}
