/*
 * A ViewPager adapter that keeps one fragment per page in the FragmentManager, tagged by container
 * id and getFragmentId. It batches add, attach, detach and remove calls into a single transaction,
 * which finishUpdate commits. When a newly created fragment implements LazyFragment, it is parked
 * in lazyItems instead of being added. It is added only when its page becomes primary, because
 * setPrimaryItem calls getItem, which leads to addLazyItem. As a page change listener, the adapter
 * saves the previous keyboard settings page's configuration on each selection, and it refreshes
 * the current fragment after commits.
 */
package com.zenverex.ota.Views;

import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import com.zenverex.ota.broadsetting.BaseFragment;
import com.zenverex.ota.broadsetting.KeyboardSettingFragment;
import com.zenverex.ota.broadsetting.KeyboardSettingFragment2;
import com.zenverex.ota.sdk.Logger;

import java.util.HashMap;

public abstract class LazyFragmentPagerAdapter extends LazyPagerAdapter implements
        ViewPager.OnPageChangeListener {
    private static final String TAG = "LazyFragmentPagerAdapter";
    private static final boolean DEBUG = false;
    private final FragmentManager mFragmentManager;
    /**
     * Shared by instantiateItem, destroyItem and addLazyItem. It is created on first need, stays
     * null between update passes, and is committed in finishUpdate or removeAllFragments.
     */
    private FragmentTransaction mCurTransaction = null;
    /**
     * The fragment last found for the primary page, or the lazy fragment just added. Refresh,
     * saveConfig and showHint calls act on it.
     */
    private Fragment mCurrentItem;
    private int mCurrentPosition;

    /**
     * Maps each instantiated position to its fragment tag; destroyItem removes the entry.
     * startFragment uses it to find the page that was selected before.
     */
    private HashMap<Integer,String> mTagMap = new HashMap<>();

    /**
     * Reached through setPrimaryItem. Returns null when no fragment is parked for that position.
     */
    @Override
    public  Object getItem(ViewGroup container, int position) {
        return addLazyItem(container, position);
    }

    public LazyFragmentPagerAdapter(FragmentManager fm) {
        super();
        mFragmentManager = fm;
    }

    public Fragment getCurrentFragment(){
        return mCurrentItem;
    }


    public int getCurrentPosition() {
        return mCurrentPosition;
    }
    /**
     * Return the id used to tag the Fragment at a specified position.
     */
    public abstract int getFragmentId(int position);

    @Override
    public void startUpdate(ViewGroup container) {
    }

    /**
     * Removes the tagged fragment of every page and commits at once. Any transaction already open
     * is reused, so pending work from instantiateItem or destroyItem is committed together with
     * the removals.
     */
    public void removeAllFragments(ViewGroup container) {
        if (mCurTransaction == null) {
            mCurTransaction = mFragmentManager.beginTransaction();
        }
        for(int i = 0; i < getCount(); i++){
            final long itemId = getFragmentId(i);
            final String name = makeFragmentName(container.getId(), itemId);
            final Fragment fragment= mFragmentManager.findFragmentByTag(name);
            if (fragment != null) {
                mCurTransaction.remove(fragment);
            }
        }
        mCurTransaction.commitAllowingStateLoss();
        mCurTransaction = null;
        mFragmentManager.executePendingTransactions();

    }

    @Override
    public  Object instantiateItem(ViewGroup container, int position) {
        // One transaction collects every change in this update pass until finishUpdate.
        if (mCurTransaction == null) {
            mCurTransaction = mFragmentManager.beginTransaction();
        }
        // Do we already have this fragment?
        final long itemId = getFragmentId(position);
        Logger.e(TAG,"instantiateItem be called position is "+ position +
                "itemId is " + itemId);

        final String name = makeFragmentName(container.getId(), itemId);
        Fragment fragment = mFragmentManager.findFragmentByTag(name);
        mTagMap.put(position,name);
        if (fragment != null) {
            // A fragment that an earlier destroyItem detached is reattached instead of being
            // created again.
            mCurTransaction.attach(fragment);
            Logger.e(TAG,
                    "attach fragment position is " + position + " tag is " + fragment.getTag());
        } else {
            fragment = (Fragment) createItem(container, position);
            // Lazy fragments are only parked here. They stay out of the manager until addLazyItem
            // adds them under the tag.
            if (fragment instanceof LazyFragment) {
                    lazyItems.put(position, fragment);
                    Logger.e(TAG,"mLazyItems put fragment position is " + position +
                            " tag is " + fragment.getTag());
            } else {
                mCurTransaction.add(container.getId(), fragment, name);
                Logger.e(TAG,
                        "add fragment position is " + position + " tag is " + fragment.getTag());
            }
        }
        // Any page other than the primary one starts hidden from the menu and marked as not
        // visible to the user.
        if (fragment != getPrimaryItem()) {
            fragment.setMenuVisibility(false);
            fragment.setUserVisibleHint(false);
        }

        // This ItemInfo is the pager's key object; destroyItem and isViewFromObject cast back to
        // it.
        return new ItemInfo(getFragmentId(position), fragment, position);
    }

    @Override
    public int getItemPosition(@NonNull Object object) {
        Logger.e(TAG,"getItemPosition be called");
        // POSITION_NONE makes the pager treat every current page as removed on
        // notifyDataSetChanged, so each page is destroyed and built again.
        return POSITION_NONE;
    }

    /**
     * Finds the page's fragment by tag and refreshes it by type: the two keyboard settings
     * fragments through refreshView, and any other BaseFragment through updateView. A parked
     * fragment that has not been added yet is not found, so nothing is refreshed.
     */
    public  void updatePrimaryItem(ViewGroup container, int position) {
        final long itemId = getFragmentId(position);
        Logger.e(TAG,"updataPrimaryItem be called position is "+ position);
        final String name = makeFragmentName(container.getId(), itemId);
        mCurrentItem = mFragmentManager.findFragmentByTag(name);
        if (mCurrentItem != null) {
            if (mCurrentItem instanceof KeyboardSettingFragment) {
                Logger.e(TAG,"updataPrimaryItem VXMainboardSettingFragment updateView");
                ((KeyboardSettingFragment) mCurrentItem).refreshView();
            } else if (mCurrentItem instanceof KeyboardSettingFragment2) {
                Logger.e(TAG,"updataPrimaryItem VXSonboardSettingFragment updateView");
                ((KeyboardSettingFragment2) mCurrentItem).refreshView("LazyFragmentPagerAdapter.finishUpdate");
            } else if (mCurrentItem instanceof BaseFragment){
                Logger.e(TAG,"updataPrimaryItem BaseFragment updateView");
                ((BaseFragment) mCurrentItem).updateView();
            }


        }
    }

    @Override
    public  void destroyItem(ViewGroup container, int position,
                                        Object object) {
        // object is the ItemInfo created by instantiateItem for this page.
        ItemInfo itemInfo = (ItemInfo) object;
        if (mCurTransaction == null) {
            mCurTransaction = mFragmentManager.beginTransaction();
        }
        final long itemId = itemInfo.itemId;
        Logger.e(TAG,"destroyItem be called position is "+ position +
                "itemId is "+ itemId);

        final String name = makeFragmentName(container.getId(), itemId);
        mTagMap.remove(position);
        // If the page's id has changed, the fragment is removed for good. If the id is the same,
        // the fragment is only detached, so instantiateItem can reattach it later.
        if(mFragmentManager.findFragmentByTag(name) != null){
            if(getFragmentId(position) != itemInfo.itemId){
                mCurTransaction.remove(itemInfo.fragment);
                Logger.e(TAG,"destroyItem be called remove Fragment ");
            }else{
                mCurTransaction.detach(itemInfo.fragment);
                Logger.e(TAG,"destroyItem be called detach Fragment ");
            }

        }else{
            // The tag is not in the manager, so the fragment was still parked and only its
            // lazyItems entry is dropped.
            lazyItems.remove(position);
            Logger.e(TAG,"mLazyItems remove "+ position);
        }
    }

    /**
     * Moves a parked fragment into the manager under its page tag, using the open transaction, and
     * makes it mCurrentItem. With nothing parked it returns null, after setting mCurrentItem to
     * whatever fragment holds the tag. If the tag is already taken, the parked fragment is
     * returned without being added and stays parked.
     */
    public Fragment addLazyItem(ViewGroup container, int position) {
        Logger.e(TAG,"addLazyItem be called position is " + position);
        Fragment mCurItem = (Fragment) lazyItems.get(position);
        final long itemId = getFragmentId(position);
        final String name = makeFragmentName(container.getId(), itemId);
        mCurrentItem = mFragmentManager.findFragmentByTag(name);

        if(mCurItem == null){
            return null;
        }else {
            if (mFragmentManager.findFragmentByTag(name) == null) {
                if (mCurTransaction == null) {
                    mCurTransaction = mFragmentManager.beginTransaction();
                }
                mCurTransaction.add(container.getId(), mCurItem, name);

                Logger.e(TAG, "addLazyItem be called add fragment position is " + position +
                        " mCurrentItem is BaseFragment " + (mCurItem instanceof BaseFragment));
                lazyItems.remove(position);
                mCurrentItem = mCurItem;
                return mCurItem;
            }
        }
        return mCurItem;
    }



    /**
     * Commits the batch and runs it at once so that added or attached fragments are in place, then
     * refreshes the current fragment by type. When no transaction is pending, nothing is committed
     * or refreshed.
     */
    @Override
    public void finishUpdate(ViewGroup container) {
        Logger.e(TAG,"finishUpdate be called");
        if (mCurTransaction != null) {
            mCurTransaction.commitAllowingStateLoss();
            mCurTransaction = null;
            mFragmentManager.executePendingTransactions();
            Logger.e(TAG,"finishUpdate be called mCurTransaction.commitAllowingStateLoss ");
            if (mCurrentItem != null) {
                if (mCurrentItem instanceof KeyboardSettingFragment) {
                    Logger.e(TAG,"finishUpdate VXMainboardSettingFragment updateView");
                    ((KeyboardSettingFragment) mCurrentItem).refreshView();
                } else if (mCurrentItem instanceof KeyboardSettingFragment2) {
                    Logger.e(TAG,"finishUpdate VXSonboardSettingFragment updateView");
                    ((KeyboardSettingFragment2) mCurrentItem).refreshView("LazyFragmentPagerAdapter.finishUpdate");
                } else if (mCurrentItem instanceof BaseFragment){
                    Logger.e(TAG,"finishUpdate BaseFragment updateView");
                    ((BaseFragment) mCurrentItem).updateView();
                }


            }
        }
    }

    @Override
    public  boolean isViewFromObject(View view, Object object) {
        // A page matches when the ItemInfo's fragment owns that view. A parked fragment has not
        // been added, so it has no view and matches nothing.
        return ((ItemInfo) object).fragment.getView() == view;
    }

    public  long getItemId(int position) {
        return position;
    }

    /**
     * For example, container id 7 and fragment id 2 give the tag android:switcher:7:2.
     */
    private static String makeFragmentName(int viewId, long id) {
        return "android:switcher:" + viewId + ":" + id;
    }

    /**
     * Marker for fragments that are added to the pager lazily.
     */
    public interface LazyFragment {}

    /**
     * Holds the page that was selected before the current change. It is updated only after
     * startFragment has read it, and it starts at 0.
     */
    private int selectedPosition = 0;

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {


    }

    @Override
    public void onPageSelected(int position) {
        // The position is stored before startFragment, which still needs the previous
        // selectedPosition.
        mCurrentPosition = position;
        Logger.e(TAG,"onPageSelected be called " + position);
        startFragment();
        selectedPosition = position;
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    // Saves the configuration of the page that was selected before the current change.
    private void startFragment() {
        String tag = mTagMap.get(selectedPosition);
        Fragment mCurItem = mFragmentManager.findFragmentByTag(tag);
        if (mCurItem != null) {
            if (mCurItem instanceof KeyboardSettingFragment) {
                ((KeyboardSettingFragment) mCurItem).saveConfig();
            } else if (mCurItem instanceof KeyboardSettingFragment2) {
                ((KeyboardSettingFragment2) mCurItem).saveConfig();
            }
        }

    }

    /**
     * Saves the configuration of the current fragment when it is one of the two keyboard settings
     * types; for other fragments it does nothing.
     */
    public void stopFragment() {
        if (mCurrentItem != null) {
            if (mCurrentItem instanceof KeyboardSettingFragment) {
                ((KeyboardSettingFragment) mCurrentItem).saveConfig();
            } else if (mCurrentItem instanceof KeyboardSettingFragment2) {
                ((KeyboardSettingFragment2) mCurrentItem).saveConfig();
            }
        }
    }

    /**
     * Passes the visibility to showHint, but only when the current fragment is a
     * KeyboardSettingFragment.
     */
    public void setFragmentUserVisible(boolean isVisible) {
        if (mCurrentItem != null) {
            if (mCurrentItem instanceof KeyboardSettingFragment) {
                ((KeyboardSettingFragment) mCurrentItem).showHint(isVisible);
            }
        }
    }
    /**
     * Pager key object tying a page to its fragment and to the id it had when created; destroyItem
     * compares that id with the page's present id.
     */
    public class ItemInfo{
        private Fragment fragment;
        private int itemId;
        private int position;
        ItemInfo(int itemId,Fragment fragment,int position){
            this.itemId = itemId;
            this.fragment = fragment;
            this.position = position;
        }
    }


}
