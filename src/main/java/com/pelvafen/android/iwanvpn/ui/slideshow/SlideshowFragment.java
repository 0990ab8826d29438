/*
 * Shows a two-page tabbed screen whose tab titles come from mTitleArray, under a toolbar that
 * toggles the static ConnectInfo.mUsingWhitelist flag. onCreateView adds the tabs and gives the
 * ViewPager a GoodsPagerAdapter; a tab listener and a page listener keep tab and page in step in
 * both directions. onStart matches the toolbar title and logo to the flag and installs the click
 * toggle.
 */
package com.pelvafen.android.iwanvpn.ui.slideshow;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.pelvafen.android.iwanvpn.R;
import com.pelvafen.android.iwanvpn.adapter.GoodsPagerAdapter;
import com.pelvafen.android.iwanvpn.bean.ConnectInfo;
import com.pelvafen.android.iwanvpn.databinding.FragmentSlideshowBinding;

public class SlideshowFragment extends Fragment implements TabLayout.OnTabSelectedListener  {

    private FragmentSlideshowBinding binding;
    private SlideshowViewModel slideshowViewModel;
    private Toolbar tl_head;
    private TabLayout tab_title;
    private ViewPager vp_content;
    private String tag = "SlideshowFragment";
    // 顶部导航栏的文字描述
    private String[] mTitleArray = new String[]{"已选择应用", "全部应用"};

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        slideshowViewModel = new ViewModelProvider(this).get(SlideshowViewModel.class);

        binding = FragmentSlideshowBinding.inflate(inflater, container, false);
        View root = binding.getRoot();

        tl_head = root.findViewById(R.id.tl_head);
        tab_title = root.findViewById(R.id.tab_title);
        vp_content = root.findViewById(R.id.vp_content);
        initTabLayout();
        initTabViewPager();

        Log.i(tag, "onCreateView");
        return root;
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.i(tag, "onStart");
        // The flag is read again on each onStart, so the toolbar shows its current value whenever
        // the fragment becomes visible.
        if(ConnectInfo.mUsingWhitelist) {
            tl_head.setTitle("已启用白名单");
            tl_head.setLogo(R.drawable.btn_check_on_holo_light);
        } else {
            tl_head.setTitle("未启用白名单");
            tl_head.setLogo(R.drawable.btn_check_off_holo_light);
        }
        // setOnClickListener replaces the previous listener, so re-running onStart does not stack
        // toggles; each click flips the flag and updates title and logo together.
        tl_head.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(ConnectInfo.mUsingWhitelist) {
                    ConnectInfo.mUsingWhitelist = false;
                    tl_head.setTitle("未启用白名单");
                    tl_head.setLogo(R.drawable.btn_check_off_holo_light);
                } else {
                    ConnectInfo.mUsingWhitelist = true;
                    tl_head.setTitle("已启用白名单");
                    tl_head.setLogo(R.drawable.btn_check_on_holo_light);
                }
            }
        });
    }

    // 初始化顶部的导航条
    private void initTabLayout() {
        // Tabs are added in mTitleArray order, so tab index and pager position are the same number
        // and map without translation.
        tab_title.addTab(tab_title.newTab().setText(mTitleArray[0]));
        tab_title.addTab(tab_title.newTab().setText(mTitleArray[1]));
        tab_title.addOnTabSelectedListener(this); // 注册导航条的选择监听器
    }

    // 初始化下方的翻页视图
    private void initTabViewPager() {
        // The adapter uses this fragment's child fragment manager, so the pages go with this
        // fragment's view.
        GoodsPagerAdapter tabPagerAdapter = new GoodsPagerAdapter(getChildFragmentManager(), mTitleArray);
        vp_content.setAdapter(tabPagerAdapter); // 设置翻页视图的适配器
        // 给翻页视图添加页面改变事件监听器。页面改变事件有三种：滚动、选中和状态改变
        // ViewPager.SimpleOnPageChangeListener实现了滚动和状态改变，只留下选中事件
        vp_content.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // 页面选中时同步选中对应的标签
                tab_title.getTabAt(position).select();
            }
        });
    }

    // 当某个标签被选中时触发
    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        // Swiping and tapping both end with tab and page on the same index.
        vp_content.setCurrentItem(tab.getPosition()); // 改变翻页视图的当前页面
    }

    /**
     * No page change is needed when a tab loses selection.
     */
    @Override
    public void onTabUnselected(TabLayout.Tab tab) {
    }

    /**
     * Reselecting the current tab leaves the page as it is.
     */
    @Override
    public void onTabReselected(TabLayout.Tab tab) {
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The view fields still reference the destroyed views until the next onCreateView
        // reassigns them.
        binding = null;
    }
}
