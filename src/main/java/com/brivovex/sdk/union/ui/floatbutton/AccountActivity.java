/*
 * Shows an account-centre dialog window for the signed-in user, with a two-row menu for changing
 * the password and binding a phone. On create it sizes the window, looks up its views and asks the
 * server whether the account already has a phone bound. The menu is built only when the reply
 * comes back with a usable code. Row taps start ResetPassActivity or BindPhoneActivity with
 * request code 1, and onActivityResult redraws the rows from their result codes. Static fields
 * hold the stored password, the switching flag and the adapter, so the static setters can reach
 * them from outside an instance.
 */
package com.brivovex.sdk.union.ui.floatbutton;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.brivovex.sdk.union.UnionSDK;
import com.brivovex.sdk.union.account.AccountApi;
import com.brivovex.sdk.union.account.UserManager;
import com.brivovex.sdk.union.common.Constants;
import com.brivovex.sdk.union.common.Logger;
import com.brivovex.sdk.union.common.SdkInfo;
import com.brivovex.sdk.union.database.PersonService;
import com.brivovex.sdk.union.iapi.ICallback;
import com.brivovex.sdk.union.ui.ThrottledClickListener;
import com.brivovex.sdk.union.ui.floatwidget.ScreenUtil;
import com.brivovex.sdk.union.ui.resource.ResourceUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * 账户中心
 */
public class AccountActivity extends Activity {
    /**
     * Set to this in onCreate so that anonymous listeners and callbacks can use it as their
     * Context.
     */
    private Activity activity;
    private ProgressDialog loadingDialog;
    //Views
    private MyListView listView;
    private TextView userNameView;
    private ImageView userImage;
    public static boolean switchingAccount = false;
    private Button backButton;
    private Button switchButton;
    private ScrollView scrollView;

    /**
     * Read by the click handler and by MenuAdapter.getView; set by the bind-status reply and by a
     * successful bind result.
     */
    private boolean phoneBound = false;
    private List<Map<String, Object>> userRecords;
    
    /**
     * Filled in initMenu and matched to menuTitles by index, so both arrays must keep the same
     * length and order.
     */
    private int[] menuIcons;
    /**
     * These exact strings are compared in the click handler and in getView, so a change here must
     * be made in those places too.
     */
    private String[] menuTitles = new String[]{"修改密码", "绑定手机"};
    /**
     * Static, so setPassword can replace it without an instance; the "修改密码" tap passes it on to
     * ResetPassActivity.
     */
    private static String password;

