/*
 * Holds one points-history record from a JSON object. setPointList reads PointCd, AddDate, Point,
 * Description and AllPoint into five String fields, mapping the literal text "null" to "". A new
 * instance has every field "" until data is set.
 */
package olive.des.olive.model;

import org.apache.commons.lang.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class PointList {
    private String id,date,point,point_type,point_sum;

    public PointList(){
        this.id = "";
        this.date = "";
        this.point = "";
        this.point_type = "";
        this.point_sum = "";
    }

    /**
     * Every key is read before any setter is called. A missing key raises a JSONException that is
     * printed and swallowed, and no field changes.
     */
    public void setPointList(JSONObject data){
        try {
            String tmp_id = data.getString("PointCd");
            if(StringUtils.equals(tmp_id,"null")) tmp_id = "";

            String tmp_date = data.getString("AddDate");
            if(StringUtils.equals(tmp_date,"null")) tmp_date = "";

            String tmp_point = data.getString("Point");
            if(StringUtils.equals(tmp_point,"null")) tmp_point = "";

            String tmp_point_type = data.getString("Description");
            if(StringUtils.equals(tmp_point_type,"null")) tmp_point_type = "";

            String tmp_point_sum = data.getString("AllPoint");
            if(StringUtils.equals(tmp_point_sum,"null")) tmp_point_sum = "";

            set_id(tmp_id);
            set_date(tmp_date);
            set_point(tmp_point);
            set_point_type(tmp_point_type);
            set_point_sum(tmp_point_sum);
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
    public void set_point(String point){
        this.point = point;
    }
    public void set_point_type(String point_type){
        this.point_type = point_type;
    }
    public void set_point_sum(String point_sum){
        this.point_sum = point_sum;
    }

    public String get_id(){
        return this.id;
    }
    public String get_date(){
        return this.date;
    }
    /**
     * Point values stay as text, so callers that add or compare them must parse them. "" marks a
     * value that was "null" or was never set.
     */
    public String get_point(){
        return this.point;
    }
    public String get_point_type(){
        return this.point_type;
    }
    public String get_point_sum(){
        return this.point_sum;
    }
}
