/*
 * Shows a caller-supplied view as a dialog with no title, the full-screen window flag and a
 * transparent background. The view sits either inside the base layout's frame, with a close
 * button, or in place of the whole base layout. Every setting is a static field, so it is shared
 * by all instances and stays set for later dialogs until changed. The setters must run before the
 * dialog is created, since onCreateDialog reads them only then. The close button can also finish
 * the hosting activity.
 */
package olive.des.olive.widget;

import android.app.Dialog;
import android.app.DialogFragment;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

import olive.des.olive.R;

public class CustomDialog extends DialogFragment {

    private static boolean isFinishFlag = false;
    private static boolean isClosable = true;
    private static boolean isFrame = true;

    private static int gravity = Gravity.CENTER;

    private static int dispX = 0;
    private static int dispY = 0;

    private static LinearLayout mLlDialogParent;
    private static LinearLayout mainContentArea;

    private static View mMaincontent;

    public CustomDialog setMainContent(View view) {
        mMaincontent = view;
        return this;
    }

    public CustomDialog setFinishFlag(boolean finishFlag) {
        isFinishFlag = finishFlag;
        return this;
    }

    public CustomDialog setIsClosable(boolean isClosable) {
        // Writes the static field through this, so the change reaches every instance and every
        // later dialog.
        this.isClosable = isClosable;
        return this;
    }

    public CustomDialog setDispX(int dispX) {
        this.dispX = dispX;
        return this;
    }

    public CustomDialog setDispY(int dispY) {
        this.dispY = dispY;
        return this;
    }

    public CustomDialog setGravity(int gravity) {
        this.gravity = gravity;
        return this;
    }

    public CustomDialog setIsFrame(boolean isFrame) {
        this.isFrame = isFrame;
        return this;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        Log.d("","astest onCreateDialog");

        // レイアウトの設定
        Dialog dialog = new Dialog(getActivity());

        // タイトルを非表示
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // requestFeature must be called before setContentView, so the no-title request has to stay
        // above this line.
        dialog.setContentView(R.layout.layout_custom_dialog_base);

        //dialogの背景を透過に変更
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        mLlDialogParent =
                (LinearLayout) dialog.findViewById(R.id.ll_dialog_parent);

        mainContentArea = (LinearLayout) dialog.findViewById(R.id.ll_custom_dialog_maincontents);

        // A dialog made again (after a rotation) gets the same content view, still in the old dialog.
        if (mMaincontent != null && mMaincontent.getParent() != null) {
            ((ViewGroup) mMaincontent.getParent()).removeView(mMaincontent);
        }

        // Framed, the content goes into the inner area and the close button is wired; otherwise
        // all of the base layout's children are replaced by the content, close button included.
        if (isFrame) {
            mainContentArea.addView(mMaincontent);

            //閉じるボタンの設定
            dialog.findViewById(R.id.imb_custom_dialog_close).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // overridePendingTransition(0,0) right after finish suppresses the activity's
                    // exit animation.
                    if (isFinishFlag) {

                        //サブウィンドウを閉じるようにする場合
                        getActivity().finish();
                        getActivity().overridePendingTransition(0,0);
                        dismiss();
                    } else {
                        dismiss();
                    }
                }
            });


        } else {
            if (mMaincontent == null) return null;
            mLlDialogParent.removeAllViews();
            mLlDialogParent.addView(mMaincontent);
        }

        // With false, the back key does not close the dialog; it closes only from code or the
        // close button.
        setCancelable(isClosable);//falseでバックキーをダイアログで利用不可

        WindowManager.LayoutParams wmlp = dialog.getWindow()
                .getAttributes();

        // gravity picks the anchor and x, y are pixel offsets from it, e.g. Gravity.TOP with dispY
        // 100 puts the dialog 100 pixels below the top.
        wmlp.gravity = gravity;
        wmlp.x = dispX;   //x position
        wmlp.y = dispY;   //y position


        dialog.getWindow().setAttributes(wmlp);
        return dialog;
    }
}
