/*
 * Lists the stored server configurations in a vertical RecyclerView and sends taps to adding,
 * editing or deleting one. The inner adapter reads every row once, through the application's
 * config DAO, into configList when it is built. Rows are bound from that list and keep its
 * newest-id-first order. Tapping the add button or a row navigates to nav_home with a Bundle,
 * ACTION 1 alone or ACTION 2 plus the row's CONFIGID, and then tells the host activity through
 * Callbacks. The remove icon deletes the record from the database and then from configList, so the
 * two stay aligned.
 */
package com.pelvafen.android.iwanvpn.ui.config;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.navigation.Navigation;
import androidx.navigation.fragment.NavHostFragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pelvafen.android.iwanvpn.CommonInfo;
import com.pelvafen.android.iwanvpn.MainApplication;
import com.pelvafen.android.iwanvpn.R;
import com.pelvafen.android.iwanvpn.ui.config.entity.ConfigInfo;
import com.pelvafen.android.iwanvpn.widget.SpacesDecoration;

import java.util.List;

public class ConfigFragment extends Fragment implements View.OnClickListener{

    /**
     * The {@link RecyclerView} that will host the config items.
     */
    private RecyclerView rv_linear;

    protected View mView;
    protected Context mContext;
    /**
     * Host activity, set in onAttach and set back to null in onDetach.
     */
    private Callbacks mCallbacks;

    private final String TAG = "ConfigFragment";


    public ConfigFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The activity context is used both by the layout manager and by the adapter's inflater.
        mContext = getActivity();
        mView = inflater.inflate(R.layout.fragment_config, container, false);

        rv_linear = mView.findViewById(R.id.rv_linear);
        // 设置布局管理器
        LinearLayoutManager layoutManager = new LinearLayoutManager(mContext, RecyclerView.VERTICAL, false);
        rv_linear.setLayoutManager(layoutManager);
        // 设置适配器
        ConfigsAdapter adapter = new ConfigsAdapter(mContext);
        rv_linear.setAdapter(adapter);
        // 设置增加或删除条目的动画
        rv_linear.setItemAnimator(new DefaultItemAnimator());

        // 添加分割线
        // 这里使用自定义的间隔类
        SpacesDecoration divider = new SpacesDecoration(1);
        rv_linear.addItemDecoration(divider);

        // btn_add is the only view that uses this fragment as its listener, so onClick below does
        // not check which view was tapped.
        mView.findViewById(R.id.btn_add).setOnClickListener(this);

        return mView;
    }

    //当Fragment与Activity发生关联时调用
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Throws ClassCastException if the host activity does not implement Callbacks.
        mCallbacks = (Callbacks)context;
    }

    @Override
    public void onClick(View view) {
        Bundle bundle = new Bundle();
        // ACTION 1 is sent without a CONFIGID, which sets it apart from the row-tap case that
        // sends 2 and an id.
        bundle.putInt(CommonInfo.ACTION,1);
        NavHostFragment.findNavController(this).navigate(R.id.nav_home,bundle);
        mCallbacks.onAddConfig();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mCallbacks = null;
    }


    /**
     * 宿主Activity需实现的回调接口
     */
    public interface Callbacks{
        /**
         * Called after the add button has navigated to nav_home.
         */
        void onAddConfig();
        /**
         * Called after a row tap has navigated to nav_home with that row's id.
         */
        void onModifyConfig();
    }

    /**
     * 适配器
     */
    public class ConfigsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements View.OnClickListener{
        private static final String TAG = "ConfigsAdapter";
        /**
         * A snapshot of the table, newest id first, that is not read again; configs inserted later
         * show up only in a newly built adapter.
         */
        private List<ConfigInfo> configList;
        /**
         * 上下文
         */
        private Context mContext;
        /**
         * Self-reference that lets ItemHolder's click handler notify this adapter.
         */
        private ConfigsAdapter adapter;

        public ConfigsAdapter(Context context) {
            this.mContext = context;
            configList = MainApplication.getInstance().getConfigDatabase().configDao().queryAllConfig();
            adapter = this;
        }

        @Override
        public int getItemCount() {
            return configList.size();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View mView = LayoutInflater.from(mContext).inflate(R.layout.item_linear, parent, false);
            return new ItemHolder(mView);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int pos) {
            // The cast holds because onCreateViewHolder only builds ItemHolder. Example title:
            // with name Home, server srv and port 443 it reads "Home   srv:443", and with a null
            // name it reads "srv:443".
            ItemHolder viewHolder = (ItemHolder) holder;
            //设置标题
            if (configList.get(pos).name != null)
                viewHolder.tv_title.setText(configList.get(pos).name + "   " + configList.get(pos).serverName + ":" + configList.get(pos).serverPort);
            else
                viewHolder.tv_title.setText(configList.get(pos).serverName + ":" + configList.get(pos).serverPort);
            viewHolder.id = configList.get(pos).id;
            viewHolder.iv_add.setImageResource(R.drawable.ic_action_remove);
            // cfg is the entity that ItemHolder deletes, and it must be set on every bind because
            // holders are reused for other rows.
            viewHolder.cfg = configList.get(pos);
            // All rows share one listener. The position is looked up when the row is tapped
            // instead of being captured from pos, which would go stale after removals.
            viewHolder.ll_item.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // 创建Bundle
            Bundle bundle = new Bundle();
            bundle.putInt(CommonInfo.ACTION,2);
            // 获取被选中Item的position
            RecyclerView recyclerView = (RecyclerView) view.getParent();
            int pos = recyclerView.getChildAdapterPosition(view);
            // A row that is being removed has no position; tapping it does nothing.
            if (pos == RecyclerView.NO_POSITION) {
                return;
            }
            bundle.putInt(CommonInfo.CONFIGID,configList.get(pos).id);
            // 应用Bundle进行页面跳转
            Navigation.findNavController(view).navigate(R.id.nav_home,bundle);
            mCallbacks.onModifyConfig();
        }

        /**
         * Viewholder
         */
        public class ItemHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            public ConstraintLayout ll_item;
            public ImageView iv_pic;
            public ImageView iv_add;
            public TextView tv_title;
            public int id;
            public ConfigInfo cfg;

            public ItemHolder(View view) {
                super(view);
                ll_item = view.findViewById(R.id.ll_item);
                iv_pic = view.findViewById(R.id.iv_pic);
                tv_title = view.findViewById(R.id.tv_title);
                iv_add = view.findViewById(R.id.iv_add);
                // Only the remove icon uses the holder as its listener; the row body goes to the
                // adapter's listener.
                iv_add.setOnClickListener(this);
            }

            @Override
            public void onClick(View view) {
                // Climbs from the icon to its parent row and then to the RecyclerView, so iv_add
                // must sit directly inside the row view.
                RecyclerView recyclerView = (RecyclerView) view.getParent().getParent();
                int pos = recyclerView.getChildAdapterPosition((View) view.getParent());
                // A row that is already being removed has no position; a second tap does nothing.
                if (pos == RecyclerView.NO_POSITION) {
                    return;
                }
                // The record is removed from the database before the list, and the delete matches
                // on cfg's id only.
                MainApplication.getInstance().getConfigDatabase().configDao().deleteConfig(cfg);
                // remove(pos) with an int takes out by index, not by object.
                configList.remove(pos);
                // notifyItemRemoved animates just this row and shifts the rows after it. For
                // example, removing pos 1 of 3 moves the old pos 2 to pos 1.
                adapter.notifyItemRemoved(pos);
            }
        }
    }
}
