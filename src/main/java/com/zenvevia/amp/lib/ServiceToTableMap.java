/*
 * Holds fixed lookups from service names to table names, in non-event, event, sponsor and
 * post-startup groups, plus a startup map that merges the event and non-event groups. The
 * injectable constructor fills every map once. Add methods put extra pairs, and the getters return
 * the live maps themselves, so callers see and can change the same instances.
 */
package com.zenvevia.amp.lib;

import android.util.Log;

import com.google.inject.Inject;

import java.util.HashMap;
import java.util.Map;

public class ServiceToTableMap {
	private static final String TAG = "ServiceToTableMap";
	/**
	 * Package-private, so other classes in this package can reach these maps directly as well as
	 * through the getters.
	 */
	Map<String, String> eventServiceToTableMap;
	Map<String, String> nonEventServiceToTableMap;
	Map<String, String> postStartupServiceToTableMap;
	Map<String, String> sponsorServiceToTableMap;
	Map<String, String> startupMap;

	@Inject
	public ServiceToTableMap() {
		// Fields are null when the constructor starts, so each block here runs exactly once per
		// instance.
		if(nonEventServiceToTableMap == null){
			nonEventServiceToTableMap = new HashMap<String, String>();
			nonEventServiceToTableMap.put("appdomainsettings", "appdomainsettings");
			nonEventServiceToTableMap.put("images", "image");
			nonEventServiceToTableMap.put("keywords", "keywords");
			nonEventServiceToTableMap.put("locations", "location");
			nonEventServiceToTableMap.put("locationlookup", "lookup");
			nonEventServiceToTableMap.put("noneventitems", "noneventitems");
			nonEventServiceToTableMap.put("noneventitemextraproperties", "noneventitemextraproperties");
			nonEventServiceToTableMap.put("noneventitemlocations", "noneventitemlocation");
			nonEventServiceToTableMap.put("noneventitemkeywords", "noneventitemkeywords");
			nonEventServiceToTableMap.put("noneventitemrelationships", "noneventitemrelationships");
			// Keys and table names need not match, e.g. service "answers" is stored in table
			// "surveyanswer".
			nonEventServiceToTableMap.put("answers", "surveyanswer");
			nonEventServiceToTableMap.put("questions", "surveyquestion");
		}
		if(eventServiceToTableMap == null){
			eventServiceToTableMap = new HashMap<String, String>();
			eventServiceToTableMap.put("events", "event");
			eventServiceToTableMap.put("eventitems", "eventitem");
			eventServiceToTableMap.put("eventitemkeywords", "eventitemkeywords");
			eventServiceToTableMap.put("eventitemrelationships", "eventitemrelationships");
			eventServiceToTableMap.put("eventitemextraproperties", "eventitemextraproperties");
		}
		if(postStartupServiceToTableMap == null){
			// Starts empty; entries come only from addPostStartupKVPair.
			postStartupServiceToTableMap = new HashMap<String, String>();
		}
		if(sponsorServiceToTableMap == null){
			sponsorServiceToTableMap = new HashMap<String, String>();
			sponsorServiceToTableMap.put("sponsors", "sponsor");
			sponsorServiceToTableMap.put("sponsororder", "sponsororder");
			sponsorServiceToTableMap.put("sponsoritemsubitem", "staticsponsor");
		}
		
		if(startupMap == null){
			startupMap = new HashMap<String, String>();
			// A snapshot copy: with no shared keys among the built-in entries it holds all 17
			// pairs, and pairs added later through addEventKVPair or addNonEventKVPair never reach
			// it.
			startupMap.putAll(eventServiceToTableMap);
			startupMap.putAll(nonEventServiceToTableMap);	
		}
	}

	public Map<String, String> getSponsorMap() {
		return sponsorServiceToTableMap;
	}
	/**
	 * A key that already exists is overwritten, e.g. adding ("images", "photo") replaces "image".
	 */
	public void addNonEventKVPair(String key, String value){
		nonEventServiceToTableMap.put(key, value);
	}
	public Map<String, String> getNonEventMap(){
		Log.d(TAG, "returning map. is it null?" + (nonEventServiceToTableMap == null));
		return nonEventServiceToTableMap;
	}
	public void addEventKVPair(String key, String value){
		eventServiceToTableMap.put(key, value);
	}
	public void addPostStartupKVPair(String key, String value){
		postStartupServiceToTableMap.put(key, value);
	}
	public Map<String, String> getEventMap(){
		Log.d(TAG, "returning map. is it null?" + (eventServiceToTableMap == null));
		return eventServiceToTableMap;
	}
	public Map<String, String> getStartupMap(){
		return startupMap;
	}
	public Map<String, String> getPostStartupMap(){
		return postStartupServiceToTableMap;
	}

}
