/*
 * Loads a bitmap for an ImageView with GetBitmapAsyncTask on the shared thread pool and, when it
 * arrives, shows it either as is or passed through resize. The view's tag is captured at request
 * time and compared again on arrival, so a view re-tagged for another image in the meantime is
 * left alone. The cancel flag and the setXY size are read only on arrival. Since imv and im_tag
 * are fields, use one loader per request: a second setImage call overwrites them for the first
 * callback.
 */
package olive.des.olive.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;

import olive.des.olive.asynctask.GetBitmapAsyncTask;
import olive.des.olive.listener.GetBITMAPListener;
import olive.des.olive.model.ErrorInfo;

import org.apache.commons.codec.binary.StringUtils;

public class ImageLoader {

    /**
     * Target size for resize; if either value stays 0, the image is shown unscaled.
     */
    private float x = 0;
    private float y = 0;
    /**
     * Multiplied into x and y to get the pixel target; at its starting value of 1 the target
     * equals x by y.
     */
    private float density = 1;

    private ImageView imv;
    private String im_tag;

    private int scaleFlag = 0;

    /**
     * Set by cancel and checked only when the result arrives, so the download itself still runs.
     */
    private boolean cancelFlag = false;

    public ImageLoader setXY(float x,float y){
        this.x = x;
        this.y = y;
        return this;
    }

    public void cancel(){
        cancelFlag = true;
    }

    public void setImage(final ImageView iv, Context context, String type, String url){

        imv = iv;
        im_tag = (String)iv.getTag();

        GetBitmapAsyncTask gb = new GetBitmapAsyncTask(new GetBITMAPListener() {
            @Override
            public void getBITMAPFinish(String tag, Bitmap result, ErrorInfo error) {
                // A cancelled loader, a null result or a tag that no longer matches leaves the
                // view unchanged.
                if(!cancelFlag){
                    if(im_tag == null){
                        if(result != null){
                            if(x == 0 || y == 0){
                                iv.setImageBitmap(result);
                            }else{
                                iv.setImageBitmap(resize(result));
                            }
                        }
                    }else if(StringUtils.equals(im_tag, imv.getTag().toString())){
                        if(result != null){
                            if(x == 0 || y == 0){
                                iv.setImageBitmap(result);
                            }else{
                                iv.setImageBitmap(resize(result));
                            }
                        }
                    }
                }
            }
        }, "", context, type, iv);

        gb.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,url);
    }

    public ImageLoader setScaleFlag(int scaleFlag){
        this.scaleFlag = scaleFlag;
        return this;
    }

    /**
     * Flag 0 centre-crops to a square, flag 1 keeps the aspect ratio. A bitmap narrower than the
     * target width is scaled up; otherwise flag 0 only crops and flag 1 scales to fit. There a
     * source that is not itself the result is recycled, so callers must not use it afterwards.
     */
    public Bitmap resize(Bitmap bitmap) {

        Bitmap resizedBitmap = null;

        if(bitmap == null){
            return resizedBitmap;
        }

        float tmpX = x * density;
        float tmpY = y * density;

        int oldWidth  = bitmap.getWidth();
        int oldHeight = bitmap.getHeight();

        float scaleWidth = 0f;
        float scaleHeight = 0f;
        float scaleFactor = 0f;

        Log.d("astest imageloader","astest imageloader oldWidth "+oldWidth+"/tmpX"+tmpX+"/oldHeight"+oldHeight+"/tmpY"+tmpY);
        // Only a bitmap narrower than the target is scaled up here, and these branches return
        // without recycling the source.
        if(oldWidth < tmpX ){
            switch (scaleFlag){
                case 0:
                    // 倍率指定
                    scaleWidth = tmpX / oldWidth;
                    scaleHeight = tmpY / oldHeight;
                    scaleFactor = scaleWidth < scaleHeight ? scaleWidth : scaleHeight;
                    Matrix scale = new Matrix();
                    scale.postScale(scaleFactor, scaleFactor);

                    if(bitmap.getHeight() > bitmap.getWidth()){
                        resizedBitmap = Bitmap.createBitmap(bitmap,
                                0,
                                bitmap.getHeight()/2 - bitmap.getWidth()/2,
                                bitmap.getWidth(),
                                bitmap.getWidth(),
                                scale,
                                false);
                    }
                    if(bitmap.getHeight() < bitmap.getWidth()){
                        resizedBitmap = Bitmap.createBitmap(bitmap,
                                bitmap.getWidth()/2 - bitmap.getHeight()/2,
                                0,
                                bitmap.getHeight(),
                                bitmap.getHeight(),
                                scale,
                                false);
                    }
                    if(bitmap.getHeight() == bitmap.getWidth()){
                        resizedBitmap = Bitmap.createBitmap(bitmap,
                                0,
                                0,
                                bitmap.getHeight(),
                                bitmap.getWidth(),
                                scale,
                                false);
                    }


                    return resizedBitmap;

                case 1:


                    // 倍率指定
                    scaleWidth = tmpX / oldWidth;
                    Matrix scale2 = new Matrix();
                    scale2.postScale(scaleWidth, scaleWidth);
                    return Bitmap.createBitmap(bitmap, 0, 0, oldWidth, oldHeight, scale2, false);
                default:
                    // Any other flag falls through to the second switch, which also leaves
                    // resizedBitmap null.
                    break;
            }

        }

        switch (scaleFlag){
            case 0:
                // Crops the centred square without scaling, e.g. 400x300 starts at column
                // 200-150=50 and yields 300x300.
                if(bitmap.getHeight() > bitmap.getWidth()){
                    resizedBitmap = Bitmap.createBitmap(bitmap,
                            0,
                            bitmap.getHeight()/2 - bitmap.getWidth()/2,
                            bitmap.getWidth(),
                            bitmap.getWidth());
                }
                if(bitmap.getHeight() < bitmap.getWidth()){
                    resizedBitmap = Bitmap.createBitmap(bitmap,
                            bitmap.getWidth()/2 - bitmap.getHeight()/2,
                            0,
                            bitmap.getHeight(),
                            bitmap.getHeight());
                }
                if(bitmap.getHeight() == bitmap.getWidth()){
                    resizedBitmap = Bitmap.createBitmap(bitmap,
                            0,
                            0,
                            bitmap.getHeight(),
                            bitmap.getWidth());
                }
                break;
            case 1:
                // 倍率指定
                scaleWidth = tmpX / oldWidth;
                scaleHeight = tmpY / oldHeight;
                scaleFactor = scaleWidth < scaleHeight ? scaleWidth : scaleHeight;
                Matrix scale = new Matrix();
                scale.postScale(scaleFactor, scaleFactor);
                resizedBitmap = Bitmap.createBitmap(bitmap, 0, 0, oldWidth, oldHeight, scale, false);
                break;
            // Any other flag leaves resizedBitmap null; null differs from bitmap, so the source is
            // recycled and null is returned.
            default:
                break;
        }

        // createBitmap can hand back the source itself (a square crop, or a scale of one), so
        // recycling it would destroy the result.
        if(resizedBitmap != bitmap){
            bitmap.recycle();
        }
        return resizedBitmap;
    }
}
