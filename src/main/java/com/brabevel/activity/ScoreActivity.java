/*
 * Lets the user pick a star rating and send it to the server as a score. The rating bar keeps the
 * score field and its label in step. The submit button posts the device type, the stored uid and
 * the score, and shows a progress dialog while the request runs. The screen closes only when the
 * server answers with code "0"; the back button closes it without sending anything.
 */
package com.brabevel.activity;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.RatingBar;
import android.widget.RatingBar.OnRatingBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import com.brabevel.R;
import com.brabevel.util.HttpClientUtil;
import com.brabevel.util.SharedPreUtils;
import com.brabevel.view.MyProgressDialog;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class ScoreActivity extends Activity implements OnClickListener {

	private RatingBar rbScore;
	/**
	 * The starting value goes to the bar through setProgress. It is sent unchanged if the user
	 * never moves the bar.
	 */
	private int score = 4;
	private TextView tvScore;
	private Resources resources;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_score);
		resources = getResources();
		initUI();
	}

	private void initUI() {
		findViewById(R.id.iv_score_back).setOnClickListener(this);

		rbScore = (RatingBar) findViewById(R.id.rb_score);
		tvScore = (TextView) findViewById(R.id.tv_score_score);

		findViewById(R.id.btn_score_submit).setOnClickListener(this);
		
		rbScore.setProgress(score);
		tvScore.setText(score + "分");
		rbScore.setOnRatingBarChangeListener(new OnRatingBarChangeListener() {

			@Override
			public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
				// The cast truncates a fractional rating, so a rating of 3.5 is stored and sent as
				// 3.
				score = (int) rating;
				tvScore.setText(score + "分");
			}
		});
	}

	/**
	 * 提交评分
	 */
	private void submit() {
		MyProgressDialog.dialogShow(ScoreActivity.this);
		String url = "http://www.shop.example//index.php?controller=app&action=mark";
		RequestParams params = new RequestParams();
		params.put("device", "android");
		params.put("uid", SharedPreUtils.getString("uid"));
		params.put("score", score + "");
		HttpClientUtil.getInstance(this).post(this, url, params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				String response = new String(responseBody);
				try {
					JSONObject jsonObject = new JSONObject(response);
					String code = jsonObject.getString("code");
					// Only code "0" counts as success. Any other code shows the server's message
					// and keeps the screen open, so the user can submit again.
					if (null != code && code.equals("0")) {
						Toast.makeText(ScoreActivity.this, resources.getString(R.string.str_submit_success),
								Toast.LENGTH_SHORT).show();
						MyProgressDialog.dialogHide();
						finish();
					} else {
						// If "message" is absent, getString throws, and the catch below swallows
						// it without any toast.
						String message = jsonObject.getString("message");
						Toast.makeText(ScoreActivity.this, message, Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// The dialog is hidden on every success path, including when the body is not valid
				// JSON.
				MyProgressDialog.dialogHide();
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				// On an HTTP or network failure the score is kept, so the user can retry.
				MyProgressDialog.dialogHide();
				Toast.makeText(ScoreActivity.this, resources.getString(R.string.str_submit_failed), Toast.LENGTH_SHORT)
						.show();
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_score_back:
			finish();
			break;
		case R.id.btn_score_submit:
			submit();
			break;

		default:
			break;
		}
	}

}
