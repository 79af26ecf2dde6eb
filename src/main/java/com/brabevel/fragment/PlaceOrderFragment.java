/*
 * Lists the goods of one category fetched from the server and lets a logged-in user add a goods
 * item to the shared cart by tapping its row. The category id comes from the fragment arguments
 * under "id". requestData fills orderBeans and sets a new adapter when the response arrives. A tap
 * copies the row image onto an overlay that shrinks, fades and drops toward the bottom of the
 * screen. placeOrder then merges the goods item into StaticValues.myGoodsList, writes it through
 * CartGoodsController and broadcasts "place_order_success".
 */
package com.brabevel.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brabevel.R;
import com.brabevel.bean.GoodsBean;
import com.brabevel.constant.StaticValues;
import com.brabevel.dao.CartGoodsDao;
import com.brabevel.db.CartGoodsController;
import com.brabevel.util.HttpClientUtil;
import com.brabevel.util.ImageLoaderUtil;
import com.brabevel.util.SharedPreUtils;

import java.util.ArrayList;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlaceOrderFragment extends Fragment {

    private View rootView;
    private ListView lvContent;
    private ImageView ivAnimation;
    private String catID;
    /**
     * Cleared and refilled on every successful response. The adapter reads it directly by
     * position.
     */
    private ArrayList<GoodsBean> orderBeans = new ArrayList<>();
    private int page = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_place_order, null);
            // The response arrives asynchronously after this method returns, so lvContent is
            // already bound by initUI when onSuccess uses it.
            requestData();
            initUI();
        }
        return rootView;
    }

    private void initUI() {
        lvContent = (ListView) rootView.findViewById(R.id.lv_place_order_content_list);
        ivAnimation = (ImageView) rootView.findViewById(R.id.iv_place_order_animation);
    }

    private void requestData() {
        // The fragment must be created with arguments holding the category under "id".
        catID = getArguments().getString("id");

        String url = "http://www.store.example//index.php?controller=app&action=pro_list";
        RequestParams params = new RequestParams();
        params.put("device","android");
        params.put("cat", catID);

        HttpClientUtil.getInstance(getActivity()).post(getActivity(), url, params, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String result = new String(responseBody);

                try {
                    // Cleared before parsing. If a goods item fails midway, the items parsed so
                    // far stay and are still shown, because the adapter is set after the catch.
                    orderBeans.clear();

                    JSONObject jsonObject = new JSONObject(result);
                    JSONArray array = jsonObject.optJSONArray("result");
                    // A missing or non-array "result" gives null, which leaves the list empty.
                    for (int j = 0; array != null && j < array.length(); j++) {
                        JSONObject object = array.getJSONObject(j);
                        GoodsBean bean = new GoodsBean();
                        bean.setId(object.getString("id"));
                        bean.setImageUrl(object.getString("img"));
                        bean.setName(object.getString("name"));
                        bean.setInstruction(object.getString("description"));
                        bean.setTime(object.getString("keywords"));
                        // sell_price arrives as a string and is parsed into the double shown in
                        // the row.
                        bean.setPrice(Double.parseDouble(object.getString("sell_price")));
                        bean.setSelected(true);
                        orderBeans.add(bean);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // A new adapter is set on each response instead of notifying the old one of
                // changes.
                lvContent.setAdapter(new PlaceOrderListAdapter());
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

            }

        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    class PlaceOrderListAdapter extends BaseAdapter{

        @Override
        public int getCount() {
            return orderBeans.size();
        }

        @Override
        public GoodsBean getItem(int position) {
            return orderBeans.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        class ViewHolder{
            ImageView ivPic;
            TextView tvName;
            TextView tvInstruct;
            TextView tvTime;
            TextView tvPrice;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final ViewHolder viewHolder;

            // Each recycled row keeps its looked-up child views in its tag, so findViewById runs
            // only when a row is first inflated.
            if(convertView == null){
                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.item_list_place_order, null);
                viewHolder = new ViewHolder();

                viewHolder.ivPic = (ImageView) convertView.findViewById(R.id.iv_item_place_order);
                viewHolder.tvName = (TextView) convertView.findViewById(R.id.tv_item_place_order_name);
                viewHolder.tvInstruct = (TextView) convertView.findViewById(R.id.tv_item_place_order_instruct);
                viewHolder.tvTime = (TextView) convertView.findViewById(R.id.tv_item_place_order_time);
                viewHolder.tvPrice = (TextView) convertView.findViewById(R.id.tv_item_place_order_cost);

                convertView.setTag(viewHolder);
            }else{
                viewHolder = (ViewHolder) convertView.getTag();
            }

            final GoodsBean bean = getItem(position);
            ImageLoaderUtil.DisplayImage("http://www.store.example/" + bean.getImageUrl(), viewHolder.ivPic, 0);
            viewHolder.tvName.setText(bean.getName());
            viewHolder.tvInstruct.setText(bean.getInstruction());
            viewHolder.tvTime.setText(bean.getTime());
            viewHolder.tvPrice.setText("￥" + bean.getPrice());

            // Reattached on every bind, so a recycled row's listener captures the bean and holder
            // of its current position.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // place a order
                    if (!SharedPreUtils.getBoolean("is_login", false)) {
                        Toast.makeText(getActivity(), "请先登录", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // The animation starts from the tapped row's own image before the cart is
                    // updated.
                    initAnimation(viewHolder.ivPic);
                    placeOrder(bean);
                }
            });

            return convertView;
        }
    }

    /**
     * Builds a one-unit cart entry for the uid. If myGoodsList already holds an entry with the
     * same goods id, that entry's count goes up by one, for example 2 becomes 3. Otherwise the new
     * entry is appended. Entries with a null goods id are skipped in the search.
     */
    private void placeOrder(GoodsBean bean) {
        boolean isInBasket = false;

        CartGoodsDao newGoodsDao = new CartGoodsDao();
        newGoodsDao.setGoods_id(bean.getId());
        newGoodsDao.setImageUrl(bean.getImageUrl());
        newGoodsDao.setName(bean.getName());
        newGoodsDao.setNumber(1);
        newGoodsDao.setPrice(bean.getPrice());
        newGoodsDao.setSelected(true);
        newGoodsDao.setUid(SharedPreUtils.getString("uid"));

        for (CartGoodsDao goodsDao : StaticValues.myGoodsList) {
            if(goodsDao.getGoods_id() != null){
                if(goodsDao.getGoods_id().equals(newGoodsDao.getGoods_id())){
                    isInBasket = true;
                    goodsDao.setNumber(goodsDao.getNumber() + 1);
                    break;
                }
            }

        }

        if(!isInBasket){
            // add a new good in basket
            newGoodsDao.setNumber(1);
            StaticValues.myGoodsList.add(newGoodsDao);
        }
        // Called in both branches, after the in-memory list has been updated.
        CartGoodsController.addOrUpdate(newGoodsDao);

        // send broadcast
        Intent mIntent = new Intent("place_order_success");
        // Lets any registered receiver react to the cart change.
        getActivity().sendBroadcast(mIntent);
    }

    /**
     * Places ivAnimation over the tapped image at the same window x, 120dp higher, and shows the
     * same drawable. It then fades the overlay to 0.1, shrinks it to 30% around its centre and
     * moves it down, all over 500 ms.
     */
    private void initAnimation(ImageView image) {
        int []location = new int[2];
        image.getLocationInWindow(location);

        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        final float scale = getActivity().getResources().getDisplayMetrics().density;
        // Converts 120dp to pixels with rounding. At density 2.0, 120×2+0.5 is 240.5, which
        // truncates to 240.
        final int dpPix = (int) (120 * scale + 0.5f);
        layoutParams.setMargins(location[0], location[1]-dpPix, 0, 0);
        ivAnimation.setLayoutParams(layoutParams);
        ivAnimation.setImageDrawable(image.getDrawable());
        ivAnimation.setVisibility(View.VISIBLE);

        Animation animation_alpha = new AlphaAnimation(1.0f, 0.1f);
        animation_alpha.setRepeatCount(0);
        animation_alpha.setDuration(500);

        Animation animation_scale = new ScaleAnimation(1.0f, 0.3f, 1.0f, 0.3f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        animation_scale.setRepeatCount(0);
        animation_scale.setDuration(500);

        int windowHeight = getActivity().getWindowManager().getDefaultDisplay().getHeight();
        // Moves the overlay down by windowHeight minus y minus dpPix. With a 1920 window, y 800
        // and dpPix 240, the top starts at 560 and moves 880, ending at 1440.
        Animation animation_translate = new TranslateAnimation(0, 0, 0, windowHeight-location[1]-dpPix);
        animation_translate.setRepeatCount(0);
        animation_translate.setDuration(500);

        // Passing true makes the three animations share one interpolator, and they run together
        // over the same 500 ms.
        AnimationSet animationSet = new AnimationSet(true);
        animationSet.addAnimation(animation_alpha);
        animationSet.addAnimation(animation_scale);
        animationSet.addAnimation(animation_translate);

        animation_translate.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Hides the overlay once the drop finishes, so it does not stay on top of the
                // list.
                ivAnimation.setVisibility(View.GONE);
            }
        });
        ivAnimation.startAnimation(animationSet);
    }

}
