/*
 * Shows VPN connection status read from the MainApplication singleton: a connect button that shows
 * elapsed time and offers disconnect, plus upload and download rates and totals. onCreateView sets
 * the initial texts and calls checkState, which starts an executor posting checkMsg to a
 * main-looper handler once a second; the handler reads app.isConnected and the traffic fields and
 * rewrites the views. The host activity must implement Callbacks, because onAttach casts the
 * context to it, and the button calls it only while connected. onDestroyView drops queued messages
 * and stops the executor.
 */
package com.pelvafen.android.iwanvpn.ui.status;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;

import com.pelvafen.android.iwanvpn.MainApplication;
import com.pelvafen.android.iwanvpn.R;
import com.pelvafen.android.iwanvpn.databinding.FragmentStatusBinding;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class StatusFragment extends Fragment {
    /**
     * Set in onAttach and cleared in onDetach; a host that does not implement Callbacks makes the
     * cast throw ClassCastException.
     */
    private Callbacks mCallbacks;
    private Button connectButton;
    private FragmentStatusBinding binding;
    private MainApplication app;
    private final int checkStateInterval = 1;
    private final int checkMsg = 11;
    ScheduledExecutorService checkStateExecutor = null;

    public interface Callbacks {
        void onDisconnectButtonClick();
    }

    private TextView upRateText;
    private TextView downRateText;
    private TextView upTrafficText;
    private TextView downTrafficText;
    private View eclipseSharp;
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            // Only checkMsg, 11, is handled; any other message is ignored.
            if (msg.what == checkMsg) {
                if (app.isConnected) {
                    // connectedTime is treated as seconds and formatted by getDurationFormat.
                    connectButton.setText(getDurationFormat(app.connectedTime) + "\n\n" + requireActivity().getString(R.string.disconnect));
                    // Rounds to two decimals: 12.3456 becomes round(1234.56) = 1235, then 12.35
                    // Kbps.
                    upRateText.setText(Math.round(app.upRate * 100) / 100f + " Kbps");
                    downRateText.setText(Math.round(app.downRate * 100) / 100f + " Kbps");
                    // Bytes become MB by dividing by 1048576, so 5242880 shows as 5.0 MB and
                    // 1572864 as 1.5 MB.
                    upTrafficText.setText(getString(R.string.uploadTotal) + (Math.round(app.uplinkTraffic / 1048576.0f * 100f) / 100f) + " MB");
                    downTrafficText.setText(getString(R.string.downloadTotal) + (Math.round(app.downlinkTraffic / 1048576.0f * 100f) / 100f) + " MB");
                } else {
                    // requireActivity throws IllegalStateException when the fragment is detached;
                    // the error is logged and this tick's update skipped.
                    try {
                        connectButton.setText(requireActivity().getString(R.string.disconnectedStatus));
                        upRateText.setText("0 Kbps");
                        downRateText.setText("0 Kbps");
                        upTrafficText.setText(getString(R.string.uploadTotal) + "0 MB");
                        downTrafficText.setText(getString(R.string.downloadTotal) + "0 MB");
                    } catch (IllegalStateException e) {
                        Log.e("statusFragment", "", e);
                    }
                }
            }
        }
    };

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        binding = FragmentStatusBinding.inflate(inflater, container, false);
        ConstraintLayout root = binding.getRoot();


        app = MainApplication.getInstance();

        upRateText = binding.UpRate;
        downRateText = binding.DownRate;

        upTrafficText = binding.textSend;
        downTrafficText = binding.textReceive;

        // connect button
        connectButton = binding.connectButton;
        // Clicks while disconnected do nothing; when connected, the label is set before the host
        // is told to disconnect.
        connectButton.setOnClickListener(v -> {
            // 仅在已连接时处理断开
            if (app.isConnected) {
                connectButton.setText(R.string.disconnect);
                mCallbacks.onDisconnectButtonClick();
            }
        });

        // The starting label comes from the state at creation; the first tick then replaces it
        // with the full status text.
        if (app.isConnected)
            connectButton.setText(R.string.disconnect);
        else
            connectButton.setText(R.string.connect);

        upRateText.setText("0 Kbps");
        downRateText.setText("0 Kbps");
        upTrafficText.setText(getString(R.string.uploadTotal) + "0 MB");
        downTrafficText.setText(getString(R.string.downloadTotal) + "0 MB");

        // Polling starts with the view and runs until onDestroyView.
        checkState();

        eclipseSharp=binding.eclipseSharp;
        // Shifts the shape 160 px down and stretches it 1.2 times horizontally and 1.3 times
        // vertically.
        eclipseSharp.setTranslationY(160);
        eclipseSharp.setScaleX(1.2f);
        eclipseSharp.setScaleY(1.3f);

        return root;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mCallbacks = (Callbacks) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mCallbacks = null;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Queued status messages are removed so none reach the views after the binding is cleared,
        // and shutting the executor stops new ones.
        handler.removeCallbacksAndMessages(null);
        if (checkStateExecutor != null) {
            checkStateExecutor.shutdown();
            checkStateExecutor = null;
        }
        binding = null;
    }

    private void checkState() {
        // Returns early while an executor exists, so a second call never starts a second timer.
        if (checkStateExecutor != null) return;
        checkStateExecutor = Executors.newSingleThreadScheduledExecutor();
        checkStateExecutor.scheduleAtFixedRate(() -> {
            Message message = Message.obtain();
            message.what = checkMsg;
            handler.sendMessage(message);
        }, 0, checkStateInterval, TimeUnit.SECONDS);
    }


    /**
     * Splits seconds into hours, minutes and seconds, adding a day count once hours pass 23: 3661
     * gives "01:01:01", and 90061 gives 25 hours, hence d = 1 and h = 1, then "1天 01:01:01".
     */
    public static String getDurationFormat(long seconds) {
        // A value above Integer.MAX_VALUE wraps on this cast.
        int time = (int) seconds;
        //秒转小时
        int h = time / 3600;
        //大于24小时记录
        int d = 0;
        if (h > 23) {
            //记录天数
            d = h / 24;
            //小时减去整天
            h = h % 24;
        }
        //减去小时的数值
        time = time % 3600;
        //分钟
        int m = time / 60;
        //秒
        int s = time % 60;

        // Each part below 10 gets a leading zero; the day count is never padded.
        String result = ((h < 10) ? "0" + h : h) + ":" + ((m < 10) ? "0" + m : m) + ":" + ((s < 10) ? "0" + s : s);
        //组装返回结果
        if (d > 0) result = d + "天 " + result;

        return result;
    }

}
