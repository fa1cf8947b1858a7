/*
 * Lets the user edit and store the AnyChat server IP and port, the Java server IP and port, and an
 * app GUID. onCreate sets up the screen, and initView binds the views, registers this activity as
 * the click listener for the two buttons and three clear icons, and fills each field from SPUtil,
 * falling back to the current StringManager value. onClick dispatches by view id. The save button
 * runs saveData, which validates the input, writes all five values to SPUtil and then copies them
 * into the static StringManager fields.
 */
package com.jalvirix.shuanglu.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.jalvirix.shuanglu.utils.SPUtil;
import com.jalvirix.shuanglu.utils.StringManager;
import com.jalvirix.shuanglu.utils.Tools;

public class UserConfigActivity extends BaseActivity implements View.OnClickListener {

    private Button save;
    private Button btnClear;
    private EditText anychat_ip;
    private EditText anychat_port;
    private EditText java_ip;
    private EditText java_port;
    private EditText app_guid;
    private ImageView anychat_clear;
    private ImageView java_clear;
    private ImageView app_guid_clear;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // initActivity has to run before initView, because the findViewById lookups there depend
        // on the activity_config layout passed here.
        initActivity(getResources().getString(loadResId.getStringId("user_config_set")), 2, 0, loadResId.getLayoutId("c_view_bar_title"), loadResId.getLayoutId("activity_config"));
        initView();
    }


    private void initView() {

        app_guid = (EditText) findViewById(loadResId.getId("edit_appguid"));
        app_guid_clear = (ImageView) findViewById(loadResId.getId("appgui_clear"));
        app_guid_clear.setOnClickListener(this);

        anychat_ip = (EditText) findViewById(loadResId.getId("edit_ip1"));
        anychat_port = (EditText) findViewById(loadResId.getId("edit_port1"));

        java_ip = (EditText) findViewById(loadResId.getId("edit_ip2"));
        java_port = (EditText) findViewById(loadResId.getId("edit_port2"));

        save = (Button) findViewById(loadResId.getId("save"));
        btnClear = (Button) findViewById(loadResId.getId("clear"));

        anychat_clear = (ImageView) this.findViewById(loadResId.getId("anychat_clear"));
        java_clear = (ImageView) this.findViewById(loadResId.getId("java_clear"));

        save.setOnClickListener(this);
        btnClear.setOnClickListener(this);
        anychat_clear.setOnClickListener(this);
        java_clear.setOnClickListener(this);


        anychat_ip.setText(SPUtil.get(this, "anychat_ip_key", StringManager.ANYCHAT_IP));
        anychat_port.setText(SPUtil.get(this, "anychat_port_key", "" + StringManager.ANYCHAT_PORT));

        java_ip.setText(SPUtil.get(this, "java_ip_key", StringManager.JAVA_IP));
        // The Java port lives under the key "java_ip_prot", and saveData writes that same key, so
        // the two must change together.
        java_port.setText(SPUtil.get(this, "java_ip_prot", "" + StringManager.JAVA_PORT));

        app_guid.setText(SPUtil.get(this, "app_guid", StringManager.appGuID));


    }


    @Override
    public void onClick(View v) {
        // Ids come from runtime loadResId lookups rather than constants, which is why this is an
        // if-else chain and not a switch. The clear button empties all five fields, while each
        // clear icon empties only its IP or GUID field.
        if(v.getId() == loadResId.getId("clear")){
            anychat_ip.setText("");
            anychat_port.setText("");
            java_ip.setText("");
            java_port.setText("");
            app_guid.setText("");
        } else if (v.getId() == loadResId.getId("save")) {
            saveData();
        } else if(v.getId() == loadResId.getId("anychat_clear")){
            anychat_ip.setText(null);
        }else if(v.getId() == loadResId.getId("java_clear")){
            java_ip.setText(null);
        }else if(v.getId() == loadResId.getId("appgui_clear")){
            app_guid.setText(null);
        }
    }


    private void saveData() {

        // Fields are trimmed and checked in this order: AnyChat IP, AnyChat port, Java IP, Java
        // port. The first empty one shows a toast and returns before anything is saved. The app
        // GUID has no emptiness check and may be stored empty.
        String anyChatIp = anychat_ip.getText().toString().trim();
        if (TextUtils.isEmpty(anyChatIp)) {
            Tools.showToast(getApplicationContext(), "AnyChat服务器IP地址不能为空");
            return;
        }

        String anyChatPort = anychat_port.getText().toString().trim();
        if (TextUtils.isEmpty(anyChatPort)) {
            Tools.showToast(getApplicationContext(), "AnyChat服务器端口号不能为空");
            return;
        }
        String javaIp = java_ip.getText().toString().trim();
        if (TextUtils.isEmpty(javaIp)) {
            Tools.showToast(getApplicationContext(), "Java服务器IP地址不能为空");
            return;
        }
        String javaPort = java_port.getText().toString().trim();
        if (TextUtils.isEmpty(javaPort)) {
            Tools.showToast(getApplicationContext(), "Java服务器端口号不能为空");
            return;
        }

        String appId = app_guid.getText().toString().trim();

        // A port that isn't a number is refused before anything is stored.
        int anyChatPortNumber, javaPortNumber;
        try {
            // Only the number format is checked: "8906" parses to 8906, while "89o6" throws and
            // ends the save.
            anyChatPortNumber = Integer.valueOf(anyChatPort);
            javaPortNumber = Integer.valueOf(javaPort);
        } catch (NumberFormatException e) {
            Tools.showToast(getApplicationContext(), "端口号必须是数字");
            return;
        }

        // The strings are persisted first, then the parsed values go into the static StringManager
        // fields, so code in this process that reads those fields sees the new settings without
        // rereading storage.
        SPUtil.save(this, "java_ip_prot", javaPort);
        SPUtil.save(this, "java_ip_key", javaIp);
        SPUtil.save(this, "anychat_port_key", anyChatPort);
        SPUtil.save(this, "anychat_ip_key", anyChatIp);
        SPUtil.save(this, "app_guid", appId);

        StringManager.appGuID = appId;
        StringManager.ANYCHAT_IP = anyChatIp;
        StringManager.ANYCHAT_PORT = anyChatPortNumber;
        StringManager.JAVA_IP = javaIp;
        StringManager.JAVA_PORT = javaPortNumber;

        Tools.showToast(getApplicationContext(), getResources().getString(loadResId.getStringId("user_config_saveed")));

    }

}
