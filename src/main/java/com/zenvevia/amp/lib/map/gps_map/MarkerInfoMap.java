/*
 * Links map markers to an item id and a marker type so that clicks and other lookups can find what
 * each marker stands for. Entries are weakly keyed, so an entry disappears once its marker is no
 * longer strongly reachable elsewhere. Lookups return 0 or OTHER for unknown markers.
 */
package com.zenvevia.amp.lib.map.gps_map;

import com.zenvevia.amp.lib.map.gps_map.model.MapMarker;

import java.util.WeakHashMap;

public class MarkerInfoMap {
    /**
     * As a non-static inner class, each instance needs an enclosing MarkerInfoMap, as in map.new
     * MarkerInfo(id, type).
     */
    public class MarkerInfo{

        private int markerId;
        private MarkerType markerType;

        public MarkerInfo(int markerId, MarkerType markerType){
            this.markerId = markerId;
            this.markerType = markerType;
        }

        //region Getters/Setters
        public int getMarkerId() {
            return markerId;
        }

        @SuppressWarnings("unused")
        public void setMarkerId(int markerId) {
            this.markerId = markerId;
        }

        public MarkerType getMarkerType() {
            return markerType;
        }

        @SuppressWarnings("unused")
        public void setMarkerType(MarkerType markerType) {
            this.markerType = markerType;
        }
        //endregion
    }

    public enum MarkerType{
        LOCATION,
        FRIEND,
        WAYPOINT,
        TRACK,
        GEOCACHE,
        PARKING,
        KML_FEATURE,
        OTHER
    }

    /**
     * Keys are matched with MapMarker's equals and hashCode, and the map is not synchronized.
     */
    private WeakHashMap<MapMarker, MarkerInfo> markerInfoMap = new WeakHashMap<>();

    /**
     * Replaces any earlier info for an equal marker and returns the same marker so calls can be
     * chained.
     */
    public MapMarker addMarker(MapMarker marker, int itemId, MarkerType markerType){

        MarkerInfo mi = new MarkerInfo(itemId, markerType);
        markerInfoMap.put(marker, mi);

        return marker;
    }

    public MapMarker addMarker(MapMarker marker, MarkerInfo markerInfo){

        markerInfoMap.put(marker, markerInfo);

        return marker;
    }

    public void removeMarker(MapMarker marker){
        markerInfoMap.remove(marker);
    }

    /**
     * A result of 0 cannot be told apart from a marker that was registered with item id 0.
     */
    public int getItemId(MapMarker marker){

        MarkerInfo mi =  markerInfoMap.get(marker);
        return mi != null ? mi.getMarkerId() : 0;
    }

    public MarkerType getType(MapMarker marker){

        MarkerInfo mi =  markerInfoMap.get(marker);
        return mi != null ? mi.getMarkerType() : MarkerType.OTHER;
    }

    /**
     * Returns null for a marker that was never added or has already been collected.
     */
    public MarkerInfo getMarkerInfo(MapMarker marker){
        return markerInfoMap.get(marker);
    }


}
