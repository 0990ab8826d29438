/*
 * One page of the whitelist pager listing installed apps with a checkbox each. Every time the page
 * resumes it fetches the app list again, filters it to checked packages when the page is the
 * selected-only one, and binds a new adapter. Ticking a box replaces ConnectInfo.mPackages with a
 * copy that has the package added or removed, so both pages and the VPN service read the same set.
 */
package com.pelvafen.android.iwanvpn.ui.slideshow;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pelvafen.android.iwanvpn.AppList;
import com.pelvafen.android.iwanvpn.R;
import com.pelvafen.android.iwanvpn.bean.AppInfo;
import com.pelvafen.android.iwanvpn.bean.ConnectInfo;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 白名单的一页：列出应用，勾选即加入 ConnectInfo.mPackages
 */
public class AppsFragment extends Fragment {
    /**
     * Bundle key for the page mode set in newInstance.
     */
    private static final String SELECTED_ONLY = "SELECTED_ONLY";
    private RecyclerView rv_apps;

    public static AppsFragment newInstance(boolean selectedOnly) {
        AppsFragment fragment = new AppsFragment();
        Bundle args = new Bundle();
        args.putBoolean(SELECTED_ONLY, selectedOnly);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout's root view is the RecyclerView itself, so it is cast and returned directly.
        rv_apps = (RecyclerView) inflater.inflate(R.layout.fragment_apps, container, false);
        rv_apps.setLayoutManager(new LinearLayoutManager(getContext()));
        return rv_apps;
    }

    @Override
    public void onResume() {
        super.onResume();
        // 每次显示时重新取列表，已选择页面随全部应用页面的勾选变化
        List<AppInfo> apps = new ArrayList<>();
        // On the selected-only page an app is kept only if its package is in mPackages; the full
        // page keeps every app.
        for (AppInfo app : AppList.getAllAppInfo(requireContext(), true)) {
            if (!requireArguments().getBoolean(SELECTED_ONLY)
                    || ConnectInfo.mPackages.contains(app.getPackage_name())) {
                apps.add(app);
            }
        }
        // A new adapter per resume makes the list follow checks made on the other page.
        rv_apps.setAdapter(new AppsAdapter(apps));
    }

    private static class AppsAdapter extends RecyclerView.Adapter<AppsAdapter.AppHolder> {
        private final List<AppInfo> apps;

        AppsAdapter(List<AppInfo> apps) {
            this.apps = apps;
        }

        @Override
        public int getItemCount() {
            return apps.size();
        }

        @Override
        public AppHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new AppHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_app, parent, false));
        }

        @Override
        public void onBindViewHolder(AppHolder holder, int position) {
            AppInfo app = apps.get(position);
            holder.iv_icon.setImageDrawable(app.getIcon());
            holder.tv_label.setText(app.getLabel());
            // The listener is cleared first because a recycled holder still holds the previous
            // app's listener, and setChecked would fire it and toggle the wrong package.
            holder.cb_app.setOnCheckedChangeListener(null);
            holder.cb_app.setChecked(ConnectInfo.mPackages.contains(app.getPackage_name()));
            // The lambda captures this binding's app, so a recycled row edits only the app it
            // currently shows.
            holder.cb_app.setOnCheckedChangeListener((button, checked) -> {
                // 保存下来的集合不能修改，换成新的集合
                Set<String> packages = new HashSet<>(ConnectInfo.mPackages);
                if (checked) {
                    packages.add(app.getPackage_name());
                } else {
                    packages.remove(app.getPackage_name());
                }
                // Only the reference changes; the selected-only page shows the new set on its next
                // onResume.
                ConnectInfo.mPackages = packages;
            });
        }

        /**
         * Looks up the row's views once so binding does not search the row again each time.
         */
        static class AppHolder extends RecyclerView.ViewHolder {
            final ImageView iv_icon;
            final TextView tv_label;
            final CheckBox cb_app;

            AppHolder(View view) {
                super(view);
                iv_icon = view.findViewById(R.id.iv_icon);
                tv_label = view.findViewById(R.id.tv_label);
                cb_app = view.findViewById(R.id.cb_app);
            }
        }
    }
}
