/*
 * Runs a swipeable tutorial of three pages held in a ViewFlipper, with left and right buttons, a
 * row of page dots and a SKIP/TOP text button. now_page is a 1-based page number, while the
 * flipper and the dot tags use 0-based indexes, so page n is child n-1 and dot n-1. The button
 * taps, fling gestures and dot taps all change now_page and the flipper together, then call
 * afterChange to redraw the dots and buttons. Moving forward from the last page, or tapping SKIP,
 * opens NonLoginActivity when fromMenu is 0 and HomeActivity otherwise.
 */
package olive.des.olive;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

public class TutorialActivity extends AsMasterActivity {

    private static final String LOG_TAG = "Tutorial";
    private TextView mTvSkip; //SKIPボタン

    private ViewFlipper mVfTutorialArea; // インポートするチュートリアル画面
    private ImageButton mIbTutorialLeft; // チュートリアル画面左に行くボタン（画像）
    private ImageButton mIbTutorialRight; // チュートリアル画面右に行くボタン（画像）

    private ImageButton mBtnGoToTop;

    //スワイプ用
    final String tagbase = "ViewFlipperButton";
    /**
     * setAnimations fills these before any page change; going forward pairs in-from-right with
     * out-to-left, and going back pairs in-from-left with out-to-right.
     */
    Animation inFromRightAnimation, inFromLeftAnimation;
    Animation outToRightAnimation, outToLeftAnimation;
    private GestureDetector mGestureDetector;


    //offsetの変数
    float x_total = 0f;
    float y_total = 0f;

    //今いるページ保持の変数
    private int now_page = 1;
    //画面数の変数
    private int contents_count = 3;

