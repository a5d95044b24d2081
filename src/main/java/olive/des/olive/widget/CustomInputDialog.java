/*
 * Shows an alert dialog with a single-choice list, starting with checkedItem selected; the
 * positive button calls the given listener and the negative button just closes the dialog. Tapping
 * an item only moves the selection. The listener gets the positive-button constant as its which
 * argument, so the chosen index has to be read from the dialog's list.
 */
package olive.des.olive.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.WindowManager;

public class CustomInputDialog {

	public void createSingleChooseDialog(String title,String okBtnTitle,String cancelBtnTitle,String[] items,int checkedItem,DialogInterface.OnClickListener onClickListener,Context context){

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(title);
		builder.setPositiveButton(okBtnTitle,onClickListener);
		builder.setNegativeButton(cancelBtnTitle, null);
		builder.setSingleChoiceItems(items,checkedItem,null);

		AlertDialog dialog = builder.create();
		dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

		dialog.show();

	}
	
}
