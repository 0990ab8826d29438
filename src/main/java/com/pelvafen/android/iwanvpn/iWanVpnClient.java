/*
 * Runs the main screen of the VPN client: a navigation drawer of fragments, a toolbar and a
 * floating button that starts or stops the tunnel. Connection settings are loaded from
 * SharedPreferences into ConnectInfo's static fields on creation and saved back before each
 * connect. Connecting asks the system for VPN consent through VpnService.prepare and then starts
 * iWanVpnService with a START action; disconnecting sends ACTION_STOP and resets shared flags.
 * Fragment callbacks also start a one-second background poll of MainApplication.isConnected. Its
 * result is posted to a main-thread Handler, which updates the status text and switches the drawer
 * selection.
 */
package com.pelvafen.android.iwanvpn;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.VpnService;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;
import androidx.navigation.ui.AppBarConfiguration;
import androidx.navigation.ui.NavigationUI;

import com.google.android.material.navigation.NavigationView;
import com.pelvafen.android.iwanvpn.bean.ConnectInfo;
import com.pelvafen.android.iwanvpn.databinding.ActivityMain2Binding;
import com.pelvafen.android.iwanvpn.ui.config.ConfigFragment;
import com.pelvafen.android.iwanvpn.ui.home.HomeFragment;
import com.pelvafen.android.iwanvpn.ui.status.StatusFragment;