    // メニュー画面からの遷移かを保持するフラグ
    private int fromMenu = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tutorial);

        // mOnGestureListener is a field set when the activity is constructed, so it is already
        // non-null here.
        mGestureDetector = new GestureDetector(this,mOnGestureListener);
        mVfTutorialArea = (ViewFlipper) findViewById(R.id.flipper);

        // インテントから遷移元画面を判定
        Intent i = getIntent();
        // A missing extra yields 0, which the rest of the class treats as the first-launch path
        // and not as coming from the menu.
        fromMenu = i.getIntExtra("fromMenu", 0);


        // 左ボタン
        mIbTutorialLeft = (ImageButton) findViewById(R.id.ib_tutorial_left);
        mIbTutorialLeft.setClickable(true);
        mIbTutorialLeft.setOnClickListener(this);

        // 右ボタン
        mIbTutorialRight = (ImageButton) findViewById(R.id.ib_tutorial_right);
        mIbTutorialRight.setClickable(true);
        mIbTutorialRight.setOnClickListener(this);

        // SKIPボタン
        mTvSkip = (TextView) findViewById(R.id.tv_skip);
        mTvSkip.setClickable(true);
        mTvSkip.setOnClickListener(this);
        // 初回ログインかメニュー画面からの遷移かでSKIPボタンの状態を変える。
        if(fromMenu == 0){
            // Only the initial visibility is set here; afterChange shows the button on the last
            // page.
            mTvSkip.setVisibility(View.INVISIBLE);
        }


        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);


        //チュートリアル画面をインポート
        View tutorial1 = inflater.inflate(R.layout.layout_tutorial_1, null);
        View tutorial2 = inflater.inflate(R.layout.layout_tutorial_2, null);
        inflater.inflate(R.layout.layout_tutorial_3, null);
        View tutorial4 = inflater.inflate(R.layout.layout_tutorial_4, null);
        inflater.inflate(R.layout.layout_tutorial_5, null);
        inflater.inflate(R.layout.layout_tutorial_6, null);

        //インポートした画面をViewFlipperにadd
        mVfTutorialArea.addView(tutorial1);
        mVfTutorialArea.addView(tutorial2);
        mVfTutorialArea.addView(tutorial4);

        // The dot count comes from contents_count and must equal the number of children added
        // above, or dot taps and updateViewFlipperButton point at pages that do not exist.
        addButtonView(contents_count);

        setAnimations();

        // Draws the page-1 state: the first dot is active, the left button is hidden and the label
        // reads SKIP.
        afterChange();
    }
    @Override
    protected void onResume(){
        super.onResume();
    }

    @Override
    public void onClick(View v) {
        //SKIPボタンを押した時
        if(v == mTvSkip){
            // 画面遷移
            Intent intent;
            // Same destination rule as the last-page branch of rightAction.
            if(fromMenu == 0){
                intent = new Intent(
                        getApplication(),
                        NonLoginActivity.class);
            } else {
                intent = new Intent(
                        getApplication(),
                        HomeActivity.class);
            }
            // The activity is not finished, so it stays on the back stack under the new screen.
            startActivity(intent);
            overridePendingTransition( R.anim.in_from_right, R.anim.out_to_left );

            //finishはしない
        }


        // 左ボタンを押した時
        if(v == mIbTutorialLeft){
            //右スワイプと同じ
            leftAction();
        }
        // 右ボタンを押した時
        if(v == mIbTutorialRight){
            //左スワイプと同じ
            rightAction();
        }

    }


    //左スワイプ&右ボタンと同じ
    private void rightAction(){
        // Below the last page this advances one page; for example, with now_page 2 and
        // contents_count 3 it becomes 3 and the flipper shows child 2.
        if (now_page < contents_count) {
            now_page++;
            mVfTutorialArea.setInAnimation(inFromRightAnimation);
            mVfTutorialArea.setOutAnimation(outToLeftAnimation);
            mVfTutorialArea.showNext();
            afterChange();
            Log.d(LOG_TAG, "now_page = " + now_page);
        }else if(now_page == contents_count){
            // 画面遷移
            Intent intent;
            if(fromMenu == 0){
                intent = new Intent(
                        getApplication(),
                        NonLoginActivity.class);
            } else {
                intent = new Intent(
                        getApplication(),
                        HomeActivity.class);
            }
            startActivity(intent);
            overridePendingTransition( R.anim.in_from_right, R.anim.out_to_left );
        }
    }

    //右スワイプ&左ボタンと同じ
    private void leftAction(){
        // At page 1 nothing happens, so a back swipe or left tap on the first page is ignored.
        if (now_page > 1) {
            now_page--;
            mVfTutorialArea.setInAnimation(inFromLeftAnimation);
            mVfTutorialArea.setOutAnimation(outToRightAnimation);
            mVfTutorialArea.showPrevious();

            afterChange();
            Log.d(LOG_TAG, "now_page = " + now_page);
        }
    }



    @Override
    // タッチされた時の処理（ジェスチャー検出に渡す）
    public boolean onTouchEvent(MotionEvent event) {

        // Touches are only given to the gesture detector; the result tells the system whether a
        // fling was handled.
        return mGestureDetector.onTouchEvent(event);

    }



    /* ページ切り替え後の処理 */
    private void afterChange(){

        updateViewFlipperButton();



        //画面数と同じ画面にいる場合はレイアウトを変更
        if(contents_count == now_page){
            mTvSkip.setVisibility(View.VISIBLE);
            mTvSkip.setText("TOPへ");
            mIbTutorialRight.setVisibility(View.INVISIBLE);
            mIbTutorialLeft.setVisibility(View.VISIBLE);
        }else{
            //1ページ目は左ボタンを非表示。
            if(now_page == 1){
                mTvSkip.setText("SKIP");
                mIbTutorialRight.setVisibility(View.VISIBLE);
                mIbTutorialLeft.setVisibility(View.INVISIBLE);
            }else{
                mTvSkip.setText("SKIP");
                mIbTutorialRight.setVisibility(View.VISIBLE);
                mIbTutorialLeft.setVisibility(View.VISIBLE);
            }

        }

    }


    protected void setAnimations() {

        inFromRightAnimation = AnimationUtils.loadAnimation(this, R.anim.in_from_right);
        inFromLeftAnimation = AnimationUtils.loadAnimation(this, R.anim.in_from_left);
        outToRightAnimation = AnimationUtils.loadAnimation(this, R.anim.out_to_right);
        outToLeftAnimation = AnimationUtils.loadAnimation(this, R.anim.out_to_left);


    }

    //下のポイント表示の生成
    private void addButtonView(int num){
        LinearLayout ll = (LinearLayout) findViewById(R.id.ll_vf_button_area);
        // Each dot gets the tag tagbase plus its index, for example "ViewFlipperButton0", which
        // updateViewFlipperButton uses to look it up again.
        for (int i = 0; i < num; i++) {
            ImageView img = new ImageView(this);
            img.setPadding(30,30,30,30);
            img.setTag(tagbase + i);

            if (i == 0) {
                img.setImageDrawable(getResources().getDrawable(R.drawable.parts_14_dot_ac));
            } else {
                img.setImageDrawable(getResources().getDrawable(R.drawable.parts_14_dot));
            }

            final int thisnum = i;
            img.setClickable(true);
            img.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping the dot of the current page does nothing; otherwise the direction
                    // follows the target, so from page 3 tapping dot 0 (page 1) slides in from the
                    // left.
                    if (now_page != thisnum + 1) {
                        if (now_page > thisnum + 1) {
                            mVfTutorialArea.setInAnimation(inFromLeftAnimation);
                            mVfTutorialArea.setOutAnimation(outToRightAnimation);
                        } else {
                            mVfTutorialArea.setInAnimation(inFromRightAnimation);
                            mVfTutorialArea.setOutAnimation(outToLeftAnimation);
                        }
                        now_page = thisnum + 1;
                        // This jumps straight to child thisnum, skipping any pages in between in
                        // one animated step.
                        mVfTutorialArea.setDisplayedChild(thisnum);

                        afterChange();
                    }
                }
            });

            ll.addView(img);
        }

    }

    private void updateViewFlipperButton() {

        LinearLayout ll = (LinearLayout) findViewById(R.id.ll_vf_button_area);
        for (int i = 0; i < contents_count; i++) {
            // The lookup depends on the tags set in addButtonView, so this loop needs the same
            // contents_count that created the dots.
            ImageView tmpImage = (ImageView) ll.findViewWithTag(tagbase + i);

            if( (i+1)==now_page){
                tmpImage.setImageDrawable(getResources().getDrawable(R.drawable.parts_14_dot_ac));

            }else{
                tmpImage.setImageDrawable(getResources().getDrawable(R.drawable.parts_14_dot));

            }
        }
    }

    // スワイプ操作でページを切り替える処理
    private final GestureDetector.SimpleOnGestureListener mOnGestureListener = new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                               float velocityY) {

            boolean result = false;
            // Xが大きかったら横方向
            if (Math.abs(velocityX) > Math.abs(velocityY)) {
                // 横方向のスワイプ
                if (Math.abs(velocityX) > 100) {
                    // The finger moving right (start X less than end X) goes back a page, and
                    // moving left goes forward, matching the left and right buttons.
                    if (e1.getX() < e2.getX()) {
                        // 左から右

                        // チュートリアルが1ページ目以外の場合に戻る
                        leftAction();

                    } else {
                        // 右から左

                        // 最終ページでなければ次へ、最終ページなら画面遷移
                        rightAction();
                    }
                    // The fling is reported as handled even when leftAction leaves page 1
                    // unchanged.
                    result = true;
                }
            }
            return result;
        }
    };

}
