/*
 * Views a single image whose URL arrives through an Intent, with zoom handled by ImageZoomHelper.
 * start packs the title and URL under two fixed extra keys, and onCreate reads them back under the
 * same keys. The title is shown when present, and the image is loaded with Picasso. Once a load
 * succeeds, the zoom helper is updated for the new image. An empty URL shows a toast instead.
 */
package com.pelnotix.browser.activity.childs.image;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelnotix.browser.R;
import com.pelnotix.browser.util.ToastUtil;
import com.pelnotix.browser.util.ui.StatusBarUtil;
import com.pelnotix.browser.view.photo.ImageZoomHelper;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

public class LookImageActivity extends Activity implements View.OnClickListener {

    private TextView titleView;
    private ImageView imageView;
    private String imageUrl, imageTitle;

    /**
     * The extra keys written here must match the ones onCreate reads back.
     */
    public static void start(Activity context, String title, String url) {
        Intent starter = new Intent(context, LookImageActivity.class);
        starter.putExtra("PARM_KEY_NAME_TITLE", title);
        starter.putExtra("PARM_KEY_NAME_URL", url);
        context.startActivity(starter);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_look_image);
        StatusBarUtil.setStatusBarColor(this, Color.WHITE, true);
        findViewById(R.id.tv_back).setOnClickListener(this);
        titleView = findViewById(R.id.tv_title);
        // This default title stays when no non-empty title extra arrives.
        titleView.setText("查看图片");
        imageView = findViewById(R.id.image);
        // Created before the load starts, so the Picasso success callback can call update on it.
        final ImageZoomHelper helper = new ImageZoomHelper(imageView);
        helper.setOnViewTapListener(new ImageZoomHelper.OnViewTapListener() {
            @Override
            public void onViewTap(View view, float x, float y) {
            }
        });
        Intent intent = getIntent();
        // Without an Intent both fields stay null, which leads to the toast below.
        if (intent != null) {
            imageUrl = intent.getStringExtra("PARM_KEY_NAME_URL");
            imageTitle = intent.getStringExtra("PARM_KEY_NAME_TITLE");
        }
        if (!TextUtils.isEmpty(imageTitle)) {
            titleView.setText(imageTitle);
        }
        if (!TextUtils.isEmpty(imageUrl)) {
            Picasso.with(this).load(imageUrl).into(imageView, new Callback() {
                @Override
                public void onSuccess() {
                    helper.update();
                }

                @Override
                public void onError() {

                }
            });
        } else {
            ToastUtil.showMessage("未获取图片链接地址");
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_back: {
                finish();
            }
            break;
        }
    }

}
