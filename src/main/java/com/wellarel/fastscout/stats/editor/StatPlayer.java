/*
 * Holds one player's details as plain fields with accessors, and can fill them all at once from a
 * key-to-text map through setProperties. There, missing or unreadable text becomes null and
 * missing or unreadable numbers become -1. Integer parsing keeps only the first run of digits, and
 * weight also accepts a pounds suffix or a slash form. The display name is rebuilt from first and
 * last whenever either changes, and tag names the map's source in the messages printed for
 * unreadable values.
 */
package com.wellarel.fastscout.stats.editor;

import java.util.Date;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StatPlayer 
{
	int playerId = 0;
	String name =null;
	String first = null;
	String last = null;
	String city = null;
	String state = null;
	String country = null;
	int height = -1;
	int weight = -1;
	Date birthdate;
	int number = -1;
	String position = null;
	String _class = null;
	String tag=null;
	/**
	 * Only its accessors touch isDirty; setProperties leaves it unchanged.
	 */
	boolean isDirty = false;
	
	public void setId(int value) {
		playerId = value;
	}
	public int getId() {
		return playerId;
	}
	
	public void setName(String value) {
		name = value;
	}
	
	public String getName() {
		return name;
	}
	
	public void setFirst(String value) {
		first = value;
		buildName();
	}
	
	public String getFirst() {
		return first;
	}
	
	public void setLast(String value) {
		last = value;
		buildName();

	}
	
	public String getLast() {
		return last;
	}
	
	public void setCity(String value) {
		city = value;
	}
	
	public String getCity() {
		return city;
	}
	
	public void setState(String value) {
		state = value;
	}
	
	public String getState() {
		return state;
	}

	public void setCountry(String value) {
		country = value;
	}
	
	public String getCountry() {
		return country;
	}
	
	public void setWeight(int value) {
		weight = value;
	}
	
	public int getWeight() {
		return weight;
	}
	
	public void setHeight(int value) {
		height = value;
	}
	
	public int getHeight() {
		return height;
	}
	
	public void setNumber(int value) {
		number = value;
	}
	
	public int getNumber() {
		return number;
	}
	
	public void setPosition(String value) {
		position = value;
	}

	public String getPosition() {
		return position;
	}
	public void set_Class(String value) {
		_class= value;
	}

	public String get_Class() {
		return _class;
	}
	
	public void setIsDirty(boolean value) {
		isDirty = value;
	}

	public boolean getIsDirty() {
		return isDirty;
	}
	private void buildName() {
		// Joins first and last with a space, using empty text for null, and drops every period,
		// e.g. "J." and "Smith" give "J Smith".
		name = String.format("%s %s", (first==null?"":first),(last==null?"":last)).replace(".","");
	}
	
	private String getNumberChars(String source){
		// Finds the first run of optional minus signs followed by digits, e.g. "6-2" gives "6" and
		// "#23" gives "23"; with no digits it returns an empty string.
		Pattern p = Pattern.compile("[\\-]*\\d+");
		Matcher m = p.matcher(source);
		
		if (m.find()) return m.group(0);
		return "";
	}
	
	
	private String getStringProperty(HashMap<String, String> properties, String key){
		String ret = null;
		
		if (properties.containsKey(key)){
			try {
				// Empty text counts as absent and becomes null; a null value throws here and
				// prints a message instead.
				ret = properties.get(key).length()>0?properties.get(key):null;
			} catch (Exception e) {
				System.out.println(String.format("Invalid attribute in %s: %s = %s", tag, key,properties.get(key)));
			}
		}	
		return ret;
	}
	
	private int getIntegerProperty(HashMap<String, String> properties, String key){
		int ret = -1;
		
		if (properties.containsKey(key)){
			try {
				String strValue =properties.get(key);
				// Empty text keeps -1; text with no digits fails to parse, prints a message and
				// keeps -1.
				if (strValue.length()>0)
					ret = Integer.parseInt(getNumberChars(strValue));
			} catch (Exception e) {
				System.out.println(String.format("Invalid attribute in %s: %s = %s", tag, key,properties.get(key)));
			}
		}	
		return ret;
	}
	private int getHeightProperty(HashMap<String, String> properties, String key){
		int ret = getIntegerProperty(properties, key);
		
		return ret;
	}
	
	private int getWeightProperty(HashMap<String, String> properties, String key){
		int ret = -1;
		
		if (properties.containsKey(key)){
			String strValue = getStringProperty(properties, key);
			
			/* strip any text if just a number */
			if (strValue!=null && strValue.length()>0){
				// When the whole text is one number, e.g. "180", it is parsed directly.
				if (strValue.equals(getNumberChars(strValue))){
					ret=getIntegerProperty(properties, key); /* plain number */
					
				}
				
				if (ret < 0){	/* text and number */
					// Otherwise text ending in lbs is tried, e.g. "180 lbs" leaves "180 " in group
					// 1, which is trimmed and parsed to 180.
					Pattern p = Pattern.compile("(.*)([/d]?)[/s]*lbs");
					Matcher m = p.matcher(strValue);
					if (m.matches()){
						try {
							ret =  Integer.parseInt((m.group(1).trim()));;
						} catch (Exception e) {
							System.out.println(String.format("Invalid attribute in %s: %s = %s", tag, key,properties.get(key)));
						}
					}
				}
				// Otherwise the text after the last '/' is parsed, e.g. "82 kg / 180" gives 180. A
				// non-numeric remainder here prints a message and returns -1.
				if (ret < 0){	/* metric and pounds */
					Pattern p = Pattern.compile(".*\\/([d]?)(.*)");
					Matcher m = p.matcher(strValue);
					
					if (m.matches()) {
						try {
							ret = Integer.parseInt((m.group(2).trim()));
						} catch (Exception e) {
							System.out.println(String.format("Invalid attribute in %s: %s = %s", tag, key,properties.get(key)));
						}
					}
				}
			}	
		}	
		return ret;
	}
	
	public void setProperties(HashMap<String, String> properties, String ptag){
		 tag=ptag;
		 // Every field is overwritten, so keys missing from the map reset earlier values to null
		 // or -1.
		 playerId = getIntegerProperty(properties, "ID");
		 name = getStringProperty(properties, "NAME");
		 first = getStringProperty(properties, "FIRST");
		 last = getStringProperty(properties, "LAST");
		 city = getStringProperty(properties, "CITY");
		 state = getStringProperty(properties, "STATE");
		 country = getStringProperty(properties, "COUNTRY");
		 _class = getStringProperty(properties, "CLASS");
		 position = getStringProperty(properties, "POSITION");
		 number = getIntegerProperty(properties, "NUMBER");
		 weight = getWeightProperty(properties, "WEIGHT");
		 height = getHeightProperty(properties, "HEIGHT");
		
		 // Any NAME value read above is replaced here by the name built from FIRST and LAST.
		 buildName();
		
	}
	
	@Override
	public String toString(){
		// Missing values print as null or -1, e.g. "(5) #-1 (Smith, null) ...".
		String ret = String.format("(%s) #%s (%s, %s) %s %s in %s lbs (%s, %s %s)",
	    playerId,number,last,first,position,height, weight,city,state,country);
		return ret;
	}
	


}
