/*
 * Home screen that loads a server profile into the form, saves it as the default and connects, or
 * disconnects when already connected. The arguments pick the profile: add a new one, edit one by
 * id, or open the default. Saving writes the form plus the encryption, keepalive and MTU values
 * held in ConnectInfo to the database, then copies server, port and credentials into ConnectInfo,
 * which iWanVpnService reads when it connects. The host activity performs the actual connect and
 * disconnect through Callbacks.
 */
package com.pelvafen.android.iwanvpn.ui.home;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.pelvafen.android.iwanvpn.CommonInfo;
import com.pelvafen.android.iwanvpn.MainApplication;
import com.pelvafen.android.iwanvpn.R;
import com.pelvafen.android.iwanvpn.bean.ConnectInfo;
import com.pelvafen.android.iwanvpn.ui.config.dao.ConfigDao;
import com.pelvafen.android.iwanvpn.ui.config.entity.ConfigInfo;

/**
 * 首页：编辑连接配置，保存为默认配置后连接；已连接时同一按钮断开
 */
public class HomeFragment extends Fragment {
    /**
     * Points at the host activity only while the fragment is attached.
     */
    private Callbacks mCallbacks;
    /**
     * Set once in onCreateView and reused by every later save, so repeated saves overwrite the
     * same row.
     */
    private ConfigInfo config;

    private EditText etName;
    private EditText etServer;
    private EditText etPort;
    private EditText etUsername;
    private EditText etPassword;
    private Button btnConnect;

    /**
     * 宿主Activity需实现的回调接口
     */
    public interface Callbacks {
        void onConnectButtonClick();

        void onDisconnectClick();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast throws ClassCastException if the host activity does not implement Callbacks.
        mCallbacks = (Callbacks) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mCallbacks = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_home, container, false);
        etName = root.findViewById(R.id.et_name);
        etServer = root.findViewById(R.id.et_server);
        etPort = root.findViewById(R.id.et_port);
        etUsername = root.findViewById(R.id.et_username);
        etPassword = root.findViewById(R.id.et_password);
        btnConnect = root.findViewById(R.id.btn_connect);

        // ACTION 1：添加配置；ACTION 2：修改 CONFIGID 对应的配置；无参数：默认配置
        ConfigDao dao = MainApplication.getInstance().getConfigDatabase().configDao();
        Bundle args = getArguments();
        // Without arguments the action is 0, which loads the default profile.
        int action = args == null ? 0 : args.getInt(CommonInfo.ACTION);
        // Action 1 skips both lookups, so config stays null and a new profile is created below.
        if (action == 2) {
            config = dao.getConfigById(args.getInt(CommonInfo.CONFIGID));
        } else if (action != 1) {
            config = dao.getDefaultConfig();
        }
        // Also reached when the requested id or the default does not exist. A new profile takes
        // the highest id plus one: with ids 1 and 2 saved it gets 3, and in an empty table
        // getMaxId gives 0, so it gets 1.
        if (config == null) {
            config = new ConfigInfo();
            config.id = dao.getMaxId() + 1;
        } else {
            showConfig();
        }

        // The label is chosen from the connected flag when the view is built, so returning to this
        // screen shows the right action.
        btnConnect.setText(MainApplication.getInstance().isConnected ? R.string.disconnect : R.string.connect);
        btnConnect.setOnClickListener(v -> {
            if (MainApplication.getInstance().isConnected) {
                mCallbacks.onDisconnectClick();
                // The label flips right after asking the host, without waiting for the connection
                // to actually end.
                btnConnect.setText(R.string.connect);
            } else if (saveConfig(dao)) {
                mCallbacks.onConnectButtonClick();
                btnConnect.setText(R.string.disconnect);
            }
        });
        return root;
    }

    private void showConfig() {
        etName.setText(config.name);
        etServer.setText(config.serverName);
        // A port of 0, as in a profile that was never saved, shows as an empty field, so it fails
        // the required check instead of connecting to port 0.
        etPort.setText(config.serverPort > 0 ? String.valueOf(config.serverPort) : "");
        etUsername.setText(config.username);
        etPassword.setText(config.password);
        // 设置页面的修改尚未保存时，以设置页面为准
        if (!ConnectInfo.isChangeEncrypt_MTU_keepAlive) {
            ConnectInfo.mEncrypted = config.encrypted;
            ConnectInfo.gKeepAlive = config.keepalive;
            ConnectInfo.mMtu = config.mtu;
        }
    }

    /**
     * 必填项为空时在该项提示并返回 false；否则保存为默认配置，并作为当前连接参数
     */
    private boolean saveConfig(ConfigDao dao) {
        // Fields are checked in this order and the first empty one gets the error and the focus;
        // text of spaces alone counts as empty, and the name is optional.
        for (EditText field : new EditText[]{etServer, etPort, etUsername, etPassword}) {
            if (TextUtils.isEmpty(field.getText().toString().trim())) {
                field.setError(getString(R.string.required));
                field.requestFocus();
                return false;
            }
        }
        config.name = etName.getText().toString().trim();
        config.serverName = etServer.getText().toString().trim();
        config.serverPort = Integer.parseInt(etPort.getText().toString().trim());
        config.username = etUsername.getText().toString().trim();
        // Unlike the other fields the password is not trimmed, so leading and trailing spaces stay
        // part of it.
        config.password = etPassword.getText().toString();
        // These three come from ConnectInfo, set either by showConfig or by the settings page.
        config.encrypted = ConnectInfo.mEncrypted;
        config.keepalive = ConnectInfo.gKeepAlive;
        config.mtu = ConnectInfo.mMtu;
        // Writes the row under config.id and makes it the only default, as ConfigDatabaseTest
        // checks.
        dao.insertDefaultConfig(config);
        // The settings values are now saved, so the next showConfig may overwrite ConnectInfo from
        // the profile again.
        ConnectInfo.isChangeEncrypt_MTU_keepAlive = false;

        // Copied before returning true, so ConnectInfo is up to date when the click handler calls
        // onConnectButtonClick.
        ConnectInfo.mServerName = config.serverName;
        ConnectInfo.mServerPort = config.serverPort;
        ConnectInfo.mUserName = config.username;
        ConnectInfo.mPassword = config.password;
        return true;
    }
}
