/*
 * Main screen with three tabs (home, orders, personal center). A RadioGroup drives
 * FragmentTabAdapter, which swaps fragments into the content frame and reports each change so this
 * class can recolour the tab labels. A "payment_success" broadcast only sets a flag, and the next
 * onStart turns it into a simulated tap on the order tab. The back key must be pressed twice
 * within two seconds to exit.
 */
package com.brabevel.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.Window;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.brabevel.R;
import com.brabevel.adapter.FragmentTabAdapter;
import com.brabevel.fragment.HomePageFragment;
import com.brabevel.fragment.OrderFragment;
import com.brabevel.fragment.PersonalCenterFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * 主页
 */
public class MainActivity extends FragmentActivity {

    private RadioGroup radioGroup;// 标签

    /**
     * Kept in the same order as tabList and the RadioGroup's children: home, order, personal
     * center.
     */
    private List<Fragment> fragmentList;

    private List<String> tabList;

    private FragmentTabAdapter tabAdapter;

    /**
     * Set by myReceiver and consumed and reset in onStart, so the switch happens once when the
     * screen comes back to the front.
     */
    private boolean switchToOrder = false;

    /**
     * Time of the last back press in milliseconds; starting at 0 means the first press always
     * shows the prompt.
     */
    private long exitTime = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_main);
        // initUI must run before initListener, because the adapter is built from the lists and
        // RadioGroup it creates.
        initUI();
        initListener();
        registerReceiver();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate, so the receiver stays active for the activity's
        // whole lifetime, even while it is in the background.
        unregisterReceiver(myReceiver);
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (switchToOrder) {
            // performClick simulates a user tap on the second radio button, so the adapter's
            // checked-change handling swaps in OrderFragment.
            radioGroup.getChildAt(1).performClick();
            switchToOrder = false;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private void initUI() {
        radioGroup = (RadioGroup) findViewById(R.id.rg_main_button);
        // 初始化碎片集合
        fragmentList = new ArrayList<Fragment>();
        fragmentList.add(new HomePageFragment());
        fragmentList.add(new OrderFragment());
        fragmentList.add(new PersonalCenterFragment());

        //标签的名字
        tabList = new ArrayList<String>();
        tabList.add("HomePageFragment");
        tabList.add("OrderFragment");
        tabList.add("PersonalCenterFragment");

        ((RadioButton)radioGroup.getChildAt(0)).setChecked(true);
    }

    private void initListener() {
        // Built from the fragment and tag lists, the content frame id and the RadioGroup.
        tabAdapter = new FragmentTabAdapter(this, fragmentList, tabList, R.id.fl_main_content,
                radioGroup);
        // 监听当前选中的那个加载,可设置
        tabAdapter.setOnRadGroupExtraCheckedChangedListener(new FragmentTabAdapter.OnRadGroupExtraCheckedChangedListener()
        {
            @Override
            public void OnRadGroupExtraCheckedChanged(RadioGroup radioGroup,int checkedId,int index)
            {
                // Paints the checked button in the red colour and every other button in gray.
                for (int i = 0; i < radioGroup.getChildCount(); i++)
                {
                    RadioButton raButton= (RadioButton)radioGroup.getChildAt(i);
                    if(checkedId == raButton.getId()){
                        raButton.setTextColor(getResources().getColor(R.color.red_rbt_text));
                    }else{
                        raButton.setTextColor(getResources().getColor(R.color.gray_rbt_text));
                    }
                }
                // After the loop, the second button's text is always set to white, whichever tab
                // is checked.
                RadioButton radioButton = (RadioButton) radioGroup.getChildAt(1);
                radioButton.setTextColor(getResources().getColor(R.color.white));
            }
        });
    }

    @Override
    public synchronized boolean onKeyDown(int keyCode, KeyEvent event) {

        boolean stop;

        if (keyCode==KeyEvent.KEYCODE_BACK) {
            // For example, a press at 10,000 ms stores 10,000 and shows the toast; a press at
            // 11,500 ms gives 1,500, which is not over 2,000, so the activity finishes.
            if (System.currentTimeMillis() - exitTime > 2000) {
                Toast.makeText(this, "再按一次返回键退出", Toast.LENGTH_SHORT).show();
                this.exitTime = System.currentTimeMillis();
            } else {
                this.finish();
            }

            // Returning true consumes the back key, so the default handler never finishes the
            // activity on the first press.
            stop = true;
        } else {
            stop = super.onKeyDown(keyCode, event);
        }

        return stop;
    }

    private void registerReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("payment_success");
        registerReceiver(myReceiver, intentFilter);
    }

    private BroadcastReceiver myReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("payment_success")) {
                // Only records the event; the tab switch waits for onStart so the UI changes when
                // the activity is shown again.
                switchToOrder = true;
            }
        }
    };
}
