/*
 * Fetches the message list from the server when the screen opens and shows it in a ListView. The
 * request posts device=android. A reply with code "0" refills two parallel lists, contents and
 * times, which the inner adapter reads by position, and then the adapter is told to redraw. Any
 * other code shows the server's message. A progress dialog covers the request and is hidden in
 * both callbacks.
 */
package com.brabevel.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.brabevel.R;
import com.brabevel.util.HttpClientUtil;
import com.brabevel.view.MyProgressDialog;

import java.util.ArrayList;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 消息列表
 */
public class MessagesActivity extends Activity implements View.OnClickListener {

    private ListView lvContent;

    /**
     * Reads contents and times directly rather than keeping its own copy, so any change to those
     * lists must be followed by notifyDataSetChanged.
     */
    private MessageListAdapter adapter;

    // 消息内容
    private ArrayList<String> contents = new ArrayList<String>();

    // 消息时间
    private ArrayList<String> times = new ArrayList<String>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_messages);
        initUI();
        // initUI has to run first, because the response callback calls notifyDataSetChanged on the
        // adapter created there.
        requestData();
    }

    private void initUI() {
        findViewById(R.id.iv_messages_back).setOnClickListener(this);// 返回
        lvContent = (ListView) findViewById(R.id.lv_messages_content);// 消息列表
        adapter = new MessageListAdapter();
        lvContent.setAdapter(adapter);
    }

    /**请求消息列表*/
    private void requestData() {
        MyProgressDialog.dialogShow(this);
        String url = "http://www.app-server.example//index.php?controller=app&action=messagelist";
        RequestParams params = new RequestParams();
        params.put("device", "android");
        HttpClientUtil.getInstance(this).post(this, url, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // A reply that is not JSON or lacks code lands in the JSONException branch, which
                // only logs; the dialog is still hidden below.
                String response = new String(responseBody);
                try {
                    JSONObject object = new JSONObject(response);
                    String code = object.getString("code");
                    if (null != code && code.equals("0")) {
                        JSONArray array = object.optJSONArray("result");
                        // Both lists are cleared together and filled in the same loop, so they
                        // stay the same length and getView can index times by the same position as
                        // contents. Missing fields become empty strings through optString.
                        contents.clear();
                        times.clear();
                        if (null != array) {
                            for (int i = 0; i < array.length(); i++) {
                                JSONObject item = array.getJSONObject(i);
                                contents.add(item.optString("content"));
                                times.add(item.optString("time"));
                            }
                        }
                        // A reply with no result array, or an empty one, leaves both lists empty,
                        // so the list goes blank and the empty-list toast appears.
                        adapter.notifyDataSetChanged();
                        if (contents.size() == 0) {
                            Toast.makeText(MessagesActivity.this, "暂无消息", Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(MessagesActivity.this, object.getString("message"), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                MyProgressDialog.dialogHide();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                Toast.makeText(MessagesActivity.this, "获取消息失败", Toast.LENGTH_SHORT).show();
                MyProgressDialog.dialogHide();
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_messages_back:
                finish();
                break;

            default:
                break;
        }
    }

    class MessageListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // The row count follows contents alone; times is indexed by the same positions.
            return contents.size();
        }

        @Override
        public String getItem(int position) {
            return contents.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id, since messages carry no id of their own here.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            // Rows are inflated only when the ListView has none to recycle; the ViewHolder kept in
            // the tag spares findViewById calls on reused rows.
            if (convertView == null) {
                convertView = LayoutInflater.from(MessagesActivity.this).inflate(R.layout.item_list_message, null);
                viewHolder = new ViewHolder();
                viewHolder.tvContent = (TextView) convertView.findViewById(R.id.tv_item_message_content);
                viewHolder.tvTime = (TextView) convertView.findViewById(R.id.tv_item_message_time);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            viewHolder.tvContent.setText(contents.get(position));
            viewHolder.tvTime.setText(times.get(position));
            return convertView;
        }
    }

    class ViewHolder {
        TextView tvContent;
        TextView tvTime;
    }
}
