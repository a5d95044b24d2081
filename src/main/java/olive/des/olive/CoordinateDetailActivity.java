/*
 * Shows one CoordinateList entry handed over in the launching intent: its title, its HTML detail
 * text, and a swipeable image carousel with a row of page-indicator dots. onCreate wires up the
 * views and touch handling, then calls checkLoginStatus. The detail is filled in only when
 * afterCheckLoginMaster receives 1. setupCoordinateDetail adds one flipper page per valid image
 * URL, counts them in contents_count, then has addButtonView build that many dots. now_page is
 * 1-based and is shared by the fling listener and the dot click handlers; both move the flipper
 * and then call updateViewFlipperButton to re-highlight the matching dot.
 */
package olive.des.olive;

import android.content.Intent;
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
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.squareup.picasso.Picasso;

import olive.des.olive.model.CoordinateList;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;

public class CoordinateDetailActivity extends AsMasterActivity {

	private static final String LOG_TAG = "CoordinateDetailActivity";
	private ViewFlipper mVfFlipper;
	private GestureDetector mGestureDetector;
	Animation inFromRightAnimation;
	Animation inFromLeftAnimation;
	Animation outToRightAnimation;
	Animation outToLeftAnimation;
	/**
	 * 1-based number of the page being shown; the flipper child index is always now_page - 1.
	 */
	private int now_page = 1;
	/**
	 * Counts only pages actually added, so it can be smaller than the entry's image count; it
	 * bounds forward flings and the dot loops.
	 */
	private int contents_count = 0;
	private CoordinateList mEntity;
	private TextView mTvDate,mTvPrice,mTvTitle,mTvDetail;
	/**
	 * Dot i is tagged tagbase + i, which is how updateViewFlipperButton finds each dot again.
	 */
	final String tagbase = "ViewFlipperButton";
	private LinearLayout mCoordinateOtherll;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_coordinate_detail);
		setPulicHeader(2,"CoordinateDetail",1);
		Intent intent = getIntent();
		// The intent must carry extras holding a serializable CoordinateList under
		// "coordinate_list", as CoordinateListActivity puts it; getExtras returns null when there
		// are none, and the next call would then fail.
		mEntity = (CoordinateList)intent.getExtras().getSerializable("coordinate_list");
		mTvDate =(TextView)findViewById(R.id.tv_date);
		mTvTitle =(TextView)findViewById(R.id.tv_title_c);
		mTvPrice =(TextView)findViewById(R.id.tv_price);
		mTvDetail =(TextView)findViewById(R.id.tv_detail);
		mCoordinateOtherll = (LinearLayout)findViewById(R.id.ll_coordinate_other);
		mCoordinateOtherll.setClickable(true);
		mCoordinateOtherll.setOnClickListener(this);
		mTvDetail.setMovementMethod(LinkMovementMethod.getInstance());
		mVfFlipper = (ViewFlipper)findViewById(R.id.flipper);
		ScrollView scrollview = (ScrollView)findViewById(R.id.scrollview);
        // Touch events reach the detector only after onCreate has returned, so mGestureDetector,
        // assigned a few lines below, is set by then.
        scrollview.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				mGestureDetector.onTouchEvent(event);
				// Returning false leaves the event to the ScrollView as well, so vertical
				// scrolling keeps working alongside fling detection.
				return false;
			}
        });
        mGestureDetector = new GestureDetector(this, mOnGestureListener);

		setAnimations();
		resetASMasterApiStatus();
		checkLoginStatus();
		setLandBarcodeArea();
	}

	@Override
	protected void onResume() {
		super.onResume();
		setRankAction();
		setPublicFooter(2);
	}

	@Override
	public void onClick(View v) {
		getPublicHeaderEvent(v,0,1);
		getPublicFooterEvent(v,1);
		getPublicMenuEvent(v);
		// Tapping the "other" area opens CalenderWebViewActivity on the entry's EC URL with an
		// empty title.
		if(mCoordinateOtherll == v){
			Intent intent = new Intent(getApplicationContext(),CalenderWebViewActivity.class);
			intent.putExtra("url", mEntity.getEcURL());
			intent.putExtra("title", "");
			startActivity(intent);
			overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
		}

	}

	@Override
	public void afterCheckLoginMaster(int result) {
		super.afterCheckLoginMaster(result);
		// A result of 1 resets the API status and shows the entry; any other positive value logs
		// out; zero or negative does nothing here.
		if(result > 0){
			if(result == 1){
				resetASMasterApiStatus();
				setupCoordinateDetail(mEntity);
			}else{
				resetASMasterApiStatus();
				doLogoutbyError();
			}
		}
	}

	private void setupCoordinateDetail(CoordinateList entity) {
		dismissProcessDialog();
		Log.d("","astest jo = " + entity.toString());
		String tmpTitle= entity.getItemName();
		String tmpText = entity.getItemText();
		String tmpimage_count = entity.getImageCount();

		// Only the exact string "0" skips the image array; any other value, including null, goes
		// on to read getImageUrl.
		if(!StringUtils.equals("0", tmpimage_count)){
			JSONArray ja = entity.getImageUrl();
			for(int i=0; i<ja.length(); i++){
				// Each element is handled on its own: one lacking "URL" or failing to parse is
				// skipped without counting, so pages and dots stay in step.
				try{
				String tmpUrl = ja.getJSONObject(i).getString("URL");
					if(URLUtil.isValidUrl(tmpUrl)){
						addViewFlipperView(tmpUrl);
						contents_count++;
					}
				}catch(Exception e){
				}
			}
		}

		// The dots are built after the pages so that their count matches; for example, three
		// entries with one invalid URL give 2 pages and 2 dots.
		addButtonView(contents_count);

		Log.d("","astest tmpTitle = " + tmpTitle);

		mTvTitle.setText(tmpTitle);
		// Links in the HTML are tappable because LinkMovementMethod was set on this view in
		// onCreate.
		mTvDetail.setText(Html.fromHtml(tmpText));
	}

	private void addViewFlipperView(String url) {
		LayoutInflater inflater = (LayoutInflater)this.getSystemService(LAYOUT_INFLATER_SERVICE);
		View v  = inflater.inflate(R.layout.layout_viewflipper_news_detail, null);
		ImageView img = (ImageView)v.findViewById(R.id.iv_news_image);

		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		int width = metrics.widthPixels;

		// Each image becomes a square of screen width; on a 1080 px wide display it is resized to
		// 1080x1080 and center-cropped.
		Picasso.with(getApplicationContext()).load(url).resize(width, width).centerCrop().into(img);
		mVfFlipper.addView(v);
	}

	private void addButtonView(int count) {
		LinearLayout ll = (LinearLayout)findViewById(R.id.ll_coordinate_image_control_area);
		for(int i=0; i<count; i++){
			ImageView img = new ImageView(this);
			img.setPadding(10, 10, 10, 10);
			img.setTag(tagbase+i);
			// Dot 0 starts active to match the initial now_page of 1.
			if(i == 0){
				img.setImageDrawable(getResources().getDrawable(R.drawable.parts_14_dot_ac));
			}else{
				img.setImageDrawable(getResources().getDrawable(R.drawable.parts_14_dot));
			}
			// Dot i stands for page i + 1; the copy is final so the listener can capture it.
			final int thisnum = i;
			img.setClickable(true);
			img.setOnClickListener(new View.OnClickListener(){

				public void onClick(View v) {
					// Tapping the current dot does nothing; for example, with now_page 3, tapping
					// dot 0 slides in from the left, sets now_page to 1 and shows child 0.
					if(now_page != thisnum + 1){
						if(now_page > thisnum + 1){
							mVfFlipper.setInAnimation(inFromLeftAnimation);
							mVfFlipper.setOutAnimation(outToRightAnimation);
						}else{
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
	 * The four animations are loaded once and reused by both the fling and dot handlers.
	 */
	protected void setAnimations() {
		inFromRightAnimation  = AnimationUtils.loadAnimation(this, R.anim.in_from_right);
		inFromLeftAnimation  = AnimationUtils.loadAnimation(this, R.anim.in_from_left);
		outToRightAnimation  = AnimationUtils.loadAnimation(this, R.anim.out_to_right);
		outToLeftAnimation  = AnimationUtils.loadAnimation(this, R.anim.out_to_left);
	}

	/*
	 * Viewを左右にフリックしたら、ViewFlipperの画像を切り替える。
	 */
	private final GestureDetector.SimpleOnGestureListener mOnGestureListener
		= new GestureDetector.SimpleOnGestureListener() {

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {
			boolean result = false;
			float absVX = Math.abs(velocityX);
			float absVY = Math.abs(velocityY);

			// A fling counts only when horizontal speed beats vertical and exceeds 100 px/s; for
			// example, vx -800 and vy 200 qualify and, moving right to left, advance one page.
			if(absVX > absVY && absVX > 100) {
				if(e1.getX() < e2.getX()) {
					// The bounds stop at the first and last page instead of letting showPrevious
					// or showNext wrap around, which keeps now_page and the dots in step.
					if(now_page > 1){
						now_page--;
						mVfFlipper.setInAnimation(inFromLeftAnimation);
						mVfFlipper.setOutAnimation(outToRightAnimation);
						mVfFlipper.showPrevious();
						updateViewFlipperButton();
					}
				}else {
					if(now_page < contents_count){
						now_page++;
						mVfFlipper.setInAnimation(inFromRightAnimation);
						mVfFlipper.setOutAnimation(outToLeftAnimation);
						mVfFlipper.showNext();
						updateViewFlipperButton();
					}
				}
				// Reported as handled for any qualifying horizontal fling, even at an end where
				// nothing moved.
				result = true;
			}
			return result;

		}

	};

	/**
	 * Looks up every dot by its tag and sets the active drawable only on dot now_page - 1, with
	 * the inactive one on the rest.
	 */
	private void updateViewFlipperButton() {
		LinearLayout ll = (LinearLayout)findViewById(R.id.ll_coordinate_image_control_area);
		for(int i=0; i<contents_count; i++){
			ImageView tmpImage = (ImageView)ll.findViewWithTag(tagbase+i);
			if(i+1 == now_page){
				tmpImage.setImageDrawable(getResources().getDrawable(R.drawable.parts_14_dot_ac));
			}else{
				tmpImage.setImageDrawable(getResources().getDrawable(R.drawable.parts_14_dot));
			}

		}

	}

}
