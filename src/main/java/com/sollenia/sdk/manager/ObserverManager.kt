/*
 * Broadcasts a value to a set of observer functions that are held only through weak references.
 * add and remove look observers up by comparing each referent with equals. notify calls every live
 * observer and then purges the references that were cleared.
 */
package com.sollenia.sdk.manager

import com.sollenia.sdk.util.LogUtil

import java.lang.ref.WeakReference

class ObserverManager<T> {

    companion object {
        val TAG = ObserverManager::class.java.simpleName
    }

    // Observers are held weakly; cleared references are dropped on notify
    private val mList = hashSetOf<WeakReference<(T) -> Unit>>()
    val isEmpty: Boolean
        get() = mList.isEmpty()
    val isNotEmpty: Boolean
        get() = !isEmpty

    fun add(observer: (T) -> Unit) {
        // WeakReference does not override equals, so the set would accept the same observer twice;
        // this lookup is what prevents duplicates.
        if (find(observer) != null) {
            return
        }
        // Only a weak reference is stored, so the caller must keep the lambda strongly reachable
        // or it can disappear without notice.
        mList.add(WeakReference(observer))
    }

    fun remove(observer: (T) -> Unit) {
        find(observer)?.let {
            mList.remove(it)
        }
    }

    fun notify(param: T) {
        // Dead references are collected first and removed after the loop, because removing from
        // the set while iterating it would throw ConcurrentModificationException.
        val toRemoveList = arrayListOf<WeakReference<(T) -> Unit>>()
        mList.forEach { weakReference ->
            weakReference.get()?.let {
                // A failing observer is logged and the remaining observers are still notified.
                try {
                    it(param)
                } catch (e: Exception) {
                    LogUtil.w(TAG, e.toString())
                }
            } ?: run {
                toRemoveList.add(weakReference)
            }
        }
        toRemoveList.forEach {
            mList.remove(it)
        }
    }

    private fun find(observer: (T) -> Unit): WeakReference<(T) -> Unit>? {
        for (it in mList) {
            if (observer == it.get()) {
                return it
            }
        }
        return null
    }
}
