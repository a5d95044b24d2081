/*
 * Holds one item entry parsed from a JSON object, and every field, the image array included, is
 * kept as a String. setCoordinateList copies the name, text, EC URL, image count, image array and
 * Next/Before values, turning the literal text "null" into "". The first image's URL becomes the
 * thumbnail. getImageUrl parses the stored array text again on each call. Fields are written one
 * by one as they are read, so a JSONException part way leaves earlier fields updated and later
 * ones at their old values.
 */
package olive.des.olive.model;

import java.io.Serializable;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CoordinateList implements Serializable {

    private static final long serialVersionUID = 1L;

    private String itemName;
    private String itemText;
    private String ecURL;
    private String imageCount;
    private String imageUrl;
    private String next;
    private String before;
    private String thumbnailImageUrl;

    public CoordinateList() {
        itemName = "";
        itemText = "";
        ecURL = "";
        imageCount = "";
        // Starts as "[]" so getImageUrl parses to an empty array before any data is set.
        imageUrl = "[]";
        next = "";
        before = "";
        thumbnailImageUrl = "";
    }

    /**
     * Needs the keys ItemName, ItemText, ECURL, image_count, Next and Before. A missing key
     * throws, the exception is printed and swallowed, and the rest of the method is skipped.
     */
    public void setCoordinateList(JSONObject data) {
        try {
            if (StringUtils.equals(data.getString("ItemName"), "null")) {
                setItemName("");
            } else {
                setItemName(data.getString("ItemName"));
            }

            if (StringUtils.equals(data.getString("ItemText"), "null")) {
                setItemText("");
            } else {
                setItemText(data.getString("ItemText"));
            }

            if (StringUtils.equals(data.getString("ECURL"), "null")) {
                setEcURL("");
            } else {
                setEcURL(data.getString("ECURL"));
            }

            if (StringUtils.equals(data.getString("image_count"), "null")) {
                setImageCount("");
            } else {
                setImageCount(data.getString("image_count"));
            }

            // Any count other than "0" or none needs an ImageUrl array whose first entry has a URL.
            // An empty array throws here, so Next and Before are not read.
            if (StringUtils.equals(this.getImageCount(), "0") ||
                    StringUtils.equals(this.getImageCount(), "")) {
                // With count "0" or "", the thumbnail keeps whatever it held before, which is ""
                // on a new object.
                setImageUrl(new JSONArray());
            } else {
                setImageUrl(data.getJSONArray("ImageUrl"));

                // Example: image_count "3" with ImageUrl [{"URL":"a.jpg"},{"URL":"b.jpg"}] gives
                // thumbnail "a.jpg". The count is not checked against the array length.
                JSONObject tmp = this.getImageUrl().getJSONObject(0);
                String tmpUrl = tmp.getString("URL");
                setThumbnailImageUrl(tmpUrl);
            }

            if (StringUtils.equals(data.getString("Next"), "null")) {
                setNext("");
            } else {
                setNext(data.getString("Next"));
            }

            if (StringUtils.equals(data.getString("Before"), "null")) {
                setBefore("");
            } else {
                setBefore(data.getString("Before"));
            }


        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String getItemName() {
        return itemName;
    }

    public void setItemName(String itemName) {
        this.itemName = itemName;
    }

    public String getItemText() {
        return itemText;
    }

    public void setItemText(String itemText) {
        this.itemText = itemText;
    }

    public String getEcURL() {
        return ecURL;
    }

    public void setEcURL(String ecURL) {
        this.ecURL = ecURL;
    }

    public String getImageCount() {
        return imageCount;
    }

    public void setImageCount(String imageCount) {
        this.imageCount = imageCount;
    }

    /**
     * Each call returns a freshly parsed array, so edits to the result never reach the stored
     * text. Text that fails to parse yields an empty array.
     */
    public JSONArray getImageUrl() {
        JSONArray array;
        try {
            array = new JSONArray(imageUrl);
        } catch (JSONException e) {
            e.printStackTrace();
            array = new JSONArray();
        }
        return array;
    }

    public void setImageUrl(JSONArray imageUrl) {
        // Only the JSON text is kept, so later edits to the passed array are not seen here.
        this.imageUrl = imageUrl.toString();
    }

    public String getNext() {
        return next;
    }

    public void setNext(String next) {
        this.next = next;
    }

    public String getBefore() {
        return before;
    }

    public void setBefore(String before) {
        this.before = before;
    }

    public String getThumbnailImageUrl() {
        return thumbnailImageUrl;
    }

    public void setThumbnailImageUrl(String thumbnailImageUrl) {
        this.thumbnailImageUrl = thumbnailImageUrl;
    }
}
