/*
 * Pages a ViewPager through a fixed list of ready-made views. Each page's view is itself the key
 * object: it is added to the container when the pager asks for it and removed when the pager drops
 * it, so page count, page creation and identity checks all read the same list.
 */
package com.dratavia.ideallife.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

public class ViewPagerAdapter extends PagerAdapter {

    private List<View> views;
    private Context    context;

    public ViewPagerAdapter(List<View> views, Context context) {
        this.views = views;
        this.context = context;

    }

    //ViewPager中总共的页卡数
    @Override
    public int getCount() {
        if (views != null) {
            return views.size();
        } else {
            return 0;
        }
    }

    //用来判断当前的View和instantiateItem方法返回的对象是否是同一个
    public boolean isViewFromObject(View view, Object object) {
        // Comparing by identity works because instantiateItem returns the very view it added.
        return view == object;
    }

    //从ViewPager中删除position位置的View对象，object为该位置的对象
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView(views.get(position));
    }

    //从ViewPager中初始化并添加View对象，放在第position位置，container为对象布局容器
    public Object instantiateItem(ViewGroup container, int position) {
        container.addView(views.get(position), 0);
        return views.get(position);
    }

}
