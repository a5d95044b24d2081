/*
 * Holds one news or promotion entry parsed from a JSON object into Strings, mapping the literal
 * text "null" to "". Six keys are required, while LinkUrl is optional. get_detail_nonhtml derives
 * a plain-text form of the stored detail on each call without changing it.
 */
package olive.des.olive.model;

import org.apache.commons.lang.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class NewsList {
    private String id,img,date,title,detail,type,linkUrl;

    public NewsList(){
        this.id = "";
        this.img = "";
        this.date = "";
        this.title = "";
        this.detail = "";
        this.type = "";
        this.linkUrl = "";
    }

    /**
     * Values go to locals and are set only after every required key has been read. A missing
     * required key therefore leaves all fields unchanged once the exception is printed.
     */
    public void setNewList(JSONObject data){
        try {
            String tmp_link = "";

            String tmp_id = data.getString("PromotionId");
            if(StringUtils.equals(tmp_id,"null")){tmp_id = "";}

            String tmp_img = data.getString("ImageUrl");
            if(StringUtils.equals(tmp_img,"null")){tmp_img = "";}

            String tmp_date = data.getString("NotificationDate");
            if(StringUtils.equals(tmp_date,"null")){tmp_date = "";}

            String tmp_title = data.getString("Title");
            if(StringUtils.equals(tmp_title,"null")){tmp_title = "";}

            String tmp_detail = data.getString("Text");
            if(StringUtils.equals(tmp_detail,"null")){tmp_detail = "";}

            String tmp_type = data.getString("PromotionType");
            if(StringUtils.equals(tmp_type,"null")){tmp_type = "";}

            // When LinkUrl is absent, the link stays "" instead of throwing.
            if(data.has("LinkUrl")){
                tmp_link = data.getString("LinkUrl");
                if(StringUtils.equals(tmp_link,"null")){tmp_link = "";}
            }

            set_id(tmp_id);
            set_img(tmp_img);
            set_date(tmp_date);
            set_title(tmp_title);
            set_detail(tmp_detail);
            set_type(tmp_type);
            setLinkUrl(tmp_link);
        }catch (JSONException e){
            e.printStackTrace();
        }
    }

    public void set_id(String id){
        this.id = id;
    }
    public void set_img(String img){
        this.img = img;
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
    public void set_type(String type){
        this.type = type;
    }

    public String get_id(){
        return this.id;
    }
    public String get_img(){
        return this.img;
    }
    public String get_date(){
        return this.date;
    }
    public String get_title(){
        return this.title;
    }
    public String get_detail(){
        return this.detail;
    }
    public String get_detail_nonhtml(){
        // Each "<br>" is replaced with a newline, then every other tag with a space, and the lazy
        // pattern ends at the first ">". Example: "Sale<br><b>50%</b>" becomes "Sale\n 50% ".
        // Variants such as "<br/>" become a space. A tag that spans a line break is not removed,
        // because "." does not match newlines.
        return this.detail.replaceAll("<br>", "\n").replaceAll("<.+?>", " ");
    }
    public String get_type(){
        return this.type;
    }
    public String getLinkUrl(){
        return linkUrl;
    }
    public void setLinkUrl(String linkUrl){
        this.linkUrl=linkUrl;
    }
}
