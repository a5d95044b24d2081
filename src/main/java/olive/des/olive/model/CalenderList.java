/*
 * Holds one calendar entry as seven strings that setCalenderList fills from a JSON object: year,
 * month, day, day of week, two image URLs and text. Each has a getter and setter. Fields start
 * empty, and values are kept as text with no date or URL checking.
 */
package olive.des.olive.model;

import org.apache.commons.lang.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class CalenderList {

	
	private String Year = "";
	private String Month = "";
	private String Day = "";
	private String DayOfWeek = "";
	private String ImageUrl = "";
	private String ListImageUrl = "";
	private String Text = "";
	
	

	/**
	 * Reads the keys Year, Month, Day, Dayofweek, ImageUrl, ListImageUrl and Text in that order. A
	 * JSON null comes back from getString as "null" and is stored as an empty string.
	 */
	public void setCalenderList(JSONObject data)
	{

		try {

			String tmp_Year = data.getString("Year");
            if(StringUtils.equals(tmp_Year,"null")){
            	tmp_Year = "";
            }
            // Each value is stored as soon as it is read, so a missing key partway through leaves
            // the earlier fields updated and the later ones unchanged.
            set_Year(tmp_Year);
			
			String tmp_Month = data.getString("Month");
            if(StringUtils.equals(tmp_Month,"null")){
            	tmp_Month = "";
            }
            set_Month(tmp_Month);
            
            String tmp_Day = data.getString("Day");
            if(StringUtils.equals(tmp_Day,"null")){
            	tmp_Day = "";
            }
            set_Day(tmp_Day);
            
            String tmp_DayOfWeek = data.getString("Dayofweek");
            if(StringUtils.equals(tmp_DayOfWeek,"null")){
            	tmp_DayOfWeek = "";
            }
            set_DayOfWeek(tmp_DayOfWeek);
            
            String tmp_ImageUrl = data.getString("ImageUrl");
            if(StringUtils.equals(tmp_ImageUrl,"null")){
            	tmp_ImageUrl = "";
            }
            set_ImageUrl(tmp_ImageUrl);
            
            String tmp_ListImageUrl = data.getString("ListImageUrl");
            if(StringUtils.equals(tmp_ListImageUrl,"null")){
            	tmp_ListImageUrl = "";
            }
            set_ListImageUrl(tmp_ListImageUrl);
            String tmp_Text = data.getString("Text");
            if(StringUtils.equals(tmp_Text,"null")){
            	tmp_Text = "";
            }
            set_Text(tmp_Text);
          
		}catch (JSONException e1) {
			// The failure is only printed, so callers cannot tell a partly filled entry from a
			// full one.
			e1.printStackTrace();
		}
	
	
					
	}
	
	public void set_Year(String Year){
		this.Year = Year;
	}
	
	public void set_Month(String Month){
		this.Month = Month;
	}
	
	public void set_Day(String Day){
		this.Day = Day;
	}
	
	public void set_DayOfWeek(String DayOfWeek){
		this.DayOfWeek = DayOfWeek;
	}
	
	public void set_ImageUrl(String ImageUrl){
		this.ImageUrl = ImageUrl;
	}
	
	public void set_ListImageUrl(String ListImageUrl){
		this.ListImageUrl = ListImageUrl;
	}
	
	public void set_Text(String Text){
		this.Text = Text;
	}
	
	
	public String get_Year(){
		return  this.Year;
	}
	
	public String get_Month(){
		return this.Month;
	}
	
	public String get_Day(){
		return this.Day;
	}
	
	public String get_DayOfWeek(){
		return this.DayOfWeek;
	}
	
	public String get_ImageUrl(){
		return this.ImageUrl;
	}
	
	public String get_ListImageUrl(){
		return this.ListImageUrl;
	}
	
	/**
	 * Unlike the other getters, this one has no underscore in its name.
	 */
	public String getText(){
		return this.Text;
	}
	
	
	
}
