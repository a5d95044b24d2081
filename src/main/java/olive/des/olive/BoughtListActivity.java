/*
 * Shows the member's purchase history as a paged list that loads another page when it is scrolled
 * to its end. Reaching the end sets mNowApi to "getBoughtList" and starts a login check.
 * afterCheckLoginMaster then sends the request through CallApiForGetBoughtList, and callAPIFinish
 * hands the returned Data array to afterApiForGetBoughtList, which appends the rows and clears
 * mNowApi. sLoadingFlag and mNowApi together keep one request in flight, and the rows live in a
 * static list that the adapter reads.
 */
package olive.des.olive;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import olive.des.olive.asynctask.CallAPIAsyncTask;
import olive.des.olive.model.BoughtList;
import olive.des.olive.model.ErrorInfo;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BoughtListActivity extends AsMasterActivity {
	
	/**
	 * Cached row views, stored in each row's tag so that recycled rows skip findViewById.
	 */
	static class BoughtViewHolder {
	    TextView mTvShopName;
	    TextView mTvItemName;
	    TextView mTvSizeColor;
	    TextView mTvId;
	    TextView mTvDate;
	}
	
	private class BoughtAdapter extends BaseAdapter {
	    @Override
	    public int getCount() {
	        return BoughtListActivity.mBoughtDataList.size();
	    }
	 
	    @Override
	    public Object getItem(int position) {
	        return BoughtListActivity.mBoughtDataList.get(position);
	    }
	 
	    @Override
	    public long getItemId(int position) {
	        // Rows have no stable id, so every row reports 0.
	        return 0;
	    }
	 
	    /**
	     * ListView wraps this adapter to add the header and footer, so position counts data rows
	     * only; a null convertView means a new row is inflated and its holder is attached.
	     */
	    @Override
	    public View getView(int position, View convertView, ViewGroup parent) {
	        BoughtViewHolder holder;
	        View v = convertView;
	 
	        if (v == null) {
	            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	            v = inflater.inflate(R.layout.layout_listview_bought, null);
	 
	            holder = new BoughtViewHolder();
	            holder.mTvDate = (TextView) v.findViewById(R.id.tv_date);
	            holder.mTvShopName= (TextView) v.findViewById(R.id.tv_shop_name);
	            holder.mTvItemName = (TextView) v.findViewById(R.id.tv_item_name);
	            holder.mTvSizeColor = (TextView) v.findViewById(R.id.tv_size_color);
	            holder.mTvId = (TextView) v.findViewById(R.id.tv_id);
	 
	            v.setTag(holder);
	        } else {
	            holder = (BoughtViewHolder) v.getTag();
	        }
	 
	        BoughtList tmpBought = (BoughtList) getItem(position);
	        holder.mTvDate.setText(tmpBought.get_date());
	        holder.mTvShopName.setText(tmpBought.get_shop_name());
	        holder.mTvItemName.setText(tmpBought.get_item_name());
	        holder.mTvSizeColor.setText("color:" + tmpBought.get_color() + "  size:"+tmpBought.get_size());
	        holder.mTvId.setText(tmpBought.get_id());
	 
	        return v;
	    }	
	}

	private ListView mLvBoughtList;
	/**
	 * Next page number to request; it starts at 1 and advances with every request sent.
	 */
	private int page = 1;
	/**
	 * Name of the API waiting for the login check or its response; empty means no request is
	 * pending.
	 */
	private String mNowApi = "";
	/**
	 * Set while a page is loading; it stays set after a short page, which stops further loading.
	 */
	private boolean sLoadingFlag = false;
	
	/**
	 * Static, so the list and the adapter outlive this instance; onCreate clears the list and
	 * replaces the adapter.
	 */
	static BoughtAdapter mBoughtAdapter;
	static List<BoughtList> mBoughtDataList = new ArrayList<BoughtList>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bought_list);
		// The static list may still hold rows from an earlier instance, so it is emptied before
		// the new adapter is attached.
		mBoughtDataList.clear();
		setPulicHeader(1, "PUSH LIST", 1);
		mLvBoughtList = (ListView) findViewById(R.id.lv_bought_list);
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = inflater.inflate(R.layout.layout_listview_bought_header, null);
        mLvBoughtList.addHeaderView(v);
        View footer = inflater.inflate(R.layout.layout_listview_footer, null);
        mLvBoughtList.addFooterView(footer);
		mBoughtAdapter = new BoughtAdapter();
		mLvBoughtList.setAdapter(mBoughtAdapter);
		mLvBoughtList.setOnScrollListener(new AbsListView.OnScrollListener() {
		    @Override
		    public void onScrollStateChanged(AbsListView listView, int scrollState) {
		    }
		 
		    @Override
		    public void onScroll(AbsListView listView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		    	boolean isLastItemVisible = false;
		        // totalItemCount includes the header and footer: with 10 rows there are 12 items,
		        // and a first visible item of 5 plus 7 visible gives 12, so the footer is on
		        // screen.
		        if (totalItemCount == firstVisibleItem + visibleItemCount) {
		        	isLastItemVisible = true;
		        }
		        Log.d("","isLastItemVisible="+isLastItemVisible+"/sLoadingFlag"+sLoadingFlag+"/mNowApi"+mNowApi);
		        // load the next page when the end of the list is reached and no request is running
		        if (isLastItemVisible && (!sLoadingFlag) && StringUtils.equals("", mNowApi)) {
		        	sLoadingFlag = true;
		        	mNowApi = "getBoughtList";
		        	showProcessDialog();
		        	resetASMasterApiStatus();
		            checkLoginStatus();
		        }
		        
		    }
		});
		setLandBarcodeArea();
		// mNowApi is still empty here, so this login check makes afterCheckLoginMaster start no
		// request; loading begins from the scroll listener.
		resetASMasterApiStatus();
        checkLoginStatus();
	}

	@Override
	protected void onResume() {
		super.onResume();
		setRankAction();
		setPublicFooter(0);
	}

	private void showProcessDialog() {
		showProcessDialog(this, "", "");
	}
	
	@Override
	public void onClick(View v) {
		// Clicks go to the shared header, menu and footer handlers.
		getPublicHeaderEvent(v, 1, 1);
		getPublicMenuEvent(v);
		getPublicFooterEvent(v, 1);
	}

	@Override
	public void afterCheckLoginMaster(int status) {
		super.afterCheckLoginMaster(status);
		// Status 1 runs the pending API named in mNowApi, and any other positive status logs out;
		// zero or below does nothing beyond the superclass.
		if (status > 0) {
	        if (status == 1) {
	        	resetASMasterApiStatus();
	        	switch (mNowApi) {
				case "getBoughtList":
					CallApiForGetBoughtList();
					break;

				default:
					break;
				}
	        } else {
	            resetASMasterApiStatus();
	            doLogoutbyError();
	        }
	    }
	}

	@Override
	public void setRankAction() {
		super.setRankAction();
		String rank = getRankFromSp();
		switch (rank) {
		case "00":
		case "01":
		case "02":
		case "04":
		default:
			
			break;
		}
	}

	private void CallApiForGetBoughtList() {
		// Posts to getApiPath() plus "Form", with the request JSON (after addCommonParameter) in
		// the key parameter; the response comes back through callAPIFinish with the API name as
		// its tag.
		String apiUrlHead = getApiPath() + "Form";
		Map<String, String> params = getBaseParams();
		JSONObject jo = new JSONObject();
		try {
			jo.put("action", getResources().getString(R.string.API_NAME_GET_BUY_LIST));
			jo.put("MemberNumber", getUserID());
			jo.put("Limit", getResources().getInteger(R.integer.pageLimit));
			jo.put("Page", page);
			params.put("key", addCommonParameter(jo).toString());
			CallAPIAsyncTask caa = new CallAPIAsyncTask(this,getResources().getString(R.string.API_NAME_GET_BUY_LIST),getApplicationContext());
			caa.setAPIParams(params);
			// page advances before the task runs, so the first call sends Page 1 and leaves page
			// at 2 whether or not the request succeeds.
			page++;
			caa.execute(apiUrlHead);
		} catch (Resources.NotFoundException | JSONException e) {
			// On a missing resource or a JSON error no request is sent and page is unchanged,
			// while mNowApi and sLoadingFlag stay set.
			e.printStackTrace();
		}
	}

	private void afterApiForGetBoughtList(JSONArray ja) throws JSONException {
		Log.d("astest","astest"+ja);
		// Each array element becomes one BoughtList appended after the existing rows, so pages
		// accumulate in request order.
		for(int i=0; i<ja.length(); i++){
			BoughtList item = new BoughtList();
			JSONObject jo = ja.getJSONObject(i);
			item.setBought(jo);
			mBoughtDataList.add(item);
		}
		mBoughtAdapter.notifyDataSetChanged();
		// a full page means more data may follow
		if(ja.length() == getResources().getInteger(R.integer.pageLimit)){
			sLoadingFlag = false;
		}
		
		mNowApi = "";
		dismissProcessDialog();
	}
	
	@Override
	public void callAPIFinish(String tag, JSONObject result,
			List<ErrorInfo> error) {
		String title = "エラー";
		String message = "";
		boolean toOfflineFlag = false;
		try {
	        // Success needs no errors, a non-null result, Result equal to "true", a Data value and
	        // the buy-list tag; when Result is present but any other condition fails, a network
	        // error alert is shown.
	        if ((error.size()==0) && (result != null)) {
	            if (!result.isNull("Result")) {
	                if (StringUtils.equals("true", result.getString("Result"))) {
	                    if (!result.isNull("Data")) {
	                    	if(StringUtils.equals(getResources().getString(R.string.API_NAME_GET_BUY_LIST), tag)){
	                    		afterApiForGetBoughtList(result.getJSONArray("Data"));
	                    	}else {
	                    		message = "ネットワークエラーが発生しました";
	                    		dismissProcessDialog();
	                    		showAlertDialog(this, title, message);
	                    	}
	                    }else{
	                    	message = "ネットワークエラーが発生しました";
	                    	dismissProcessDialog();
	                        showAlertDialog(this, title, message);
	                    }
	                }else{
	                	message = "ネットワークエラーが発生しました";
	                	dismissProcessDialog();
	                    showAlertDialog(this, title, message);
	                }
	            }
	        } else if (error.size() != 0) {
	                // Messages are joined by newlines, and a blank code adds the generic network
	                // text; code "000" switches to offline mode, as does a sysError key in result.
	                for (int i = 0; i < error.size(); i++) {
	                    ErrorInfo tmpError = error.get(i);
	                    if (i != 0) {
	                        message += "\n";
	                    }
	                    if (tmpError.getCode() == null || tmpError.getCode().isEmpty()) {
	                        message += "ネットワークエラーが発生しました";
	                    } else {
	                        if (StringUtils.equals("000", tmpError.getCode())) {
	                            toOfflineFlag = true;
	                        }
	                        message += tmpError.getMessage();
	                    }
	                }
	                dismissProcessDialog();
	                if (toOfflineFlag) {
	                    intentToOffline();
	                } else {
	                    if (!result.has("sysError")) {
	                        showAlertDialog(this, title, message);
	                    } else {
	                        intentToOffline();
	                    }
	                }
	        } else {
	        	message = "ネットワークエラーが発生しました";
	        	dismissProcessDialog();
	            showAlertDialog(this, title, message);
	        }
            
            
        } catch (Exception e) {
        	// Any exception, including a JSON error while rows are appended, ends here in the
        	// generic alert.
        	message = "ネットワークエラーが発生しました";
        	dismissProcessDialog();
            showAlertDialog(this, title, message);
        }
	}
	
}
