/*
 * Shows one server article chosen by the "id" extra: the title comes from local strings, and the
 * body is fetched and rendered as HTML. Images in that HTML are resolved by URLImageParser, which
 * returns an empty URLDrawable at once and fills it when ImageLoader finishes. It then re-sets the
 * TextView's text so layout picks up the new image size.
 */
package com.brabevel.activity;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.brabevel.R;
import com.brabevel.util.HttpClientUtil;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 菜单栏详细信息
 */
public class MenuInfoActivity extends Activity implements View.OnClickListener {

    private Resources resources;

    /**
     * 1服务区域
     * 2服务条款
     * 3关于
     * 4责任说明
     * 5新手指南
     * 6招聘
     * 7协议及政策说明
     */
    private int id;

    /**
     * Filled by the request callback after initUI has bound it.
     */
    private TextView tvContent;// 内容

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_menu_info);
        resources = getResources();
        // Defaults to 0 when the extra is missing; no case below matches 0, so the title keeps its
        // layout text.
        id = getIntent().getIntExtra("id", 0);

        initUI();
        // Must follow initUI, because the success callback writes into tvContent.
        requestData();
    }

    private void initUI() {
        findViewById(R.id.iv_menu_info_back).setOnClickListener(this);// 返回
        tvContent = (TextView) findViewById(R.id.tv_menu_info_content);// 内容
        TextView tvTitle = (TextView) findViewById(R.id.tv_menu_info_title);// 标题

        switch (id) {
            case 1:
                tvTitle.setText(resources.getString(R.string.str_service_area));
                break;

            case 2:
                tvTitle.setText(resources.getString(R.string.str_service_agreement));
                break;

            case 3:
                tvTitle.setText(resources.getString(R.string.str_about));
                break;

            case 4:
                tvTitle.setText(resources.getString(R.string.str_responsibility_descript));
                break;

            case 5:
                tvTitle.setText(resources.getString(R.string.str_novice_guide));
                break;

            case 6:
                tvTitle.setText(resources.getString(R.string.str_recruit));
                break;

            case 7:
                tvTitle.setText(resources.getString(R.string.str_agreement_policy));
                break;

            default:
                break;
        }
    }

    /**请求数据*/
    private void requestData() {
        // The id is appended to the query, so id 7 requests the article with id=7; the POST body
        // carries only the device field.
        String url = "http://www.app-server.example//index.php?controller=app&action=article&id=" + id;
        RequestParams params = new RequestParams();
        params.put("device", "android");
        HttpClientUtil.getInstance(MenuInfoActivity.this).post(MenuInfoActivity.this, url,
                params, new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers,
                                          byte[] responseBody) {
                        String response = new String(responseBody);
                        try {
                            JSONObject object = new JSONObject(response);
                            // optJSONObject returns null rather than throwing when "result" is
                            // missing or not an object, so such replies leave the content empty.
                            JSONObject  result = object.optJSONObject("result");
                            if (null!= result) {
                                final String content = result.optString("content");
                                if (null!=content) {
                                    // fromHtml calls URLImageParser.getDrawable once per img tag;
                                    // the null tag handler means unknown tags are not handled
                                    // specially.
                                    tvContent.setText(Html.fromHtml(content, new URLImageParser(tvContent), null));
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    @Override
                    public void onFailure(int statusCode, Header[] headers,
                                          byte[] responseBody, Throwable error) {
                    }
                });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_menu_info_back:
                finish();
                break;

            default:
                break;
        }
    }

    /**
     * Placeholder handed to Html: it has no size or bitmap until the image loader fills in the
     * bitmap field and sets its bounds.
     */
    public static class URLDrawable extends BitmapDrawable {
        protected Bitmap bitmap;

        @Override
        public void draw(Canvas canvas) {
            // Draws nothing before the bitmap arrives, and draws it at the bounds origin
            // afterwards.
            if (bitmap != null) {
                canvas.drawBitmap(bitmap, 0, 0, getPaint());
            }
        }
    }

    /**
     * Html.ImageGetter that resolves image sources and repaints the given TextView as each image
     * arrives.
     */
    public static class URLImageParser implements Html.ImageGetter {
        TextView mTextView;

        public URLImageParser(TextView t) {
            mTextView = t;
        }

        @Override
        public Drawable getDrawable(String source) {
            final URLDrawable urlDrawable = new URLDrawable();
            // get the actual source
            String url=source;
            if(!source.contains("www.")){
                url="http://www.app-server.example/"+source;
            }
            ImageLoader imageLoader = ImageLoader.getInstance();
            imageLoader.loadImage(url,new SimpleImageLoadingListener() {
                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    // Runs when loading completes: it stores the bitmap and sizes the placeholder
                    // to the image, for example 300 by 200 pixels.
                    urlDrawable.bitmap=loadedImage;
                    urlDrawable.setBounds(0, 0, loadedImage.getWidth(), loadedImage.getHeight());
                    mTextView.invalidate();
                    // Setting the same text again forces a new layout, so the line holding the
                    // image grows to the new bounds.
                    mTextView.setText(mTextView.getText());
                }
            });

            // Returned before the image loads, with empty bounds, so the image takes no space
            // until the callback sizes it.
            return urlDrawable;
        }


    }
}
