/*
 * Holds one shop record as strings that setChapterList parses from a JSON object, plus a distance
 * and a marker id that other code fills in through their setters. Every value stays text,
 * including coordinates and flags; only get_distance_f2 converts anything, turning the distance
 * into a one-decimal string for display. A JSON null, read as the text "null", becomes an empty
 * string. A missing key aborts the whole parse before any field is set.
 */
package olive.des.olive.model;

import org.apache.commons.lang.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class ChapterList {

	
	private String id = "";
	private String name = "";
	private String addr = "";
	private String tel = "";
	/**
	 * setChapterList always sets this to an empty string; it holds a value only after
	 * set_distance.
	 */
	private String distance = "";
	private String lon = "";
	private String lat = "";
	private String CheckinRightFlag = "";
	private String CheckInRightDistance = "";
	/**
	 * LastCheckIn and MarkerId are not read from JSON; they change only through their own setters.
	 */
	private String LastCheckIn = "";
	private String CheckinId = "";
	private String ShopId = "";
	private String Url = "";
	private String ShopNameEng = "";
	private String MarkerId = "";
	
	

	public void setChapterList(JSONObject data)
	{

		try {
			// ShopId is read here for id and again further down for ShopId, so both fields hold
			// the same value after a parse.
			String tmp_id = data.getString("ShopId");
            if(StringUtils.equals(tmp_id,"null")){
            	tmp_id = "";
            }
			
			String tmp_name = data.getString("ShopName");
            if(StringUtils.equals(tmp_name,"null")){
            	tmp_name = "";
            }
            
            // The address field holds only the Prefecture value.
            String tmp_addr = data.getString("Prefecture");
            if(StringUtils.equals(tmp_addr,"null")){
            	tmp_addr = "";
            }
            
            String tmp_tel = data.getString("TelNumber");
            if(StringUtils.equals(tmp_tel,"null")){
            	tmp_tel = "";
            }
            
            // Reset to empty on each parse, so a distance set earlier is cleared.
            String tmp_distance = "";
            
            
            String tmp_lon = data.getString("Longitude");
            if(StringUtils.equals(tmp_lon,"null")){
            	tmp_lon = "";
            }
            
            String tmp_lat = data.getString("Latitude");
            if(StringUtils.equals(tmp_lat,"null")){
            	tmp_lat = "";
            }
        
            
            // The JSON key is CheckingRightFlag, spelled differently from the field.
            String tmp_CheckinRightFlag = data.getString("CheckingRightFlag");
            if(StringUtils.equals(tmp_CheckinRightFlag,"null")){
            	tmp_CheckinRightFlag = "";
            }
            
            String tmp_CheckInRightDistance = data.getString("CheckInRightDistance");
            if(StringUtils.equals(tmp_CheckInRightDistance,"null")){
            	tmp_CheckInRightDistance = "";
            }
            
            String tmp_CheckinId = data.getString("CheckinId");
            if(StringUtils.equals(tmp_CheckinId,"null")){
            	tmp_CheckinId = "";
            }
            
            
            String tmp_Url = data.getString("Url");
            if(StringUtils.equals(tmp_Url,"null")){
            	tmp_Url = "";
            }
            
            String tmp_ShopId = data.getString("ShopId");
            if(StringUtils.equals(tmp_ShopId,"null")){
            	tmp_ShopId = "";
            }
            
            
            String tmp_ShopNameEng = data.getString("ShopNameEng");
            if(StringUtils.equals(tmp_ShopNameEng,"null")){
            	tmp_ShopNameEng = "";
            }
            
            
            set_id(tmp_id);
            set_name(tmp_name);
            set_addr(tmp_addr);
            set_tel(tmp_tel);
            set_distance(tmp_distance);
            set_lon(tmp_lon);
            set_lat(tmp_lat);
            set_CheckinRightFlag(tmp_CheckinRightFlag);
            set_CheckInRightDistance(tmp_CheckInRightDistance);
            set_CheckinId(tmp_CheckinId);
            set_Url(tmp_Url);
            set_ShopId(tmp_ShopId);
            set_ShopNameEng(tmp_ShopNameEng);
            
            
          
            
		} catch (JSONException e1) {
			// The error is only printed, so the caller is not told that the shop record was left
			// unfilled.
			e1.printStackTrace();
		}
			
			
					
	}
	
	
	public void set_id(String id){
		this.id = id;
	}
	
	public void set_name(String name){
		this.name = name;
	}
	
	public void set_addr(String addr){
		this.addr = addr;
	}
	
	public void set_tel(String tel){
		this.tel = tel;
	}
	
	public void set_distance(String distance){
		this.distance = distance;
	}
	
	
	public void set_lon(String lon){
		this.lon = lon;
	}
	
	public void set_lat(String lat){
		this.lat = lat;
	}
	
	public void set_LastCheckIn(String LastCheckIn){
		this.LastCheckIn = LastCheckIn;
	}
	
	public void set_CheckinRightFlag(String CheckinRightFlag){
		this.CheckinRightFlag = CheckinRightFlag;
	}
	
	public void set_CheckInRightDistance(String CheckInRightDistance){
		this.CheckInRightDistance = CheckInRightDistance;
	}
	
	public void set_CheckinId(String CheckinId){
		this.CheckinId = CheckinId;
	}
	
	public void set_Url(String Url){
		this.Url = Url;
	}
	
	public void set_ShopId(String ShopId){
		this.ShopId = ShopId;
	}
	
	public void set_MarkerId(String MarkerId){
		this.MarkerId = MarkerId;
	}
	
	public void set_ShopNameEng(String ShopNameEng){
		this.ShopNameEng = ShopNameEng;
	}
	
	public String get_id(){
		return  this.id;
	}
	
	public String get_name(){
		return this.name;
	}
	
	public String get_addr(){
		return this.addr;
	}
	
	public String get_tel(){
		return this.tel;
	}
	
	public String get_distance(){
		return this.distance;
	}
	/**
	 * Parses the stored distance as a float and formats it with one decimal: "12.345" becomes
	 * "12.3" and "0.96" becomes "1.0". An empty or non-numeric distance, such as the state after
	 * setChapterList, makes Float.valueOf throw NumberFormatException, and an empty string is
	 * returned. String.format uses the default locale, so some locales print a comma as the
	 * decimal separator.
	 */
	public String get_distance_f2(){
		float tmpDistance;
		String s="";
        try {
            tmpDistance = Float.valueOf(this.distance);
            s=String.format("%.1f",tmpDistance );
        } catch ( NumberFormatException ex){
        }
		return s;
	}
	
	public String get_CheckinRightFlag(){
		return this.CheckinRightFlag;
	}
	
	public String get_CheckInRightDistance(){
		return this.CheckInRightDistance;
	}
	
	public String get_lon(){
		return this.lon;
	}
	
	public String get_lat(){
		return this.lat;
	}

	public String get_LastCheckIn() {
		return this.LastCheckIn;
	}

	public String get_CheckinId() {
		return this.CheckinId;
	}
	
	public String get_Url() {
		return this.Url;
	}
	
	public String get_ShopId() {
		return this.ShopId;
	}
	
	public String get_MarkerId() {
		return this.MarkerId;
	}
	
	public String get_ShopNameEng() {
		return this.ShopNameEng;
	}
	
}
