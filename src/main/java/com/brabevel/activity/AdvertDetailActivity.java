/*
 * Shows one advert's title and HTML body, both passed in the launching intent, and closes when the
 * back icon is tapped.
 */
package com.brabevel.activity;

import android.app.Activity;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.brabevel.R;

/**
 * 广告详情
 */
public class AdvertDetailActivity extends Activity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_advert_detail);
        initUI();
    }

    private void initUI() {
        findViewById(R.id.iv_advert_detail_back).setOnClickListener(this);// 返回
        TextView tvTitle = (TextView) findViewById(R.id.tv_advert_detail_title);// 标题
        TextView tvContent = (TextView) findViewById(R.id.tv_advert_detail_content);// 内容

        // Both extras are optional; when either is missing or empty, its view keeps whatever text
        // the layout gives it.
        String name = getIntent().getStringExtra("name");
        String content = getIntent().getStringExtra("content");
        if (!TextUtils.isEmpty(name)) {
            tvTitle.setText(name);
        }
        if (!TextUtils.isEmpty(content)) {
            // Html.fromHtml turns the body into styled text and hands each img tag to
            // MenuInfoActivity.URLImageParser, which is given the TextView being filled.
            tvContent.setText(Html.fromHtml(content, new MenuInfoActivity.URLImageParser(tvContent), null));
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_advert_detail_back:
                finish();
                break;

            default:
                break;
        }
    }
}
