/*
 * Edits three connection settings held in static ConnectInfo fields (keep-alive, encryption and
 * MTU) and raises ConnectInfo.isChangeEncrypt_MTU_keepAlive whenever the user changes one. onStart
 * first writes the current values into the radio buttons and the MTU box, then attaches the
 * listeners. The encryption button and MTU text are set before their listeners exist, so loading
 * them is not reported as a change. onStop detaches all three listeners, so each onStart begins
 * with exactly one of each.
 */
package com.pelvafen.android.iwanvpn.ui.setting;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;

import androidx.fragment.app.Fragment;

import com.pelvafen.android.iwanvpn.CommonInfo;
import com.pelvafen.android.iwanvpn.R;
import com.pelvafen.android.iwanvpn.bean.ConnectInfo;
import com.pelvafen.android.iwanvpn.databinding.FragmentSettingBinding;

public class SettingsFragment extends Fragment {

    private FragmentSettingBinding binding;
    private TextWatcher mtuWatcher;

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        binding = FragmentSettingBinding.inflate(inflater, container, false);
        View root = binding.getRoot();

        return root;
    }

    @Override
    public void onStart() {
        super.onStart();

        //保持连接
        if (ConnectInfo.gKeepAlive) {
            binding.keep.setChecked(true);
        } else {
            binding.unkeep.setChecked(true);
        }
        // A listener is attached on every onStart and removed in onStop, so the values set here
        // are not taken as changes.
        binding.radioGroupKeepAlive.setOnCheckedChangeListener((radioGroup, checkedId) -> {
            // The change flag is raised before the value is written, on every selection change in
            // this group.
            ConnectInfo.isChangeEncrypt_MTU_keepAlive=true;
            // Any checked id other than R.id.keep counts as keep-alive off.
            if (checkedId == R.id.keep) {
                ConnectInfo.gKeepAlive = true;
            } else {
                ConnectInfo.gKeepAlive = false;
            }
        });

        //加密传输
        if (ConnectInfo.mEncrypted) {
            binding.encrypted.setChecked(true);
        } else {
            binding.unencrypted.setChecked(true);
        }

        //MTU
        binding.mtu.setText(String.valueOf(ConnectInfo.mMtu));

        //监听处理
        binding.radioGroupEncrypt.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
                ConnectInfo.isChangeEncrypt_MTU_keepAlive=true;
                if (checkedId == R.id.encrypted) {
                    ConnectInfo.mEncrypted = true;
                } else {
                    ConnectInfo.mEncrypted = false;
                }
            }
        });

        // addTextChangedListener adds a watcher; onStop removes it, so there is one at a time.
        mtuWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
            @Override
            public void afterTextChanged(Editable editable) {
                // Empty, non-numeric or out-of-int-range text such as "" or "99999999999" throws
                // NumberFormatException and falls back to CommonInfo.MTU; "1400" stores 1400.
                int mtu=CommonInfo.MTU;
                try {
                    mtu = Integer.parseInt(editable.toString());
                }catch (NumberFormatException e){

                }
                // Runs after every edit, so typing "1400" stores 1, 14, 140 and then 1400, raising
                // the flag each time.
                ConnectInfo.mMtu=mtu;
                ConnectInfo.isChangeEncrypt_MTU_keepAlive=true;
            }
        };
        binding.mtu.addTextChangedListener(mtuWatcher);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Passing null removes the listeners, so buttons checked by the next onStart do not fire
        // old handlers.
        binding.radioGroupKeepAlive.setOnCheckedChangeListener(null);
        binding.radioGroupEncrypt.setOnCheckedChangeListener(null);
        binding.mtu.removeTextChangedListener(mtuWatcher);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cleared with the view; onStart and onStop run only while a view exists, so they always
        // see a binding.
        binding = null;
    }

}
