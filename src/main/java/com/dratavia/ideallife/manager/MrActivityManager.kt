/*
 * Keeps an ordered record of resumed activities so the most recently resumed one is always the
 * last entry. initialize registers lifecycle callbacks that maintain the record: resume moves an
 * activity to the end, pause drops it unless it is the main or a restorable activity, and destroy
 * drops it. When the main activity resumes over a restorable one, that activity's class is
 * launched again. pop() finishes the topmost activity that is still alive.
 */
package com.dratavia.ideallife.manager

import android.app.Activity
import android.app.ActivityManager
import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.dratavia.ideallife.activity.MainActivity
import com.sollenia.sdk.util.LogUtil
import java.lang.ref.WeakReference

object MrActivityManager {
    val TAG = MrActivityManager::class.java.simpleName

    /**
     * Keys come from toString, which by default includes the identity hash, so two instances of
     * one class get separate entries. Weak references let finished activities be collected even
     * while they are still listed.
     */
    private var mActivityStack: LinkedHashMap<String, WeakReference<Activity>> = LinkedHashMap<String, WeakReference<Activity>>()

    private var mActivityManager: ActivityManager? = null

    fun initialize(app: Application) {
        mActivityManager = app.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager

        //注册Activity的生命周期回调
        app.registerActivityLifecycleCallbacks(mActivityLifecycleCallbacks)
    }

    /**
     * 回退当前Activity
     */
    fun pop() {
        if (mActivityStack.isEmpty()) {
            return
        }
        val entry = mActivityStack.entries.last()
        val activity = entry.value.get()
        mActivityStack.remove(entry.key)
        when (activity) {
            // An entry whose activity was already collected is dropped, and pop retries on the
            // next one; the recursion stops once the map is empty.
            null -> return pop()
            else -> activity!!.finish()
        }
    }

    /**
     * 回退当前Activity，但不触发当前Activity的finish
     */
    fun pop(activity: Activity) {
        // Removes only the record and does not finish the activity; onActivityPaused uses it.
        mActivityStack.remove(activity.toString())
    }

    /**
     * 清除除主Activity外的堆栈记录
     */
    fun clearCache() {
        // Removal goes through the iterator so the map can be changed while looping. Entries whose
        // reference is already cleared are kept.
        val iterator = mActivityStack.entries.iterator()
        while (iterator.hasNext()) {
            val activity = iterator.next().value.get()
            if (activity != null && !isMainActivity(activity)) {
                iterator.remove()
            }
        }
    }

    /**
     * 该Activity是否为主Activity
     */
    private fun isMainActivity(activity: Activity): Boolean {
        // Compares exact classes, so a subclass of MainActivity is not treated as main.
        return activity::class.java == MainActivity::class.java
    }

    /**
     * 是否需要从系统进行恢复
     */
    private fun couldBeRestore(activity: Activity): Boolean {
        // Substring match on the simple class name, so any class containing "MiniApp" anywhere in
        // its name qualifies.
        return activity::class.java.simpleName.contains("LinkActivity") || activity::class.java.simpleName.contains("MiniApp")
    }

    /**
     * Activity生命周期回调
     */
    private val mActivityLifecycleCallbacks = object : Application.ActivityLifecycleCallbacks {

        override fun onActivityCreated(activity: Activity?, savedInstanceState: Bundle?) {
            LogUtil.i(TAG, "onActivityCreated $activity")
        }

        override fun onActivityStarted(activity: Activity?) {
            LogUtil.i(TAG, "onActivityStarted $activity")
        }

        override fun onActivityResumed(activity: Activity?) {
            if (activity != null) {
                LogUtil.i(TAG, "onActivityResumed $activity")

                //检查栈顶，主Activity恢复时清空堆栈或恢复可恢复的Activity
                val entry = mActivityStack.entries.lastOrNull()
                val last = entry?.value?.get()
                if (isMainActivity(activity) && last != null) {
                    if (isMainActivity(last)) {
                        mActivityStack.clear()
                    } else if (couldBeRestore(last)) {
                        // Starts a fresh instance by class alone, with no extras from the old one.
                        activity.startActivity(Intent(activity, last::class.java))
                    }
                }

                //记录到堆栈
                val key = activity.toString()
                // Removing before put moves a re-resumed activity to the end; put alone keeps its
                // old position in an insertion-ordered map.
                mActivityStack.remove(key)
                mActivityStack.put(key, WeakReference(activity))

                //LOG
                for (entry in mActivityStack.entries) {
                    LogUtil.i(TAG, "entry: ${entry.key}")
                }
            }
        }

        override fun onActivityPaused(activity: Activity?) {
            LogUtil.i(TAG, "onActivityPaused $activity")

            // Ordinary activities leave the record on pause so they never remain last; main and
            // restorable activities stay until they are destroyed.
            if (activity != null && !isMainActivity(activity) && !couldBeRestore(activity)) {
                pop(activity)
            }
        }

        override fun onActivityStopped(activity: Activity?) {
            LogUtil.i(TAG, "onActivityStopped $activity")
        }

        override fun onActivitySaveInstanceState(activity: Activity?, outState: Bundle?) {
            LogUtil.i(TAG, "onActivitySaveInstanceState $activity")
        }

        override fun onActivityDestroyed(activity: Activity?) {
            if (activity != null) {
                LogUtil.i(TAG, "onActivityDestroyed $activity")

                val key = activity.toString()
                mActivityStack.remove(key)
            }
        }
    }
}
