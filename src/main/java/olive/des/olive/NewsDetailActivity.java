/*
 * Shows the detail screen of one promotion, identified by the "id" extra of the launching intent.
 * Once afterCheckLoginMaster receives status 1, it requests the detail from the server through
 * CallAPIAsyncTask. callAPIFinish routes each response by its tag, either to the detail handler,
 * which fills the text views, the coupon area and an image ViewFlipper, or to the coupon handler,
 * which marks the coupon as used. Flings on the scroll view and taps on the dot row share the
 * 1-based now_page and contents_count, and updateViewFlipperButton redraws the dots from those two
 * fields. A confirmation dialog always comes before the coupon-use request.
 */
package olive.des.olive;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.URLUtil;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import java.util.List;
import java.util.Map;

import olive.des.olive.asynctask.CallAPIAsyncTask;
import olive.des.olive.model.ErrorInfo;
import olive.des.olive.widget.ImageLoader;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewsDetailActivity extends AsMasterActivity {
	private static final String LOG_TAG = "NEWS DETAIL";
	private String mId;
	private TextView mTvDate;
	private TextView mTvPrice;
	private TextView mTvTitle;
	private TextView mTvDetail;
	private ViewFlipper mVfFlipper;
	private GestureDetector mGestureDetector;
	private RelativeLayout mCouponView;
	private TextView mCouponText;
	Animation inFromRightAnimation;
	Animation inFromLeftAnimation;
	Animation outToRightAnimation;
	Animation outToLeftAnimation;
	float x_total = 0;
	float y_total = 0;
	/*ビューフリッパーが何枚目を表示しているのか管理する変数、開いた際は1ページ目が表示されるため1を指定*/
	private int now_page = 1;
	/*画像の枚数自体 何枚あるのか管理する変数*/
	private int contents_count = 0;
	/**
	 * Prefix of each dot's tag, so dot i is tagged tagbase + i; updateViewFlipperButton finds the
	 * dots again with the same prefix.
	 */
	final String tagbase = "ViewFlipperButton";


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_news_detail);
		setPulicHeader(2, "NewsList", 1);

		Intent intent = getIntent();
		// The launching intent must carry an "id" extra; this value is sent as PromotionId in both
		// the detail request and the coupon-use request.
		mId = intent.getExtras().getString("id");

		mTvDate = (TextView)findViewById(R.id.tv_date);
		mTvTitle = (TextView)findViewById(R.id.tv_title_c);
		mTvPrice = (TextView)findViewById(R.id.tv_price);
		mTvDetail = (TextView)findViewById(R.id.tv_detail);
		mCouponText = (TextView)findViewById(R.id.coupon_area_text);
		mCouponView = (RelativeLayout)findViewById(R.id.coupon_area);
		mCouponView.setOnClickListener(this);

		// URLをタップするとブラウザが起動するようにする
		mTvDetail.setMovementMethod( LinkMovementMethod.getInstance() );

		//リスト画像表示と左右スワイプ用のViewFlipperです
		mVfFlipper = (ViewFlipper)findViewById(R.id.flipper);

		ScrollView scrollview = (ScrollView)findViewById(R.id.scrollview);
		// Every touch is passed to the gesture detector, and the listener returns false so the
		// ScrollView still scrolls vertically while horizontal flings are detected alongside.
		// mGestureDetector is assigned a few lines below, still inside onCreate, before any touch
		// can arrive.
		scrollview.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				//フィリックしたかどうかを判定する (左右)
				mGestureDetector.onTouchEvent(event);
				return false;
			}
		});

		mGestureDetector = new GestureDetector(this, mOnGestureListener);
		// Must run before any fling or dot tap, because both hand these animations to the flipper.
		setAnimations();

		this.resetASMasterApiStatus();
		// The detail request is not started here; it starts from afterCheckLoginMaster when the
		// login check reports status 1.
		this.checkLoginStatus();

		this.setLandBarcodeArea();
	}

	@Override
    protected void onResume() {
    	super.onResume();
		this.setRankAction();
		setPublicFooter(3);
	}

	@Override
	public void afterCheckLoginMaster(int loginSts) {
		super.afterCheckLoginMaster(loginSts);
        // Status 1 loads the detail, any other positive status logs out, and zero or a negative
        // status does nothing beyond the super call.
        if (loginSts > 0) {
            if (loginSts == 1) {
            	this.resetASMasterApiStatus();
                this.CallApiForGetNewsDetail();
            } else {
       			this.resetASMasterApiStatus();
       			doLogoutbyError();
            }
        }
	}

	@Override
	public void onClick(View v) {
		// Every click is first offered to the shared header, footer and menu handlers; the coupon
		// dialog below only opens when the clicked view is the coupon area.
		this.getPublicHeaderEvent(v, 0, 1);
		this.getPublicFooterEvent(v,1);
		this.getPublicMenuEvent(v);

		//クーポン確認ダイアログを出す
		if (v == mCouponView) {
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
			//ダイアログ内容設定 タイトル：確認 メッセージ：注意文
			alertDialogBuilder.setTitle("確認");
			alertDialogBuilder.setMessage("一度使用済になると再利用できません。スタッフに提示してください。");
			// The positive button is labelled as cancel and only closes the dialog; the negative
			// "use" button sends the request. setCancelable(true) lets the back key close the
			// dialog without using the coupon.
			alertDialogBuilder.setPositiveButton("キャンセル", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					//クーポン画面に戻る
				}
			});

			alertDialogBuilder.setNegativeButton("使用", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					//クーポン使用時の処理を実行
					CallApiForUseCoupon();
				}
			});

			alertDialogBuilder.setCancelable(true);
			AlertDialog alertDialog = alertDialogBuilder.create();
            alertDialog.show();
		}
	}

	@Override
	public void setRankAction() {
		super.setRankAction();
		String rank = this.getRankFromSp();
		switch (rank) {
		case "00":
			break;
		case "01":
			break;
		case "02":
			break;
		case "04":
			break;
		default:
			break;
		}
	}

	/**
	 * Opens the progress dialog, which is dismissed by afterApiForUseCoupon or by the error paths
	 * of callAPIFinish. The use-coupon API name is passed as the task tag, and callAPIFinish
	 * compares that tag to route the result back here.
	 */
	private void CallApiForUseCoupon() {
		this.showProcessDialog(this,"","");

		String apiUrlHead = this.getApiPath() +  "Form";
		Map<String, String>params = this.getBaseParams();

		//API共通変数生成
		JSONObject jo = new JSONObject();

		try {
			jo.put("action", getResources().getString(R.string.API_NAME_USE_COUPON));
			jo.put("PromotionId", mId);
			jo.put("MemberNumber", this.getUserID());

			//クーポンAPI独自のkey追加
			params.put("key", this.addCommonParameter(jo).toString());

			CallAPIAsyncTask caa = new CallAPIAsyncTask(this, getResources().getString(R.string.API_NAME_USE_COUPON), getApplicationContext());
			caa.setAPIParams(params);
			caa.execute(apiUrlHead);
		} catch (Resources.NotFoundException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	/**
	 * The response body is only logged. The coupon state is set to present and used, so the area
	 * stays visible but is disabled and shows the used text.
	 */
	private void afterApiForUseCoupon(JSONObject jo) throws JSONException {
		this.dismissProcessDialog();

		//登録済みのクーポンを使用済表示に切替え、クーポンボタンを無効にする
		couponHandler("1", "1");

		Log.d("CallApiForUseCoupon実行後", "afterApiForUseCoupon, jo = " + jo);

	}


	/**
	 * Same request shape as the coupon request: action, PromotionId and MemberNumber go through
	 * addCommonParameter and are sent as the "key" parameter to getApiPath() + "Form".
	 */
	private void CallApiForGetNewsDetail() {
		String apiUrlHead = this.getApiPath() +  "Form";
		Map<String, String>params = this.getBaseParams();

		//API共通変数生成
		JSONObject jo = new JSONObject();

		try {
			jo.put("action", getResources().getString(R.string.API_NAME_GET_PROMOTION_DETAIL));
			jo.put("PromotionId", mId);
			jo.put("MemberNumber", this.getUserID());

			//JSONはkeyにセットする
			params.put("key", this.addCommonParameter(jo).toString());

			CallAPIAsyncTask caa = new CallAPIAsyncTask(this, getResources().getString(R.string.API_NAME_GET_PROMOTION_DETAIL), getApplicationContext());
			caa.setAPIParams(params);
			caa.execute(apiUrlHead);
		} catch (Resources.NotFoundException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	private void afterApiForGetNewsDetail(JSONObject jo) throws JSONException {
		this.dismissProcessDialog();

		Log.d("News Id",mId);
        Log.d("", "afterApiForGetNewsDetail = " + jo.toString(4));

		// getString throws JSONException when a key is missing. The exception propagates to
		// callAPIFinish, whose catch block sends the user to HomeActivity.
		String tmpTitle = jo.getString("Title");
		String tmpText = jo.getString("Text");
		String tmpNotificationDate = jo.getString("NotificationDate");
		//クーポン処理
		String tmpCoupon = jo.getString("Coupon");
		String tmpUseCoupon = jo.getString("UseCoupon");
		couponHandler(tmpCoupon, tmpUseCoupon);

		String tmpimage_count = jo.getString("image_count");

		String tmpUrl;

		// image_count is used only as a gate: "0" skips the ImageUrl array entirely. Otherwise
		// only entries that pass URLUtil.isValidUrl become pages; for example, three entries with
		// one malformed URL give two pages, two dots and contents_count 2.
		if (!StringUtils.equals("0", tmpimage_count)) {

			JSONArray ja = jo.getJSONArray("ImageUrl");
			for (int i = 0; i< ja.length(); i++) {
					// Array形式からJSONObjecへ変更し、ImageURLの項目を取得
					tmpUrl = ja.getJSONObject(i).getString("URL");
					if (URLUtil.isValidUrl(tmpUrl)) {
							this.addViewFlipperView(tmpUrl);
							contents_count ++;
					}
			}
		}

		//有効な画像URLの枚数分、ドットスイッチを生成
		this.addButtonView(contents_count);

		Log.d("", "astest tmpTitle = " + tmpTitle);

		mTvTitle.setText(tmpTitle);
		mTvDate.setText(tmpNotificationDate);
		// Html.fromHtml turns the markup into spans, and with the LinkMovementMethod set in
		// onCreate, links in the text open when tapped.
		mTvDetail.setText(Html.fromHtml(tmpText));

	}

	/**
	 * The two flags are checked independently: coupon "1" shows the area, and useCoupon "1"
	 * disables it. Any other value, including null (StringUtils.equals handles null), counts as no
	 * coupon or unused. For example, coupon "0" with useCoupon "1" hides the area but still sets
	 * its disabled text.
	 */
	private void couponHandler(String coupon, String useCoupon) {
		Log.d("", "1:クーポン 0:通常 coupon = " + coupon);
		Log.d("", "1:使用済み 0:未使用 useCoupon = " + useCoupon);

		//couponフラグを確認し、クーポンを持っているか確認する
		if (StringUtils.equals("1", coupon)) {
			//クーポンを持っている場合 クーポンパーツを表示する
			mCouponView.setVisibility(View.VISIBLE);
			mCouponText.setVisibility(View.VISIBLE);

		} else {
			//クーポン持っていない場合はパーツを表示しない
			mCouponView.setVisibility(View.GONE);
			mCouponText.setVisibility(View.GONE);
		}

		//クーポン使用済かどうかを判定
		if (StringUtils.equals("1", useCoupon)) {
			//すでにクーポンを使用済の場合、ボタンを無効にする
			mCouponView.setEnabled(false);
			mCouponView.setBackgroundColor(getResources().getColor(R.color.couopn_button_disable));
			mCouponText.setTextColor(getResources().getColor(R.color.default_text_color));
			mCouponText.setText("このクーポンは使用済みです");
		} else {
			//クーポン未使用の場合、有効な状態のボタンを表示する
			mCouponView.setEnabled(true);
			// This branch does not reset the background colour that the used branch sets.
			mCouponText.setTextColor(getResources().getColor(R.color.default_white_text_color));
			mCouponText.setText("このクーポンを使用する");
		}

	}

	/**
	 * Inflates one page per image and loads it at width by width pixels, the screen width. Pages
	 * are added in array order, so child index n is the (n+1)th valid URL, matching dot n.
	 */
	private void addViewFlipperView(String url) {
		View v = ((LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).
        inflate(R.layout.layout_viewflipper_news_detail, null);
		ImageView img = (ImageView)v.findViewById(R.id.iv_news_image);

		ImageLoader il = new ImageLoader();
		this.getWindowManager().getDefaultDisplay();
		DisplayMetrics outMetrics = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
		int width = outMetrics.widthPixels;

		il.setXY(width, width).setScaleFlag(1).setImage(img, this.getApplicationContext(), "jpg", url);

		//フィリッパーに追加
		mVfFlipper.addView(v);

	}

	/*画像下にある選択ドットを表示する処理*/
	@SuppressWarnings("deprecation")
	private void addButtonView(int count) {
		// One dot per page, and dot 0 starts active because now_page starts at 1. A tap compares
		// the 1-based now_page with thisnum + 1: a lower target slides in from the left, a higher
		// one from the right. For example, tapping dot 0 on page 3 slides in from the left, shows
		// child 0 and sets now_page to 1.
		LinearLayout ll = (LinearLayout)this.findViewById(R.id.ll_news_image_control_area);
		for (int i = 0; i < count; i++) {
			ImageView img = new ImageView(this);
			img.setPadding(10, 10, 10, 10);
			img.setTag(tagbase + i);
			if (i == 0) {
				img.setImageDrawable(getResources().getDrawable(R.drawable.parts_14_dot_ac));
			} else {
				img.setImageDrawable(getResources().getDrawable(R.drawable.parts_14_dot));
			}

			// A final copy of i is needed for the anonymous listener to capture.
			final int thisnum = i;
			img.setClickable(true);
			img.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (now_page != thisnum + 1) {
						if (now_page > thisnum + 1) {
							// 右アニメーションを設定
							mVfFlipper.setInAnimation(inFromLeftAnimation);
	                        mVfFlipper.setOutAnimation(outToRightAnimation);
						} else {
							// 左
							mVfFlipper.setInAnimation(inFromRightAnimation);
	                        mVfFlipper.setOutAnimation(outToLeftAnimation);
						}
						now_page = thisnum + 1;
						mVfFlipper.setDisplayedChild(thisnum);
						updateViewFlipperButton();
                    }


				}
			});

			ll.addView(img);
		}
	}

    /**
     * スワイプ操作設定
     */
    protected void setAnimations() {
        inFromRightAnimation = AnimationUtils.loadAnimation(this, R.anim.in_from_right);
        inFromLeftAnimation = AnimationUtils.loadAnimation(this, R.anim.in_from_left);
        outToRightAnimation = AnimationUtils.loadAnimation(this, R.anim.out_to_right);
        outToLeftAnimation = AnimationUtils.loadAnimation(this, R.anim.out_to_left);

   }

	private final GestureDetector.SimpleOnGestureListener mOnGestureListener = new GestureDetector.SimpleOnGestureListener() {

		@Override
		public
		boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			float tmpx;
			float tmpy;
			boolean result = false;

			tmpx = Math.abs(velocityX);
			tmpy = Math.abs(velocityY);

			// A fling counts only when the horizontal speed is above both the vertical speed and
			// 100 px/s. If the finger ends further right than it started, the previous page is
			// shown; otherwise the next one. The now_page bounds stop showPrevious and showNext
			// from wrapping. For example, velocityX -800 and velocityY 200 on page 1 of 3 moves to
			// page 2.
			if (tmpx > tmpy && tmpx > 100.0f){
				if (e1.getX() < e2.getX()) {
					//左
					if (now_page > 1) {
						now_page -= 1;

						// 左アニメーションを設定
						mVfFlipper.setInAnimation(inFromLeftAnimation);
	                    mVfFlipper.setOutAnimation(outToRightAnimation);
						mVfFlipper.showPrevious();
						updateViewFlipperButton();

					}
				} else {
					if(now_page < contents_count){
						//右
						now_page += 1;
						//右アニメーション
						mVfFlipper.setInAnimation(inFromRightAnimation);
	                    mVfFlipper.setOutAnimation(outToLeftAnimation);
						mVfFlipper.showNext();
						updateViewFlipperButton();
					}
				}
				// True is returned for every horizontal fling that passes the speed test, even at
				// the first or last page where nothing moves.
				result = true;
			}

			return result;
		}
	};

	//スワイプ時のドットの移動処理（実際の画像のスワイプではなく、今ドットがどこにあるかなどの更新処理）
	private void updateViewFlipperButton() {
		// Redraws every dot from now_page and expects dots tagged 0 to contents_count - 1, as
		// addButtonView creates them.
		LinearLayout ll = (LinearLayout)this.findViewById(R.id.ll_news_image_control_area);

		for (int i = 0; i < contents_count; i++) {
			ImageView tmpImage = (ImageView)ll.findViewWithTag(tagbase + i);
			if (i + 1 == now_page) {
				tmpImage.setImageDrawable(getResources().getDrawable(R.drawable.parts_14_dot_ac));
			} else {
				tmpImage.setImageDrawable(getResources().getDrawable(R.drawable.parts_14_dot));
			}
		}
	}

    @Override
    public void callAPIFinish(String tag, JSONObject result, List<ErrorInfo> error) {
		String message = "";
		String title = "エラー";

		try {
			// The success path needs an empty error list, a non-null result, Result equal to the
			// string "true" and a non-null Data. The tag then picks the handler; every other case
			// shows the generic network error.
			if (error.size() == 0 && result != null) {

				// When Result is null, the generic error is shown and no handler runs.
				if (!result.isNull("Result")) {
					if (StringUtils.equals("true",result.getString("Result"))) {
						if (!result.isNull("Data")) {
							if (StringUtils.equals(getResources().getString(R.string.API_NAME_GET_PROMOTION_DETAIL),tag)) {
								afterApiForGetNewsDetail(result.getJSONObject("Data"));
							} else if (StringUtils.equals(getResources().getString(R.string.API_NAME_USE_COUPON), tag)) {
								afterApiForUseCoupon(result.getJSONObject("Data"));
							} else {
								message = "ネットワークエラーが発生しました";
								this.showAlertDialog(this, title, message);
							}
						} else {
							message = "ネットワークエラーが発生しました";
							this.showAlertDialog(this, title, message);
						}
					} else {
						message = "ネットワークエラーが発生しました";
						this.showAlertDialog(this, title, message);
					}
				} else {
					message = "ネットワークエラーが発生しました";
					this.showAlertDialog(this, title, message);
				}
			} else {
				// Messages are joined one per line, and an entry with a null or empty code gets
				// the generic text. Code "000" in any entry, or a "sysError" key in the result,
				// switches to offline mode instead of showing the alert.
				if (error.size() != 0) {
					ErrorInfo tmpError = null;
					Boolean toOfflineFlag = false;

					for (int i = 0;i < error.size();i ++) {
						tmpError = error.get(i);

						if (i != 0) message += "\n";

						if (tmpError.getCode() == null || tmpError.getCode().isEmpty()) {
							message += "ネットワークエラーが発生しました";
						} else {
							//エラーコード000の場合はオフラインへ切り替え
							if (StringUtils.equals("000", tmpError.getCode())) toOfflineFlag = true;
							message += tmpError.getMessage();
						}
					}
					this.dismissProcessDialog();

					if (toOfflineFlag) {
						intentToOffline();
					} else {
						if (result.has("sysError")) {
							intentToOffline();
						} else {
							this.showAlertDialog(this, title, message);
						}
					}
				} else {
					// Reached when the error list is empty and the result is null.
					message = "ネットワークエラーが発生しました";
					this.showAlertDialog(this, title, message);
				}
			}
		} catch(Exception e) {
			// Any exception, including a JSONException thrown by the handlers, dismisses the
			// progress dialog and returns to HomeActivity. FLAG_ACTIVITY_CLEAR_TOP removes the
			// activities above an existing HomeActivity in the task.
			e.printStackTrace();
			Log.d("", "astest === Exception = " + e.toString());
			this.dismissProcessDialog();
			Intent intent = new Intent(this, HomeActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("animation_flag", 0);
			startActivity(intent);
		}
    }


}
