/*
 * Holds one coupon record from a JSON object as five Strings, all "" on a new instance.
 * setCouponList reads PointCouponId, ExpireDATE, Price, DestNm and CouponNm, maps the literal text
 * "null" to "", and stores the values through the underscore setters.
 */
package olive.des.olive.model;

import org.apache.commons.lang.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class CouponList {
    private String id,date,point,shop_name,coupon_type;

    public CouponList(){
        this.id = "";
        this.date = "";
        this.point = "";
        this.shop_name = "";
        this.coupon_type = "";
    }

    /**
     * All five values are read into locals before any setter runs. If any key is missing, the
     * JSONException is printed and swallowed and the object keeps all its previous values rather
     * than a mix.
     */
    public void setCouponList(JSONObject data){
        try {
            String tmp_id = data.getString("PointCouponId");
            if(StringUtils.equals(tmp_id,"null")) tmp_id = "";

            String tmp_date = data.getString("ExpireDATE");
            if(StringUtils.equals(tmp_date,"null")) tmp_date = "";

            String tmp_point = data.getString("Price");
            if(StringUtils.equals(tmp_point,"null")) tmp_point = "";

            String tmp_shop_name = data.getString("DestNm");
            if(StringUtils.equals(tmp_shop_name,"null")) tmp_shop_name = "";

            String tmp_coupon_type = data.getString("CouponNm");
            if(StringUtils.equals(tmp_coupon_type,"null")) tmp_coupon_type = "";

            set_id(tmp_id);
            set_date(tmp_date);
            set_point(tmp_point);
            set_shop_name(tmp_shop_name);
            set_coupon_type(tmp_coupon_type);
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
    public void set_shop_name(String shop_name){
        this.shop_name = shop_name;
    }
    public void set_coupon_type(String coupon_type){
        this.coupon_type = coupon_type;
    }

    /**
     * Getters return the stored Strings unchanged. Values such as the date and price are never
     * parsed or checked here.
     */
    public String get_id(){
        return this.id;
    }
    public String get_date(){
        return this.date;
    }
    public String get_point(){
        return this.point;
    }
    public String get_shop_name(){
        return this.shop_name;
    }
    public String get_coupon_type(){
        return this.coupon_type;
    }
}
