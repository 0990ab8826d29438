/*
 * Shows the shared log text in a TextView and refreshes it every two seconds while the fragment
 * runs. onStart calls checkState, which starts a single-thread scheduled executor; the executor
 * never touches views itself but posts message 2 to a main-looper handler, which copies
 * CommonInfo.logStr into the view. The Stop button posts message 1, which scrolls the view to its
 * last line. The Clear button and onDestroy both shut the executor down, so refreshing stops until
 * the next onStart.
 */
package com.pelvafen.android.iwanvpn.ui.log;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.pelvafen.android.iwanvpn.CommonInfo;
import com.pelvafen.android.iwanvpn.databinding.FragmentLogBinding;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class LogshowFragment extends Fragment {
    private final String TAG = "LogshowFragment";
    private final int checkStateInterval = 2;
    private FragmentLogBinding binding;

    TextView etlog;
    Button btnStop;
    Button btnClear;
    Button btnSave;
    ScheduledExecutorService checkStateExecutor = null;

    /**
     * Bound to the main looper so that view updates from the executor's messages run on the UI
     * thread.
     */
    Handler mhandler=new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what){
                case 1:
                    // Scrolls so the last line sits at the bottom, e.g. 50 lines of 40 px give
                    // 2000 px against an 800 px view, so scrollTo(0, 1200); text that fits is left
                    // where it is.
                    int  textHeight = etlog.getLineCount() * etlog.getLineHeight();    //文字高度
                    if (textHeight > etlog.getHeight()){
                        etlog.scrollTo(0, textHeight - etlog.getHeight());
                    }
                    break;
                case 2:
                    // Replaces the whole text on each tick rather than appending.
                    etlog.setText(CommonInfo.logStr);
                    break;
            }
        }
    };




    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        binding = FragmentLogBinding.inflate(inflater, container, false);
        LinearLayout root = binding.getRoot();

        etlog=binding.etLogs;
        btnStop= binding.btnStop;
        btnStop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Message message= Message.obtain();
                message.what=1;
                mhandler.sendMessage(message);
            }
        });

        btnClear= binding.btnClear;
        btnClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (checkStateExecutor != null) {
                    checkStateExecutor.shutdown();
                    checkStateExecutor = null;
                }
            }
        });


        return root;
    }

    /**
     * Any running executor is shut down first, so repeated onStart calls never leave two timers
     * posting; the zero initial delay makes the first refresh immediate.
     */
    private void checkState() {
        if(checkStateExecutor!=null){
            checkStateExecutor.shutdown();
            checkStateExecutor=null;
        }

            checkStateExecutor = Executors.newSingleThreadScheduledExecutor();
            checkStateExecutor.scheduleAtFixedRate(() -> {
                Message message= Message.obtain();
                message.what=2;
                mhandler.sendMessage(message);

            }, 0, checkStateInterval, TimeUnit.SECONDS);
    }

    @Override
    public void onStart() {
        super.onStart();
        checkState();
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        if (checkStateExecutor != null) {
            checkStateExecutor.shutdown();
            checkStateExecutor = null;
        }
    }
}
