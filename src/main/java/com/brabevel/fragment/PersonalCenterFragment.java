/*
 * Shows the signed-in user's avatar, phone number and balance, and sends each tap either to the
 * matching screen or to the login screen. The login flag, uid, phone, balance and avatar path are
 * all read from SharedPreUtils. requestData and uploadPic write new values into SharedPreUtils and
 * then call showInfo to redraw. Tapping the avatar opens a bottom popup for the camera or the
 * album. onActivityResult receives the chosen image, crops the centre square, scales it to 160 by
 * 160, saves it as PNG and uploads it. headCameraPath is set before the camera starts and read
 * when it returns, so it also goes into the saved instance state.
 */
package com.brabevel.fragment;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.brabevel.R;
import com.brabevel.activity.ChangePwdActivity;
import com.brabevel.activity.DeliverAddressActivity;
import com.brabevel.activity.LoginActivity;
import com.brabevel.activity.MessagesActivity;
import com.brabevel.activity.MyCouponActivity;
import com.brabevel.activity.RechargeActivity;
import com.brabevel.activity.SellerCouponActivity;
import com.brabevel.util.HttpClientUtil;
import com.brabevel.util.ImageLoaderUtil;
import com.brabevel.util.PathInfo;
import com.brabevel.util.PictureDispose;
import com.brabevel.util.SharedPreUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class PersonalCenterFragment extends Fragment implements View.OnClickListener {

    /**
     * Inflated once and kept, so later onCreateView calls return the same tree, with ivHead,
     * tvAccount, tvBalance and their listeners still bound.
     */
    private View rootView;

    /**
     * Built lazily by the first showPicturePopup and reused after that. The camera, album and
     * cancel handlers call dismiss on it, so they rely on the popup having been shown first.
     */
    PopupWindow popupWindow;

    public static final String IMAGE_UNSPECIFIED = "image/*";

    /**
     * Absolute path of the file the camera was told to write. Request code 1 in onActivityResult
     * decodes it only if that file exists.
     */
    private String headCameraPath;
    private ImageView ivHead;
    private TextView tvAccount;
    private TextView tvBalance;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Restores the camera target, so a photo result delivered to a recreated fragment can
        // still find its file.
        if (savedInstanceState != null) {
            headCameraPath = savedInstanceState.getString("headCameraPath");
        }
        // On later calls the cached view is returned as it is, and initUI is not run a second
        // time.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_personal_center, null);
            initUI();
        }
        return rootView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // 相机返回前碎片可能被重建
        outState.putString("headCameraPath", headCameraPath);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The balance is fetched only when logged in. showInfo draws cached values at once, and
        // the request redraws again when it succeeds.
        boolean islogin = SharedPreUtils.getBoolean("is_login", false);

        if(islogin){
            requestData();
        }
        showInfo();

    }

    /**
     * Redraws the header only from stored preferences, with no network call. When logged out it
     * shows the default logo, a tap-to-login prompt and an empty balance.
     */
    private void showInfo() {
        boolean islogin = SharedPreUtils.getBoolean("is_login", false);

        if(islogin){
            String icon = SharedPreUtils.getString("head_img");
            String account = SharedPreUtils.getString("phone");
            String balance = SharedPreUtils.getString("account_balance");

            // An empty avatar path passes null, so the loader shows logo_white. Otherwise the
            // stored relative path is appended to the server base.
            ImageLoaderUtil.DisplayImage(TextUtils.isEmpty(icon) ? null : "http://www.store.example/" + icon, ivHead, R.drawable.logo_white);

            if(TextUtils.isEmpty(account)){
                tvAccount.setText("");
            }else{
                tvAccount.setText(account);
            }

            // A missing balance shows as 0.0 with the yuan suffix. A stored "12.5" shows as
            // "12.5元".
            if(TextUtils.isEmpty(balance)){
                tvBalance.setText("0.0元");
            }else{
                tvBalance.setText(balance+"元");
            }
        }else{
            ivHead.setImageResource(R.drawable.logo_white);
            tvAccount.setText("点击登录");
            tvBalance.setText("");
        }

    }

    /**
     * Posts the device tag and uid to the account log action. On success it stores result.balance
     * under "account_balance" and redraws. A failed request is ignored, so the cached balance
     * stays on screen.
     */
    private void requestData() {
        String url = "http://www.store.example//index.php?controller=app&action=account_log";
        RequestParams params = new RequestParams();
        params.put("device","android");
        params.put("uid", SharedPreUtils.getString("uid"));

        HttpClientUtil.getInstance(getActivity()).post(getActivity(), url, params, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String result = new String(responseBody);

                try {
                    JSONObject jsonObject = new JSONObject(result);
                    // optJSONObject gives null when "result" is missing or not an object, and then
                    // the stored balance is kept. A result without "balance" throws JSONException,
                    // which is caught below.
                    JSONObject object = jsonObject.optJSONObject("result");
                    if(object != null){
                        String balance = object.getString("balance");
                        SharedPreUtils.putString("account_balance", balance);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Runs even when parsing failed, so the screen shows whatever balance is cached.
                showInfo();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

            }
        });
    }

    /**
     * Binds the three header views and sends all clicks, including the login-gated rows, to this
     * fragment's onClick.
     */
    private void initUI() {
        ivHead = (ImageView) rootView.findViewById(R.id.iv_personal_head);
        tvAccount = (TextView) rootView.findViewById(R.id.tv_personal_account);
        tvBalance = (TextView) rootView.findViewById(R.id.tv_personal_balance);

        ivHead.setOnClickListener(this);
        rootView.findViewById(R.id.btn_personal_recharge).setOnClickListener(this);
        rootView.findViewById(R.id.ll_personal_coupon).setOnClickListener(this);
        rootView.findViewById(R.id.ll_personal_coupon_seller).setOnClickListener(this);
        rootView.findViewById(R.id.ll_personal_address).setOnClickListener(this);
        rootView.findViewById(R.id.ll_personal_change_pwd).setOnClickListener(this);
        rootView.findViewById(R.id.ll_personal_message).setOnClickListener(this);
    }


    /**
     * show move bottom pop window
     */
    public void showPicturePopup(){
        // The popup view is inflated once, and its three buttons also report to onClick.
        if(popupWindow == null){
            View popView = LayoutInflater.from(getActivity()).inflate(R.layout.popup_upload_picture, null);
            popView.findViewById(R.id.tv_upload_picture_graph).setOnClickListener(this);
            popView.findViewById(R.id.tv_upload_picture_album).setOnClickListener(this);
            popView.findViewById(R.id.tv_upload_picture_cancel).setOnClickListener(this);

            popupWindow = new PopupWindow(popView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // 设置动画效果
            popupWindow.setAnimationStyle(R.style.popwin_anim_style);
        }
        // 点击其他地方消失
        ColorDrawable cd = new ColorDrawable(Color.TRANSPARENT);
        popupWindow.setBackgroundDrawable(cd);

        // 设置背景半透明
        WindowManager.LayoutParams lp = getActivity().getWindow().getAttributes();
        // Dims the whole activity window to 40% opacity while the popup is open. The dismiss
        // listener below sets it back to 1.
        lp.alpha = 0.4f;

        getActivity().getWindow().setAttributes(lp);

        popupWindow.setOutsideTouchable(true);
        popupWindow.setFocusable(true);
        popupWindow.showAtLocation(rootView, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 150, 0);

        popupWindow.update();

        // Set again on each show, replacing the earlier listener with an equal one.
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                final Window window = getActivity().getWindow();
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // 关闭时半透明效果取消，这里要延迟一点，否则动画效果没有了。
                        WindowManager.LayoutParams lp = window.getAttributes();

                        // 设置背景透明
                        lp.alpha = 1f;

                        window.setAttributes(lp);
                    }
                }, 300);

            }
        });
    }


        /**
         * take a photo
         */
        public void getPicFromPhotograph () {
            Intent getImageByCamera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            File mpath = new File(PathInfo.SDPATH+PathInfo.getWholeImageSubPath());
            if (!mpath.exists()) {
                mpath.mkdirs();
            }

            // Each capture gets a fresh name: the current millis plus ".png" in the image
            // subdirectory under PathInfo.SDPATH. The path is kept in the field for
            // onActivityResult.
            headCameraPath = PathInfo.SDPATH + PathInfo.getWholeImageSubPath() + System.currentTimeMillis() + ".png";
            File file = new File(headCameraPath);
            //获取照片保存的URI
            Uri mOutPutFileUri = Uri.fromFile(file);
            getImageByCamera.putExtra(MediaStore.EXTRA_OUTPUT, mOutPutFileUri);
            // Request code 1 picks the camera branch in onActivityResult, and 2 picks the album
            // branch.
            startActivityForResult(getImageByCamera, 1);
            // Dismissing here fires the dismiss listener, which restores the window opacity.
            popupWindow.dismiss();
        }

        /**
         * get a picture from photo library
         */
        public void getPicFromAlbum () {
            Intent getImage = new Intent(Intent.ACTION_PICK);
            getImage.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, IMAGE_UNSPECIFIED);
            startActivityForResult(getImage, 2);
            popupWindow.dismiss();
        }


    @Override
    public void onClick(View v) {
        // Read once per click. The messages row and the three popup buttons do not check it.
        boolean islogin = SharedPreUtils.getBoolean("is_login", false);

        switch (v.getId()){
            // Logged out, the avatar opens login. Logged in, it opens the picture source popup.
            case R.id.iv_personal_head:
                if(!islogin){
                    Intent intent = new Intent(getActivity(), LoginActivity.class);
                    getActivity().startActivity(intent);
                }else {
                    showPicturePopup();
                }
                break;
            case R.id.btn_personal_recharge:
                if(islogin){
                    Intent intent = new Intent(getActivity(), RechargeActivity.class);
                    getActivity().startActivity(intent);
                }else {
                    Intent intent = new Intent(getActivity(), LoginActivity.class);
                    getActivity().startActivity(intent);
                }
                break;
            case R.id.ll_personal_coupon:
                if(islogin){
                    Intent intent = new Intent(getActivity(), MyCouponActivity.class);
                    getActivity().startActivity(intent);
                }else {
                    Intent intent = new Intent(getActivity(), LoginActivity.class);
                    getActivity().startActivity(intent);
                }
                break;
            case R.id.ll_personal_coupon_seller:
                if(islogin){
                    Intent intent = new Intent(getActivity(), SellerCouponActivity.class);
                    getActivity().startActivity(intent);
                }else {
                    Intent intent = new Intent(getActivity(), LoginActivity.class);
                    getActivity().startActivity(intent);
                }
                break;
            case R.id.ll_personal_address:
                if(islogin){
                    Intent intent = new Intent(getActivity(), DeliverAddressActivity.class);
                    // Tells the address screen it was opened from here. Unlike the other rows,
                    // this one launches through the fragment's own startActivity.
                    intent.putExtra("from", "personal");
                    startActivity(intent);
                }else {
                    Intent intent = new Intent(getActivity(), LoginActivity.class);
                    getActivity().startActivity(intent);
                }
                break;
            case R.id.ll_personal_change_pwd:
                if(islogin){
                    Intent intent = new Intent(getActivity(), ChangePwdActivity.class);
                    getActivity().startActivity(intent);
                }else {
                    Intent intent = new Intent(getActivity(), LoginActivity.class);
                    getActivity().startActivity(intent);
                }
                break;
            // Opens messages whether or not the user is logged in.
            case R.id.ll_personal_message:
                Intent intent = new Intent(getActivity(), MessagesActivity.class);
                getActivity().startActivity(intent);
                break;
            case R.id.tv_upload_picture_graph:
                getPicFromPhotograph();
                break;
            case R.id.tv_upload_picture_album:
                getPicFromAlbum();
                break;
            case R.id.tv_upload_picture_cancel:
                popupWindow.dismiss();
                break;
        }
    }



    /**
     * resultCode is not checked. The camera branch relies on the target file existing, and the
     * album branch relies on data being non-null. Any request code other than 1 or 2 leaves bitmap
     * null, so nothing is saved or uploaded.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Creates the head subdirectory before the cropped avatar is written into it.
        File pathFile=new File(PathInfo.SDPATH+PathInfo.getWholeHeadSubPath());
        Bitmap bitmap = null;
        if(!pathFile.exists()){
            pathFile.mkdirs();
        }
        switch (requestCode){
            case 1:
                // If the capture was cancelled, no file exists at headCameraPath, so the method
                // returns without decoding.
                if(!new File(headCameraPath).exists()){
                    return;
                }
                bitmap = PictureDispose.decodeSampledBitmapFromFile(headCameraPath);
                break;
            case 2:
                if(data == null){
                    return;
                }
                Uri originalUri = data.getData();        //获得图片的uri
                // Maps the picked content URI to a file path through the MediaStore DATA column.
                // If the query returns null, the URI's own path is decoded directly.
                Cursor cursor = getActivity().managedQuery(originalUri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null);
                String img_url;
                if(cursor != null){
                    cursor.moveToFirst();
                    int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                    img_url = cursor.getString(column_index);
                }else{
                    img_url = originalUri.getPath();
                }
                bitmap = PictureDispose.decodeSampledBitmapFromFile(img_url);
                break;
        }


        // Centre crop to a square. An 800×600 bitmap gives smallSide 600, x 100 and y 0, so the
        // middle 600×600 is kept and then scaled to 160×160.
        if(bitmap != null){
            try{
                int bh = bitmap.getHeight();
                int bw = bitmap.getWidth();
                int smallSide = bh>bw?bw:bh;
                int x = (bw - smallSide)/2;
                int y = (bh - smallSide)/2;
                bitmap = Bitmap.createBitmap(bitmap, x, y, smallSide, smallSide);

                bitmap = Bitmap.createScaledBitmap(bitmap, 160, 160, true);
                // Named "image" plus the current millis plus ".png" inside the head subdirectory,
                // so repeated uploads never overwrite each other.
                File pictureFile = new File(PathInfo.SDPATH+"/"+PathInfo.getWholeHeadSubPath()+"image"+System.currentTimeMillis()+".png");
                OutputStream out = new FileOutputStream(pictureFile);
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                out.close();
                // Uploading starts only after the stream is closed, so the PNG is fully written.
                uploadPic(pictureFile);

            }catch (IOException e){
                e.printStackTrace();
                // Only an IOException from writing the file shows this failure toast. Upload
                // outcomes are reported by uploadPic's callbacks.
                Toast.makeText(getActivity(), "上传失败", Toast.LENGTH_SHORT).show();
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Posts the device tag, uid and, under "headimg", the avatar file. The file is attached only
     * when it exists and is non-empty. If attaching throws FileNotFoundException, the request is
     * still sent without the image.
     */
    private void uploadPic(File file) {
        String url = "http://www.store.example//index.php?controller=app&action=uploadheadimg";
        RequestParams params = new RequestParams();
        params.put("device", "android");
        params.put("uid", SharedPreUtils.getString("uid"));
        if (file.exists() && file.length() > 0) {
            try {
                params.put("headimg", file);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }

        HttpClientUtil.getInstance(getActivity()).post(getActivity(), url, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String result = new String(responseBody);

                try {
                    JSONObject jsonObject = new JSONObject(result);
                    String code = jsonObject.getString("code");
                    // Code "0" means success. The response's result holds the new avatar path,
                    // which is stored under "head_img" and redrawn. Any other code shows the
                    // server's message text.
                    if(code != null && code.equals("0")){
                        String img = jsonObject.getString("result");
                        SharedPreUtils.putString("head_img", img);
                        showInfo();
                        Toast.makeText(getActivity(), "上传成功", Toast.LENGTH_SHORT).show();
                    }else{
                        String msg = jsonObject.getString("message");
                        Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(getActivity(), "上传失败", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                Toast.makeText(getActivity(), "上传失败", Toast.LENGTH_SHORT).show();
            }
        });
    }
}
