/*
 * Shows a titled screen whose header text comes from the str_city string resource, and closes when
 * the back icon is tapped.
 */
package com.brabevel.activity;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.brabevel.R;

/**
 * 地图（所在城市）
 * mv_map is a placeholder view; a map renderer would draw into it.
 */
public class MapActivity extends Activity implements View.OnClickListener {

    /**
     * Set in onCreate before initUI runs, because initUI reads the title string through it.
     */
    private Resources resources;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_map);
        resources = getResources();
        initUI();
    }

    private void initUI() {
        findViewById(R.id.iv_map_back).setOnClickListener(this);// 返回
        TextView tvTitle = (TextView) findViewById(R.id.tv_map_title);// 标题
        tvTitle.setText(resources.getString(R.string.str_city));
    }

    @Override
    public void onClick(View v) {
        // Only the back icon registers this listener, so any other id falls through to default and
        // does nothing.
        switch (v.getId()) {
            case R.id.iv_map_back:
                finish();
                break;

            default:
                break;
        }
    }
}
