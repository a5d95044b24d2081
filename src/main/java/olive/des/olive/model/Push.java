/*
 * Holds one push message parsed from a JSON object with the lowercase keys id, date, title and
 * detail. The literal text "null" becomes "" before each value is stored as a String.
 */
package olive.des.olive.model;

import org.apache.commons.lang.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class Push {

    private String id;
    private String date;
    private String title;
    private String detail;

    public Push(){
        this.id = "";
        this.date = "";
        this.title = "";
        this.detail = "";
    }

    /**
     * All four keys are read before any field is written. A missing key leaves the object
     * unchanged after the JSONException is printed and swallowed.
     */
    public void setPush(JSONObject data){
        try {
            String tmp_id = data.getString("id");
            if(StringUtils.equals(tmp_id,"null")){tmp_id = "";}

            String tmp_date = data.getString("date");
            if(StringUtils.equals(tmp_date,"null")){tmp_date = "";}

            String tmp_title = data.getString("title");
            if(StringUtils.equals(tmp_title,"null")){tmp_title = "";}

            String tmp_detail = data.getString("detail");
            if(StringUtils.equals(tmp_detail,"null")){tmp_detail = "";}

            set_id(tmp_id);
            set_date(tmp_date);
            set_title(tmp_title);
            set_detail(tmp_detail);
        }catch (JSONException e){
            e.printStackTrace();
        }
    }

    public void set_id(String id){
        this.id = id;
    }
    public void set_date(String date){
        this.date = date;
    }
    public void set_title(String title){
        this.title = title;
    }
    public void set_detail(String detail){
        this.detail = detail;
    }

    public String get_id(){
        return this.id;
    }
    public String get_date(){
        return this.date;
    }
    public String get_title(){
        return this.title;
    }
    /**
     * Returns detail exactly as stored, with no tag stripping or formatting.
     */
    public String get_detail(){
        return this.detail;
    }
}