    private List<Map<String, Object>> menuItems = new ArrayList<>();
    /**
     * Static so that setPassword can refresh the rows; it stays null until initMenu has run.
     */
    private static MenuAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window window = getWindow();
        window.requestFeature(Window.FEATURE_NO_TITLE);
        setContentView(ResourceUtil.getLayout(this, "yw_activity_account"));
        setRequestedOrientation(SdkInfo.getInstance().getOrientation());
        window.getDecorView().setPadding(0, 0, 0, 0);
        WindowManager.LayoutParams wl = window.getAttributes();
        Display dm = getWindowManager().getDefaultDisplay();
        int screenWidth = dm.getWidth();
        int screenHeight = dm.getHeight();
        // Sensor portrait fills the width and uses two thirds of the height, e.g. a 1920 px tall
        // screen gives 1280 px. Every other orientation instead uses two thirds of the width and
        // the full height.
        if (SdkInfo.getInstance().getOrientation() == ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT) {
            wl.width = ViewGroup.LayoutParams.MATCH_PARENT;
            wl.height = (int) (screenHeight / 1.5);
        } else {
            wl.width = (int) (screenWidth / 1.5);
            wl.height = ViewGroup.LayoutParams.MATCH_PARENT;
        }
        window.setAttributes(wl);
        activity = this;
        // initViews also sends the bind-status request, so the listeners and the loading dialog
        // below are set up while that reply is still pending.
        initViews();
        bindListeners();
        // Not cancelable, so it blocks input until the bind-status callback dismisses it.
        loadingDialog = ProgressDialog.show(AccountActivity.this, null, "努力加载中，请稍候……", true, false);
    }

    public void initViews() {
        listView = findViewById(ResourceUtil.getId(activity, "yw_float_btn_account_listView"));
        userNameView = findViewById(ResourceUtil.getId(activity, "yw_float_btn_account_user_name"));
        userImage = findViewById(ResourceUtil.getId(activity, "yw_float_btn_account_user_image"));
        backButton = findViewById(ResourceUtil.getId(activity, "yw_float_btn_account_back"));
        switchButton = findViewById(ResourceUtil.getId(activity, "yw_float_btn_account_sa"));
        scrollView = findViewById(ResourceUtil.getId(activity, "scrollView1"));
        // Hidden until initMenu has data to show, so the user never sees an empty menu.
        scrollView.setVisibility(View.GONE);
        requestBindStatus();
    }

    public void initMenu() {
        menuIcons = new int[]{
                ResourceUtil.getDrawable(activity, "yw_btn_reset_pass"),
                ResourceUtil.getDrawable(activity, "yw_btn_bind_phone")
        };
        // Assumes a current user exists; getCurrentUser() is dereferenced without a check here and
        // again in the query below.
        userNameView.setText("账号：" + UserManager.getInstance().getCurrentUser().getUserName());
        PersonService personService = new PersonService(activity);
        // Looks up the local "user" records whose "name" equals the current user name; only the
        // first match is used.
        userRecords = personService.query("user", "name", UserManager.getInstance().getCurrentUser().getUserName());
        if (userRecords.size() > 0) {
            // 普通帐号直接取出密码数据
            try {
                // A missing "normalPass" value gives null, and toString() then throws, which the
                // catch turns into an empty password.
                password = userRecords.get(0).get("normalPass").toString();
            } catch (Exception e) {
                password = "";
            }
        } else {
            password = "";
        }
        // Each row is a map with a "name" string and an "image" drawable id; getView reads both
        // keys back.
        for (int i = 0; i < menuTitles.length; i++) {
            Map<String, Object> item = new HashMap<>();
            item.put("name", menuTitles[i]);
            item.put("image", menuIcons[i]);
            menuItems.add(item);
        }
        adapter = new MenuAdapter(this, menuItems);
        // Keeps the list from taking focus inside the surrounding ScrollView.
        listView.setFocusable(false);
        listView.setAdapter(adapter);
        scrollView.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A successful bind makes the row show "已绑定".
        if (resultCode == Constants.User.BIND_TEL_SUCCESS) {
            phoneBound = true;
            adapter.notifyDataSetChanged();
        } else if (resultCode == Constants.User.RESET_PASSWORD_SUCCESS && data != null) {
            adapter.notifyDataSetChanged();
        }
    }

    public void bindListeners() {
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Dispatches by title text rather than by position, so reordering menuTitles does
                // not change which screen opens.
                if (menuTitles[position].equals("修改密码")) {
                    Intent intent = new Intent(activity, ResetPassActivity.class);
                    // An empty or null password sends no "pass" extra.
                    if (!TextUtils.isEmpty(password)) {
                        Bundle bundle = new Bundle();
                        bundle.putString("pass", password);
                        intent.putExtras(bundle);
                    }
                    AccountActivity.this.startActivityForResult(intent, 1);
                } else if (menuTitles[position].equals("绑定手机")) {
                    // Once phoneBound is true, the bind screen is not opened again and only a
                    // toast is shown.
                    if (phoneBound) {
                        Toast.makeText(activity, "当前账号已绑定过手机", Toast.LENGTH_SHORT).show();
                    } else {
                        Intent intent = new Intent(activity, BindPhoneActivity.class);
                        startActivityForResult(intent, 1);
                    }
                }
            }
        });
        switchButton.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onSingleClick(View v) {
                // Raises the static switchingAccount flag that isSwitchingAccount reports, then
                // hands off to UnionSDK. Nothing in this class clears the flag again.
                finish();
                switchingAccount = true;
                UnionSDK.getInstance().switchingAccount(activity);
            }
        });
        backButton.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onSingleClick(View v) {
                finish();
            }
        });
    }

    // 请求用户绑定手机号码的状态
    public void requestBindStatus() {
        // The reply decides phoneBound and whether initMenu runs. initMenu is what makes the
        // hidden scroll view visible.
        AccountApi.getInstance().checkBoundPhone(UserManager.getInstance().getCurrentUser().getUserName(), new ICallback() {

            @Override
            public void onFinished(int retCode, JSONObject data) {
                // NO_BIND_TEL means not bound, BINDED_TEL bound, and 0 is treated as not bound. -1
                // only shows a toast and leaves the content hidden. Any other code also leaves the
                // content hidden. Every branch dismisses the loading dialog.
                if (retCode == Constants.User.NO_BIND_TEL) {
                    // 用户需要绑定手机号码
                    Logger.debug("需要绑定手机");
                    phoneBound = false;
                    initMenu();
                } else if (retCode == Constants.User.BINDED_TEL) {
                    // 用户已绑定了手机号码，无需绑定
                    Logger.debug("已绑定了手机");
                    phoneBound = true;
                    initMenu();
                } else if (retCode == 0) {
                    phoneBound = false; //什么状态都没有回来，默认为未绑定
                    initMenu();
                } else if (retCode == -1) {
                    Toast.makeText(activity, "加载失败", Toast.LENGTH_SHORT).show();
                }
                loadingDialog.dismiss();
            }
        });
    }

    /**
     * Adapter over menuItems that draws each row from its "name" and "image" entries, plus
     * phoneBound for the bind row.
     */
    public class MenuAdapter extends BaseAdapter {
        private Activity activity;
        private List<Map<String, Object>> items;

        public MenuAdapter(Activity activity, List<Map<String, Object>> items) {
            this.activity = activity;
            this.items = items;
        }

        @Override
        public int getCount() {
            return this.items.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the position itself, not the row map; callers needing the data read items
            // directly.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @SuppressLint("NewApi")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Inflates a row and caches its subviews in a ViewHolder tag only for new views;
            // recycled views reuse the cached lookups.
            if (convertView == null) {
                convertView = LayoutInflater.from(activity).inflate(ResourceUtil.getLayout(activity, "yw_lv_account_item"), parent, false);
                holder = new ViewHolder();
                holder.nameText = convertView.findViewById(ResourceUtil.getId(activity, "yw_float_btn_account_item_name"));
                holder.bindText = convertView.findViewById(ResourceUtil.getId(activity, "yw_float_btn_account_item_bindPhone"));
                holder.icon = convertView.findViewById(ResourceUtil.getId(activity, "yw_float_btn_account_item_icon"));
                holder.image = convertView.findViewById(ResourceUtil.getId(activity, "yw_float_btn_account_item_image"));
                holder.layout = convertView.findViewById(ResourceUtil.getId(activity, "yw_float_btn_account_item_layout"));
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // The first row gets the top background and the last row the bottom one. With two
            // rows, position 0 is top and 1 is bottom. A single row takes the top branch because
            // it is checked first.
            if (position == 0) {
                holder.layout.setBackgroundResource(ResourceUtil.getDrawable(activity, "yw_account_button_top"));
            } else if (position == items.size() - 1) {
                holder.layout.setBackgroundResource(ResourceUtil.getDrawable(activity, "yw_account_button_bottm"));
            } else {
                holder.layout.setBackgroundResource(ResourceUtil.getDrawable(activity, "yw_list_item_click"));
            }
            // The bind row shows its state from phoneBound. The password row keeps the label
            // visible but empty, which also clears text left over from a recycled view.
            if (items.get(position).get("name").toString().equals("绑定手机")) {
                holder.bindText.setVisibility(View.VISIBLE);
                holder.bindText.setText(phoneBound ? "已绑定" : "未绑定");
            } else if (items.get(position).get("name").toString().equals("修改密码")) {
                holder.bindText.setVisibility(View.VISIBLE);
                holder.bindText.setText("");
            } else {
                holder.bindText.setVisibility(View.GONE);
            }
            holder.nameText.setText(items.get(position).get("name").toString());
            // The icon id was stored as an Integer, so it is read back through toString and
            // Integer.valueOf.
            holder.icon.setImageResource(Integer.valueOf(items.get(position).get("image").toString()));
            // The back icon is rotated 180 degrees to serve as the row's forward arrow.
            holder.image.setImageDrawable(ScreenUtil.rotateDrawable(activity, ResourceUtil.getDrawable(activity, "yw_back_icon"), null, 180));
            return convertView;
        }

        private class ViewHolder {
            public ImageView image;
            public TextView bindText;
            public ImageView icon;
            public TextView nameText;
            public RelativeLayout layout;
        }
    }

    public static boolean isSwitchingAccount() {
        return switchingAccount;
    }

    /**
     * Requires initMenu to have created the adapter first; it then redraws the rows after storing
     * the new password.
     */
    public static void setPassword(String password) {
        AccountActivity.password = password;
        adapter.notifyDataSetChanged();
    }

}
