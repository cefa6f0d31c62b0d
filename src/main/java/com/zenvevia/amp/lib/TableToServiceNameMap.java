/*
 * Maps table names to web service path segments. The one-argument form covers a single fixed set.
 * The two-argument form picks a set of names by an AbstractContentSyncer service type, so the same
 * table can map to a different segment per type, for example "item" to "noneventitems" or
 * "eventitems". All matches ignore case, and anything unmatched, including null, yields an empty
 * string.
 */
package com.zenvevia.amp.lib;

import com.zenvevia.amp.lib.sync.AbstractContentSyncer;

public class TableToServiceNameMap {
	
	/**
	 * Chained ternaries test the names in order and fall through to "" when none match, e.g.
	 * "SurveyQuestion" gives "questions".
	 */
	public static String getServiceName(String tableName){
		return 
		"event".equalsIgnoreCase(tableName) ? "events" :
		"appdomainsettings".equalsIgnoreCase(tableName) ? "appdomainsettings" :
		"image".equalsIgnoreCase(tableName) ? "images" :
		"keywords".equalsIgnoreCase(tableName) ? "keywords" :
		"location".equalsIgnoreCase(tableName) ? "locations" :
		"lookup".equalsIgnoreCase(tableName) ? "locationlookup" :
		"surveyquestion".equalsIgnoreCase(tableName) ? "questions" :
		"surveyanswer".equalsIgnoreCase(tableName) ? "answers" :	
		"geocache".equalsIgnoreCase(tableName) ? "geocaches" :	
		"game".equalsIgnoreCase(tableName) ? "games" :
		"sponsoritemsubitem".equalsIgnoreCase(tableName) ? "sponsoritemsubitem" :
		"item".equalsIgnoreCase(tableName) ? "items" :
		"itemkeywords".equalsIgnoreCase(tableName) ? "itemkeywords" :
		"itemlocation".equalsIgnoreCase(tableName) ? "itemlocations" :
		"itemsubitem".equalsIgnoreCase(tableName) ? "itemrelationships" :
		"itemextraproperties".equalsIgnoreCase(tableName) ? "itemextraproperties" : "";
	}
	
	/**
	 * The type picks which list of names is searched; a type matching no case, or a name missing
	 * from the chosen list, returns the initial "".
	 */
	public static String getServiceName(String tableName, int type){
		String ret = "";
		switch (type) {

		/****************************	
		* TABLE TO SERVICE MAP (general tables)	*
		****************************/	  
		case AbstractContentSyncer.SERVICE_TYPE_NORMAL:
			if("event".equalsIgnoreCase(tableName)){
				ret = "events"; 
			}else if("appdomainsettings".equalsIgnoreCase(tableName)){
				ret = "appdomainsettings"; 
			}else if("image".equalsIgnoreCase(tableName)){
				ret = "images"; 
			}else if("keywords".equalsIgnoreCase(tableName)){
				ret = "keywords"; 
			}else if("location".equalsIgnoreCase(tableName)){
				ret = "locations"; 
			}else if("lookup".equalsIgnoreCase(tableName)){
				ret = "locationlookup"; 
			}else if("surveyquestion".equalsIgnoreCase(tableName)){
				ret = "questions"; 
			}else if("surveyanswer".equalsIgnoreCase(tableName)){
				ret = "answers"; 
			}else if("geocache".equalsIgnoreCase(tableName)){
				ret = "geocaches"; 
			}else if("game".equalsIgnoreCase(tableName)){
				ret = "games";
			}else if("sponsoritemsubitem".equalsIgnoreCase(tableName) || "staticsponsor".equalsIgnoreCase(tableName)){
				ret = "sponsoritemsubitem";	
			}else if("sponsor".equalsIgnoreCase(tableName)){
				ret = "sponsors";
			}else if("sponsororder".equalsIgnoreCase(tableName)){
				ret = "sponsororder";
			}
			break;
		
		/****************************	
		* NONEVENT ITEM TABLES!!!	*
		****************************/	
		case AbstractContentSyncer.SERVICE_TYPE_NONEVENT:
			// Only item tables are recognized under this type; "event" here returns "".
			if("item".equalsIgnoreCase(tableName)){
				ret = "noneventitems"; 
			}else if("itemkeywords".equalsIgnoreCase(tableName)){
				ret = "noneventitemkeywords"; 
			}else if("itemlocation".equalsIgnoreCase(tableName)){
				ret = "noneventitemlocations"; 
			}else if("itemsubitem".equalsIgnoreCase(tableName)){
				ret = "noneventitemrelationships"; 
			}else if("itemextraproperties".equalsIgnoreCase(tableName)){
				ret = "noneventitemextraproperties";
			}
			break;
			
		/****************************	
		* EVENT ITEM TABLES!!!		*
		****************************/		
		case AbstractContentSyncer.SERVICE_TYPE_EVENT:
			// This list has no "itemlocation" entry, so that name returns "" under this type.
			if("event".equalsIgnoreCase(tableName)){
				ret = "events";
			}else if("item".equalsIgnoreCase(tableName)){
				ret = "eventitems"; 
			}else if("itemkeywords".equalsIgnoreCase(tableName)){
				ret = "eventitemkeywords"; 
			}else if("itemsubitem".equalsIgnoreCase(tableName)){
				ret = "eventitemrelationships"; 
			}else if("itemextraproperties".equalsIgnoreCase(tableName)){
				ret = "eventitemextraproperties";
			}
			break;
			
		default:
			
			break;
		}
		
		return ret;
	}
}
