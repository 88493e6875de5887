/*
 * Shows a fixed list of three customer-service contacts, each row with an icon, a label, the
 * contact value, an optional note and an action button that hands off to another app. onCreate
 * sets the layout and the SDK orientation, then runs initViews, initData and initListeners in that
 * order, because initData fills the listView found by initViews. The parallel arrays names,
 * numbers, actions and iconIds are indexed by row position. The inner adapter reads both the row
 * maps and the activity's numbers array, so positions 0, 1 and 2 must mean the same contact in
 * every array.
 */
package com.brivovex.sdk.union.ui.floatbutton;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.brivovex.sdk.union.SdkManager;
import com.brivovex.sdk.union.common.SdkInfo;
import com.brivovex.sdk.union.ui.ThrottledClickListener;
import com.brivovex.sdk.union.ui.resource.ResourceUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CustomerServiceActivity extends Activity
{
    /**
     * Self-reference used as the Context for every ResourceUtil lookup; the inner adapter keeps
     * its own copy passed in through its constructor.
     */
    private Activity  activity;

    private ListView  listView;
    private Button    backButton;
    private TextView  versionText;

    /**
     * Rows built by initData; the adapter stores this same list reference, so rows added here are
     * the rows it shows.
     */
    private List<Map<String , Object>> itemList = new ArrayList<Map<String,Object>>();

    private CustomerServiceAdapter adapter;

    //QQ、电话、邮箱 图标ID
    private int[] iconIds;

    //客服Item 名称
    private String[] names = {"客服QQ" ,"客服热线", "客服邮箱"};

    //客服联系方式 按钮名称
    private String[] actions = {"QQ交谈" , "拨打电话","发送邮件"};

    //联系方式具体值
    private String[] numbers =new String[] {"123456789", "000-00000000", "123456789@mail.example"};

    //SDK 版本名称
    private String versionPrefix = "SDK 版本：";

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The layout is looked up through ResourceUtil by its resource name, and the screen
        // orientation comes from SdkInfo rather than being fixed.
        setContentView(ResourceUtil.getLayout(this , "yw_activity_customer_service"));
        setRequestedOrientation(SdkInfo.getInstance().getOrientation());

        // Must be assigned before initViews and initData, because both pass it to ResourceUtil.
        activity = this;

        initViews();
        initData();
        initListeners();
    }

    public void initViews()
    {
        listView = findViewById(ResourceUtil.getId(activity , "yw_float_btn_cs_listview"));
        backButton = findViewById(ResourceUtil.getId(activity , "yw_float_btn_account_back"));
        versionText = findViewById(ResourceUtil.getId(activity , "yw_float_btn_tv_version"));

        // For example, with an SDK version of "1.0" the label reads "SDK 版本：1.0".
        versionText.setText(versionPrefix + SdkManager.getInstance().getSdkVersion());
    }

    public void initData()
    {
        // The order must match names, actions and numbers (chat, phone, email), because the loop
        // below pairs them by index.
        iconIds = new int[]{
                ResourceUtil.getDrawable(activity, "yw_float_btn_cs_qq"),
                ResourceUtil.getDrawable(activity, "yw_float_btn_cs_phone"),
                ResourceUtil.getDrawable(activity, "yw_float_btn_cs_e_mail")
        };

        // The bound is names.length, so numbers, actions and iconIds need at least as many
        // entries, or the loop throws ArrayIndexOutOfBoundsException.
        for (int i = 0, size = names.length; i < size; i++)
        {
            Map<String, Object> itemMap = new HashMap<String, Object>();

            // The keys "name", "number", "image" and "btn" are the ones getView reads back;
            // renaming one here without changing getView causes a NullPointerException there.
            itemMap.put("name", names[i]);
            itemMap.put("number", numbers[i]);
            // Stored as a boxed Integer; getView turns it back into a drawable id with toString
            // and Integer.valueOf.
            itemMap.put("image", iconIds[i]);
            itemMap.put("btn", actions[i]);

            itemList.add(itemMap);
        }

        adapter = new CustomerServiceAdapter(this, itemList);

        listView.setFocusable(false);
        listView.setAdapter(adapter);
    }

    public void initListeners()
    {
        // Tapping a row does nothing; each contact is reached only through the button in its row.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
            }
        });

        // The back button closes this screen and returns to whatever activity is beneath it.
        backButton.setOnClickListener(new ThrottledClickListener()
        {
            @Override
            public void onSingleClick(View v)
            {
                finish();
            }
        });
    }

    /**
     * Binds each row map to a recycled row view and attaches a click action that depends on the
     * row's position.
     */
    public class CustomerServiceAdapter extends BaseAdapter
    {
        private Activity activity;

        private List<Map<String , Object>> items;

        public CustomerServiceAdapter(Activity act , List<Map<String, Object>> itemList)
        {
            this.activity = act;
            this.items = itemList;
        }

        @Override
        public int getCount() { return items.size(); }

        @Override
        public Object getItem(int position) { return position; }

        @Override
        public long getItemId(int position) { return position; }

        @SuppressLint("NewApi")
        @Override
        public View getView(final int position, View convertView, ViewGroup parent)
        {
            ViewHolder holder = null;

            // Inflates and looks up child views only when the list has no recycled view to offer;
            // otherwise it reuses the ViewHolder cached in the view's tag.
            if(convertView == null)
            {
                convertView = LayoutInflater.from(activity).inflate(ResourceUtil.getLayout(activity , "yw_lv_customer_service_item") , parent , false);
                holder = new ViewHolder();

                holder.nameText   = convertView.findViewById(ResourceUtil.getId(activity , "yw_float_btn_cs_item_name"));
                holder.numberText = convertView.findViewById(ResourceUtil.getId(activity , "yw_float_btn_cs_item_number"));
                holder.timeText   = convertView.findViewById(ResourceUtil.getId(activity , "yw_float_btn_cs_item_time"));
                holder.icon       = convertView.findViewById(ResourceUtil.getId(activity , "yw_float_btn_cs_item_icon"));
                holder.actionButton = convertView.findViewById(ResourceUtil.getId(activity , "yw_float_btn_cs_item_btn"));

                convertView.setTag(holder);
            }
            else
            {
                holder = (ViewHolder) convertView.getTag();
            }

            // Each row's text and icon come from the map at this position, so a recycled view
            // always shows the current row's data.
            holder.nameText.setText(items.get(position).get("name").toString());
            holder.numberText.setText(items.get(position).get("number").toString());
            holder.actionButton.setText(items.get(position).get("btn").toString());
            holder.icon.setImageResource(Integer.valueOf(items.get(position).get("image").toString()));

            // The note is set on every branch because a recycled view can still carry the
            // visibility, text and color of another row; position 0 gets a red note, position 1
            // gray hours, and any later row hides it.
            if(position == 0)
            {
                holder.timeText.setVisibility(View.VISIBLE);
                holder.timeText.setText("(优先推荐:请谨记QQ,提防受骗)");
                holder.timeText.setTextColor(Color.RED);
            }
            else if(position == 1)
            {
                holder.timeText.setVisibility(View.VISIBLE);
                holder.timeText.setText("(10:00 - 21:00 周一～周五)");
                holder.timeText.setTextColor(Color.GRAY);
            }
            else
            {
                holder.timeText.setVisibility(View.GONE);
            }

            // A new listener is attached on each bind, replacing the one left on a recycled view,
            // so the captured position always matches the row being shown.
            holder.actionButton.setOnClickListener(new ThrottledClickListener()
            {
                @Override
                public void onSingleClick(View view)
                {
                    // The intent is chosen by position, and the value is read from the activity's
                    // numbers array, not from the row map.
                    switch (position)
                    {
                        case 0:
                            try
                            {
                                String url = "mqqwpa://im/chat?chat_type=wpa&uin=" + numbers[position];

                                // Throws ActivityNotFoundException when no installed app handles
                                // this URI scheme; the catch shows a toast instead.
                                startActivity(new Intent(Intent.ACTION_VIEW , Uri.parse(url)));
                            }
                            catch (ActivityNotFoundException e)
                            {
                                Toast.makeText(CustomerServiceActivity.this, "未安装QQ，请检查", Toast.LENGTH_SHORT).show();
                                e.printStackTrace();
                            }

                            break;

                        case 1:
                            try
                            {
                                // ACTION_DIAL opens the dialer with "tel:000-00000000" already
                                // filled in and does not place the call.
                                Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + numbers[position]));

                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(intent);
                            }
                            catch (Exception e)
                            {
                                Toast.makeText(CustomerServiceActivity.this , "拨号异常，请手动拨号" , Toast.LENGTH_SHORT).show();
                                e.printStackTrace();
                            }
                            break;

                        case 2:
                            try
                            {
                                // ACTION_SENDTO with a mailto: URI narrows the choice to email
                                // apps; the subject and body extras fill in a feedback template.
                                Intent email = new Intent(Intent.ACTION_SENDTO);

                                email.setData(Uri.parse("mailto:"+numbers[position]));
                                email.putExtra(Intent.EXTRA_SUBJECT , "问题反馈");
                                email.putExtra(Intent.EXTRA_TEXT,"请具体描述游戏 和 要反馈的相关问题");
                                startActivity(email);
                            }
                            catch (Exception e)
                            {
                                Toast.makeText(CustomerServiceActivity.this , "打开邮件异常，请手动发送邮件" , Toast.LENGTH_SHORT).show();
                                e.printStackTrace();
                            }
                            break;
                    }
                }
            });

            return convertView;
        }

        // ListView 元素控件的结构
        private class ViewHolder
        {
            public TextView  nameText;
            public TextView  numberText;
            public TextView  timeText;
            public Button    actionButton;
            public ImageView icon;
        }
    }
}
