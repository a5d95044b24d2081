/*
 * Offers four social-network buttons, each opening an external page with an ACTION_VIEW intent so
 * the system picks the app or browser that shows it. The first address comes from a string
 * resource and the other three are written in the code. The buttons have their own listeners, so
 * the activity's onClick only passes header, menu and footer clicks to the base class.
 */
package olive.des.olive;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

public class SnsActivity extends AsMasterActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sns);

        super.setPulicHeader(1, "SNS", 1);

        findViewById(R.id.sns_line).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The resource is read at click time, so changing url_line changes this button's
                // target without touching code; the other three addresses need code edits.
                Uri uri = Uri.parse(getResources().getString(R.string.url_line));
                startActivity(new Intent(Intent.ACTION_VIEW, uri));
            }
        });

        findViewById(R.id.sns_instagram).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Uri uri = Uri.parse("https://www.instagram.com/sample_shop_official");
                startActivity(new Intent(Intent.ACTION_VIEW, uri));
            }
        });

        findViewById(R.id.sns_twitter).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Uri uri = Uri.parse("https://twitter.com/sampleshopjp?lang=ja");
                startActivity(new Intent(Intent.ACTION_VIEW,uri));
            }
        });

        findViewById(R.id.sns_facebook).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Uri uri = Uri.parse("https://ja-jp.facebook.com/Sample-Shop-100000000000000/");
                startActivity(new Intent(Intent.ACTION_VIEW, uri));
            }
        });


    }

    @Override
    protected void onResume() {
        super.onResume();

        setRankAction();
        setPublicFooter(0);
    }

    @Override
    public void onClick(View v) {

        super.getPublicHeaderEvent(v, 1, 1);
        super.getPublicMenuEvent(v);
        super.getPublicFooterEvent(v, 1);
    }

    /**
     * Only the base rank behaviour applies here; this screen adds nothing for any rank.
     */
    @Override
    public void setRankAction() {
        super.setRankAction();
    }

}
