/*
 * Runs one-shot and repeating tasks on a shared three-thread scheduled pool. Each future is
 * tracked under a generated long id so it can be cancelled. timeout and loop schedule the work,
 * store the future and return the id; cancel removes the entry and cancels the future with
 * interruption. One-shot tasks remove their own entry just before running. After shutdown the
 * executor rejects any further scheduling.
 */
package com.sollenia.sdk.manager

import android.util.Log
import android.util.LongSparseArray

import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

object TimerManager {
    private val TAG = TimerManager::class.java.simpleName!!
    // Each read yields the next id
    private var mId = 0L
        get() {
            // Reading mId consumes an id, so ids start at 1. Every read occurs inside a
            // synchronized method.
            field += 1L
            return field
        }
    private val mScheduledExecutorService: ScheduledExecutorService = Executors.newScheduledThreadPool(3)!!
    private val mFutureList = LongSparseArray<ScheduledFuture<*>>()

    @Synchronized
    fun shutdown() {
        mFutureList.clear()
        mScheduledExecutorService.shutdown()
    }

    @Synchronized
    fun cancel(id: Long) {
        try {
            // An unknown, finished or already cancelled id simply returns; cancel(true) interrupts
            // a task that is running.
            val future = mFutureList[id] ?: return
            mFutureList.remove(id)
            future.cancel(true)
        } catch (ignored: Exception) {

        }
    }

    fun timeout(runnable: Runnable, time: Long): Long {
        return timeout({ runnable.run() }, time)
    }

    @Synchronized
    fun timeout(runnable: () -> Unit, time: Long): Long {
        // The id is read once, because each read yields a new value.
        val id = mId
        val future = mScheduledExecutorService.schedule(Runnable {
            // This lock is the same monitor that the @Synchronized methods use. Even a zero delay
            // therefore waits until put below has run, so the remove always finds the entry before
            // the task runs.
            synchronized(TimerManager) { mFutureList.remove(id) }
            runnable()
        }, time, TimeUnit.MILLISECONDS)
        mFutureList.put(id, future)
        return id
    }

    fun loop(task: LoopTask, period: Long): Long {
        // A times value of -1 means the loop repeats until it is cancelled.
        return loop(task, period, -1)
    }

    fun loop(task: LoopTask, period: Long, times: Int): Long {
        // Adapts the LoopTask interface to the lambda form used by the main overload.
        return loop({ id, isLastTime -> task.run(id, isLastTime) }, period, times)
    }

    @Synchronized
    fun loop(task: (id: Long, isLastTime: Boolean) -> Unit, period: Long, times: Int = -1, fixRate: Boolean = true): Long {
        val id = mId
        val loop = object : Runnable {
            var runTimes = 0
            override fun run() {
                // With times 3, runs 1 to 3 invoke the task and only the third sees isLastTime
                // true, then run 4 cancels the loop. With times 0 the task never runs. With a
                // negative times the counter stays 0 and isLastTime is always false.
                if (times >= 0) {
                    runTimes++
                    if (runTimes > times) {
                        // The cancel call blocks until loop has stored the future, because loop
                        // holds the same lock until it returns.
                        cancel(id)
                        return
                    }
                }
                try {
                    task.invoke(id, runTimes == times)
                } catch (e: Exception) {
                    Log.w(TAG, "loop id: $id times: $runTimes error: ${e.message}")
                }
            }
        }
        // The first run starts with no delay. Fixed rate times runs from their start, while fixed
        // delay waits the full period after each run ends.
        if (fixRate) {
            val future = mScheduledExecutorService.scheduleAtFixedRate(loop, 0, period, TimeUnit.MILLISECONDS)
            mFutureList.put(id, future)
        } else {
            val future = mScheduledExecutorService.scheduleWithFixedDelay(loop, 0, period, TimeUnit.MILLISECONDS)
            mFutureList.put(id, future)
        }
        return id
    }

    interface LoopTask {
        fun run(id: Long, isLastTime: Boolean)
    }
}
