/*
 * Looks up entries of an ArrayClass array by one of their fields (order, name or value) and
 * returns another field; getSexArray also builds a fixed two-entry array. Each lookup scans the
 * whole array without stopping. When several entries match, the last one wins. When none match,
 * order lookups return -1 and name or value lookups return an empty string.
 */
package olive.des.olive.util;

import olive.des.olive.model.ArrayClass;

public class ArrayMaster {

	private ArrayClass[] mSexArray;

	public int getOrderByValue(ArrayClass[] ac,String tmpValue){
		int order = -1;
		for(int i = 0;i<ac.length;i++){
			if(ac[i].getValue().equals(tmpValue)){
				order = ac[i].getOrder();
			}
		}
		return order;
	}

    public int getOrderByName(ArrayClass[] ac,String tmpName){
		int order = -1;
		for(int i = 0;i<ac.length;i++){
			if(ac[i].getName().equals(tmpName)){
				order = ac[i].getOrder();
			}
		}
		return order;
	}

	public String getNameByValue(ArrayClass[] ac,String tmpValue){
		String Name = "";
		for(int i = 0;i<ac.length;i++){
			if(ac[i].getValue().equals(tmpValue)){
				Name = ac[i].getName();
			}
		}
		return Name;
	}

	public String getNameByOrder(ArrayClass[] ac,int tmpOrder){
		String Name = "";
		for(int i = 0;i<ac.length;i++){
			if(ac[i].getOrder()==tmpOrder){
				Name = ac[i].getName();
			}
		}
		return Name;
	}

	public String getValueByName(ArrayClass[] ac,String tmpName){
		String Value = "";
		for(int i = 0;i<ac.length;i++){
			if(ac[i].getName().equals(tmpName)){
				Value = ac[i].getValue();
			}
		}
		return Value;
	}

	public String getValueByOrder(ArrayClass[] ac,int tmpOrder){
		String Value = "";
		for(int i = 0;i<ac.length;i++){
			if(ac[i].getOrder() == tmpOrder){
				Value = ac[i].getValue();
			}
		}
		return Value;
	}

    /**
     * Returns the names in array order, one per entry, so index i of the list maps straight back
     * to ac[i].
     */
    public String[] getStringListByArrayClass(ArrayClass[] ac){
        String[] tmpList = new String[ac.length];
        for (int i=0;i< ac.length;i++){
            tmpList[i] = ac[i].getName();
        }
        return tmpList;
    }

	/**
	 * Builds a new array on every call, so each caller of getSexArray gets a fresh array rather
	 * than one handed out earlier.
	 */
	private void setSexArray(){
		mSexArray = new ArrayClass[2];
		mSexArray[0] = new ArrayClass(0,"男性","00");
		mSexArray[1] = new ArrayClass(1,"女性","10");
	}

	public ArrayClass[] getSexArray(){
		setSexArray();
		return mSexArray;
	}

}
