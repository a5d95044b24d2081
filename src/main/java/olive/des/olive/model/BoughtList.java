/*
 * Holds one purchase record as six strings that setBought fills from a JSON object, with a plain
 * getter and setter for each. Every field starts as an empty string, and setBought never stores
 * null.
 */
package olive.des.olive.model;

import org.apache.commons.lang.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class BoughtList {

	private String id = "";
	private String shop_name = "";
	private String item_name = "";
	private String size = "";
	private String color = "";
	private String date = "";
	

	/**
	 * Reads GoodsNumber, BuyShop, Goods, Size, Color and BuyDate, with numbers returned as their
	 * text. A JSON null arrives from getString as the text "null" and is stored as an empty
	 * string.
	 */
	public void setBought(JSONObject data)
	{

		try {
			String tmp_id = data.getString("GoodsNumber");
            if(StringUtils.equals(tmp_id,"null")){
            	tmp_id = "";
            }
			
			String tmp_shop_name = data.getString("BuyShop");
            if(StringUtils.equals(tmp_shop_name,"null")){
            	tmp_shop_name = "";
            }
            
            String tmp_item_name = data.getString("Goods");
            if(StringUtils.equals(tmp_item_name,"null")){
            	tmp_item_name = "";
            }
            
            String tmp_size = data.getString("Size");
            if(StringUtils.equals(tmp_size,"null")){
            	tmp_size = "";
            }
            
            String tmp_color = data.getString("Color");
            if(StringUtils.equals(tmp_color,"null")){
            	tmp_color = "";
            }
            
            String tmp_date = data.getString("BuyDate");
            if(StringUtils.equals(tmp_date,"null")){
            	tmp_date = "";
            }
			
            // The setters run only after every key has been read, so a missing key throws before
            // any field changes and the record keeps its earlier values.
            set_id(tmp_id);
            set_shop_name(tmp_shop_name);
            set_item_name(tmp_item_name);
            set_size(tmp_size);
            set_color(tmp_color);
            set_date(tmp_date);
            
          
		} catch (JSONException e1) {
			// The parse error is only printed, so callers get no signal that the record was left
			// unfilled.
			e1.printStackTrace();
		}
			
			
					
	}
	
	
	public void set_id(String id){
		this.id = id;
	}
	
	public void set_shop_name(String shop_name){
		this.shop_name = shop_name;
	}
	
	public void set_item_name(String item_name){
		this.item_name = item_name;
	}
	
	public void set_size(String size){
		this.size = size;
	}
	
	public void set_color(String color){
		this.color = color;
	}
	
	public void set_date(String date){
		this.date = date;
	}
	
	
	public String get_id(){
		return  this.id;
	}
	
	public String get_shop_name(){
		return this.shop_name;
	}
	
	public String get_item_name(){
		return this.item_name;
	}
	
	public String get_size(){
		return this.size;
	}
	
	public String get_color(){
		return this.color;
	}
	
	public String get_date(){
		return this.date;
	}
	
	
	
}
