package olive.des.olive.model;

/**
 * One choice of a selection list: its order in the list, the name shown and the value sent.
 */
public class ArrayClass {
    private final int order;
    private final String name,value;

    public ArrayClass(int order,String name,String value){
        this.order = order;
        this.name = name;
        this.value = value;
    }

    public int getOrder(){
        return this.order;
    }
    public String getName(){
        return this.name;
    }
    public String getValue(){
        return this.value;
    }
}