import java.util.Collections;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class iWanVpnClient extends AppCompatActivity
  implements StatusFragment.Callbacks, HomeFragment.Callbacks,
        ConfigFragment.Callbacks {

    private final String tag = "iWanVpnClient";
    public static final String KEY_STATE = "Conn_State";
    private MainApplication app;
    /**
     * Poll period in seconds used by checkState.
     */
    private final int checkStateInterval = 1;
    /**
     * Message.what codes passed from the checkState poll to handler.
     */
    private final int connectedMsg = 10;
    private final int disconnectedMsg = 12;
    private ActivityMain2Binding binding;
    ScheduledExecutorService checkStateExecutor = null;


    /**
     * Fragment callback: stops the tunnel, then posts one disconnected message so the drawer
     * returns to the home item.
     */
    @Override
    public void onDisconnectButtonClick(){
        disconnect();
        checkState(false);

    }
    /**
     * Fragment callback: starts the tunnel and keeps polling until the connection is reported up.
     */
    @Override
    public void onConnectButtonClick(){
        connect();
        checkState(true);
    }
    /**
     * Unlike onDisconnectButtonClick, this starts no state poll, so the drawer selection stays as
     * it is.
     */
    @Override
    public void onDisconnectClick(){
        disconnect();
              
    }
    @Override
    public void onAddConfig(){
        binding.appBarMain2.toolbar.setTitle(R.string.addConfig);

    }
    @Override
    public void onModifyConfig(){
        binding.appBarMain2.toolbar.setTitle(R.string.modifyConfig);
    }



    /**
     * 设置底部UI显示
     */
    private Button tvStatus;
    /**
     * Bound to the main looper so that view updates happen on the UI thread, although messages
     * come from the poll thread. Each branch re-checks app.isConnected on arrival instead of
     * relying on the message code alone.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == connectedMsg) {
                if (app.isConnected) {
                    // Selecting the status item through a simulated click lets NavigationUI
                    // perform the navigation.
                    navigationView.findViewById(R.id.nav_status).performClick();
                    tvStatus.setText(getApplicationContext().getString(R.string.connectedTime) + getDurationFormat(app.connectedTime));
                } else {
                    tvStatus.setText(getApplicationContext().getString(R.string.disconnectedStatus));
                }
            } else if (msg.what == disconnectedMsg) {
                if (!app.isConnected) {
                    navigationView.findViewById(R.id.nav_home).performClick();
                }

            }

        }
    };
    private AppBarConfiguration mAppBarConfiguration;
    private NavigationView navigationView;
    /**
     * Formats a duration in seconds as HH:MM:SS, prefixed with a day count once the hours reach
     * 24. For example, 93784 gives hour 26, hence day 1 and hour 2, with minute 3 and second 4,
     * producing the day count 1 followed by 02:03:04. time is cast to int before the arithmetic.
     */
    public static String getDurationFormat(long time) {
        int hour = ((int) time) / 3600;
        int day = 0;
        if (hour > 23) {
            day = hour / 24;
            hour = hour % 24;
        }
        int minute = (((int) time) % 3600) / 60;
        int second = ((int) time) % 60;
        String retValue = (hour < 10 ? "0" + hour : hour) + ":"
                + (minute < 10 ? "0" + minute : minute) + ":"
                + (second < 10 ? "0" + second : second);
        if (day > 0) {
            retValue = day + "天 " + retValue;
        }
        return retValue;
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        /**
         *关闭夜间模式
         */
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        // Runs before the layout is inflated, so ConnectInfo is filled before any fragment reads
        // it.
        loadSharedPreferences();

        binding = ActivityMain2Binding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        tvStatus = binding.appBarMain2.connectState;

        // Connection flags live in the application object, so they survive re-creation of this
        // activity. That is why the button label below is chosen from app.isConnected.
        app = MainApplication.getInstance();

        setSupportActionBar(binding.appBarMain2.toolbar);

        // The floating button toggles on app.isConnected. It doesn't call checkState, so no poll
        // follows a click here.
        binding.appBarMain2.fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                /**
                 *根据isConnected状态启动或关闭vpn服务
                 *如果已经连接，则点击关闭VPN连接
                 * 否则点击下启动VPN连接
                 */
                if (!app.isConnected) {
                    connect();
                } else {
                    disconnect();
                }
            }
        });
        DrawerLayout drawer = binding.drawerLayout;
        navigationView = binding.navView;
        // Passing each menu ID as a set of Ids because each
        // menu should be considered as top level destinations.


        mAppBarConfiguration = new AppBarConfiguration.Builder(
                R.id.nav_home, R.id.nav_gallery,  R.id.nav_status, R.id.nav_config, R.id.nav_log)
                .setOpenableLayout(drawer)
                .build();
        NavController navController = Navigation.findNavController(this, R.id.nav_host_fragment_content_main2);
        NavigationUI.setupActionBarWithNavController(this, navController, mAppBarConfiguration);
        NavigationUI.setupWithNavController(navigationView, navController);  //DrawerLayout 跳转到Fragment部分

        /**
         * 默认处于未连接状态
         */
        CommonInfo.sdwan.state = CommonInfo.sdwan.ClientState.SDWANCLNT_FREE;

        // The shared client state has just been reset to FREE on every creation, even when
        // app.isConnected is still true; only the button and status text follow that flag.
        if(app.isConnected){
            binding.appBarMain2.fab.setText(R.string.disconnect);
            tvStatus.setText(getApplicationContext().getString(R.string.connectedTime));
        }else{
            binding.appBarMain2.fab.setText(R.string.connect);
            tvStatus.setText(getApplicationContext().getString(R.string.disconnectedStatus));

        }


    }
    /**
     * Resets the client state, persists the current settings for the next launch and obtains VPN
     * consent. prepare returns null when consent already exists; onActivityResult is then called
     * directly with RESULT_OK, so both paths start the service the same way. The button switches
     * to disconnect at once, and onActivityResult switches it back if consent is refused.
     */
    private void connect() {
        Log.i(tag,"mServerName: " + ConnectInfo.mServerName);
        Log.i(tag,"mServerPort: " + ConnectInfo.mServerPort);
        Log.i(tag,"mUserName: " + ConnectInfo.mUserName);

        CommonInfo.sdwan.state = CommonInfo.sdwan.ClientState.SDWANCLNT_FREE;
        saveSharedPreferences();
        Intent intent = VpnService.prepare(this);
        if (intent != null) {
            startActivityForResult(intent, 0);
        } else {
            onActivityResult(0, RESULT_OK, null);
        }
        binding.appBarMain2.fab.setText(R.string.disconnect);
        binding.appBarMain2.fab.setIconResource(R.drawable.ic_jog_dial_decline);
        Log.d(tag,"User connect.");
    }

    /**
     * Sends ACTION_STOP to the service and marks the close as user-initiated with ACTIVE_CLOSED.
     * It then restores the connect button and status text and clears app.isConnected and
     * HandShakeHelper.hasKey, so neither flag carries into the next connect.
     */
    private void disconnect() {
        startService(getServiceIntent().setAction(iWanVpnService.ACTION_STOP));
        CommonInfo.sdwan.state = CommonInfo.sdwan.ClientState.SDWANCLNT_ACTIVE_CLOSED;
        binding.appBarMain2.fab.setText(R.string.connect);
        binding.appBarMain2.fab.setIconResource(R.drawable.ic_jog_dial_answer);
        tvStatus.setText(getApplicationContext().getString(R.string.disconnectedStatus));
        app.isConnected = false;
        HandShakeHelper.hasKey = false;
        Log.d(tag,"User disconnect.");
    }


    /**
     * 加载默认的服务器连接信息
     */
    private void loadSharedPreferences() {
        // Missing keys fall back to an empty server, user and password, port 0, encryption on,
        // CommonInfo.MTU, no whitelist and an empty package set.
        SharedPreferences prefs = getSharedPreferences(iWanVpnClient.Prefs.NAME, MODE_PRIVATE);
        ConnectInfo.mServerName = prefs.getString(iWanVpnClient.Prefs.SERVER_ADDRESS, "");
        ConnectInfo.mServerPort = prefs.getInt(iWanVpnClient.Prefs.SERVER_PORT, 0);
        ConnectInfo.mUserName = prefs.getString(iWanVpnClient.Prefs.USER_NAME, "");
        ConnectInfo.mPassword = prefs.getString(iWanVpnClient.Prefs.PASSWORD, "");
        ConnectInfo.mEncrypted = prefs.getBoolean(iWanVpnClient.Prefs.ENCRYPTED,true);
        ConnectInfo.mMtu = prefs.getInt(iWanVpnClient.Prefs.MTU,CommonInfo.MTU);
        ConnectInfo.mUsingWhitelist = prefs.getBoolean(iWanVpnClient.Prefs.USINGWHITELIST,false);
        ConnectInfo.mPackages = prefs.getStringSet(iWanVpnClient.Prefs.PACKAGES, Collections.emptySet());

    }

    /**
     * 保存本次连接信息，下次启动时由 loadSharedPreferences 读取
     */
    private void saveSharedPreferences() {
        // apply() updates the in-memory preferences at once and writes to disk in the background.
        // The keys match those read by loadSharedPreferences.
        getSharedPreferences(iWanVpnClient.Prefs.NAME, MODE_PRIVATE).edit()
                .putString(iWanVpnClient.Prefs.SERVER_ADDRESS, ConnectInfo.mServerName)
                .putInt(iWanVpnClient.Prefs.SERVER_PORT, ConnectInfo.mServerPort)
                .putString(iWanVpnClient.Prefs.USER_NAME, ConnectInfo.mUserName)
                .putString(iWanVpnClient.Prefs.PASSWORD, ConnectInfo.mPassword)
                .putBoolean(iWanVpnClient.Prefs.ENCRYPTED, ConnectInfo.mEncrypted)
                .putInt(iWanVpnClient.Prefs.MTU, ConnectInfo.mMtu)
                .putBoolean(iWanVpnClient.Prefs.USINGWHITELIST, ConnectInfo.mUsingWhitelist)
                .putStringSet(iWanVpnClient.Prefs.PACKAGES, ConnectInfo.mPackages)
                .apply();
    }

    /**
     * Lets NavigationUI handle Up, including opening the drawer from a top-level destination, and
     * falls back to the default behavior otherwise.
     */
    @Override
    public boolean onSupportNavigateUp() {
        NavController navController = Navigation.findNavController(this, R.id.nav_host_fragment_content_main2);
        return NavigationUI.navigateUp(navController, mAppBarConfiguration)
                || super.onSupportNavigateUp();
    }
    /**
     * Receives the consent result for request 0, or the direct call from connect. Only RESULT_OK
     * starts the service; any other result restores the connect button.
     */
    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        if (result == RESULT_OK) {
            startService(getServiceIntent().setAction("com.pelvafen.android.iwanvpn.START"));
        } else {
            binding.appBarMain2.fab.setText(R.string.connect);
            binding.appBarMain2.fab.setIconResource(R.drawable.ic_jog_dial_answer);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops a pending state poll so it doesn't keep posting to the handler after the activity
        // is gone.
        if (checkStateExecutor != null) {
            checkStateExecutor.shutdown();
        }
    }
    private Intent getServiceIntent() {
        return new Intent(this, iWanVpnService.class);
    }

    /**
     * Replaces any running poll with a new single-thread executor that runs at once and then every
     * checkStateInterval seconds. When connecting, it polls until app.isConnected is true, posts
     * connectedMsg once and shuts itself down. Otherwise it posts disconnectedMsg on the first run
     * and shuts down. The executor is held in a final local so the task stops its own executor
     * even after checkStateExecutor has been replaced.
     */
    private void checkState(boolean connecting) {
        //取消之前尚未结束的状态检查
        if  (checkStateExecutor != null) {
            checkStateExecutor.shutdown();
            checkStateExecutor = null;
        }
        final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
        checkStateExecutor = executor;
        executor.scheduleAtFixedRate(() -> {
            if (connecting) {
                if (app.isConnected) {
                    Message message = Message.obtain();
                    message.what = connectedMsg;
                    handler.sendMessage(message);
                    executor.shutdown();
                }
            } else {    //断开操作
                Message message = Message.obtain();
                message.what = disconnectedMsg;
                handler.sendMessage(message);
                executor.shutdown();
            }
        }, 0, checkStateInterval, TimeUnit.SECONDS);
    }

    /**
     * Keys and the file name under which connection settings are stored in SharedPreferences.
     */
    public interface Prefs {
        String NAME = "connection";
        String SERVER_ADDRESS = "server.address";
        String SERVER_PORT = "server.port";
        String USER_NAME = "username";
        String PASSWORD = "password";
        String ENCRYPTED = "encrypted";
        String MTU = "mtu";
        String USINGWHITELIST = "usingwhitelist";
        String PACKAGES = "packages";
        String LOCAL_STARTPORT = "local.startport";
        String ALLOW = "allow";
        String PROXY_HOSTNAME = "proxyhost";
        String PROXY_PORT = "proxyport";
    }
}
