/*
 * Holds one side-menu entry as three Strings, label, url and type, which are all "" by default.
 */
package olive.des.olive.model;

public class SideMenu {
    private String label,url,type;

    public SideMenu(){
        this.label = "";
        this.url = "";
        this.type = "";
    }

    /**
     * Arguments come url first, then label, then type, unlike the field order. Swapping them
     * silently mixes up the values.
     */
    public SideMenu(String url,String label,String type){
        set_label(label);
        set_url(url);
        set_type(type);
    }

    public void set_label(String label){
        this.label = label;
    }
    public void set_url(String url){
        this.url = url;
    }
    public void set_type(String type){
        this.type = type;
    }

    public String get_label(){
        return this.label;
    }
    public String get_url(){
        return this.url;
    }
    public String get_type(){
        return type;
    }
}
