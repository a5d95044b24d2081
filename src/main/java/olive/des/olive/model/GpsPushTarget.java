/*
 * Holds a location target from a JSON object. setGpsPushTarget reads Latitude, Longitude, Scope
 * and PromotionId, maps the literal text "null" to "", and stores each one as a String. The
 * coordinates are not converted to numbers or range-checked, so callers must parse them.
 */
package olive.des.olive.model;

import org.apache.commons.lang.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class GpsPushTarget {

    private String      Latitude,
                        Longitude,
                        Scope,
            PromotionId;

    public GpsPushTarget(){
        this.Latitude = "";
        this.Longitude = "";
        this.Scope = "";
        this.PromotionId = "";
    }

    /**
     * Every key is read before any field is set. A missing key throws a JSONException that is
     * printed and swallowed, leaving all four fields as they were, which is "" on a new object.
     */
    public void setGpsPushTarget(JSONObject data){
        try {
            String tmp_Latitude = data.getString("Latitude");
            if(StringUtils.equals(tmp_Latitude,"null")){tmp_Latitude = "";}

            String tmp_Longitude = data.getString("Longitude");
            if(StringUtils.equals(tmp_Longitude,"null")){tmp_Longitude = "";}

            String tmp_Scope = data.getString("Scope");
            if(StringUtils.equals(tmp_Scope,"null")){tmp_Scope = "";}

            String tmp_PromotionId = data.getString("PromotionId");
            if(StringUtils.equals(tmp_PromotionId,"null")){tmp_PromotionId = "";}

            set_Latitude(tmp_Latitude);
            set_Longitude(tmp_Longitude);
            set_Scope(tmp_Scope);
            set_PromotionId(tmp_PromotionId);
        }catch (JSONException e){
            e.printStackTrace();
        }
    }

    public void set_Latitude(String Latitude){
        this.Latitude = Latitude;
    }
    public void set_Longitude(String Longitude){
        this.Longitude = Longitude;
    }
    public void set_Scope(String Scope){
        this.Scope = Scope;
    }
    public void set_PromotionId(String PromotionId){
        this.PromotionId = PromotionId;
    }

    /**
     * Getters hand back the raw text, for example "35.68" for Latitude, with no numeric parsing.
     */
    public String get_Latitude(){return this.Latitude; }
    public String get_Longitude(){return this.Longitude; }
    public String get_Scope(){return this.Scope; }
    public String get_PromotionId(){return this.PromotionId; }
}
