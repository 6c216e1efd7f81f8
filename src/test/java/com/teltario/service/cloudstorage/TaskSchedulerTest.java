/*
 * Checks TaskScheduler's primary tier with ReplyTask instances that block on a latch and then send
 * a reply to a Messenger on the main looper. The static primaryAvailableSlots counter is read to
 * see slots being taken and given back; the tests expect five slots when idle. Each test calls
 * setState(6) on its scheduler at the end.
 */
package com.teltario.service.cloudstorage;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.teltario.service.cloudstorage.common.MsgObj;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** A handler's requests run as CloudTasks in the scheduler's tiers and answer their client. */
@RunWith(RobolectricTestRunner.class)
public class TaskSchedulerTest {

    /** Answers its request with the given code, or error 8 once it was cancelled. */
    static class ReplyTask extends CloudTask {
        /**
         * Counted down when the background work begins, so a test can wait until the task holds a
         * slot.
         */
        final CountDownLatch started = new CountDownLatch(1);
        final CountDownLatch release;

        ReplyTask(MsgObj msgObj, Messenger messenger, CountDownLatch release) {
            super(msgObj, messenger);
            this.release = release;
        }

        @Override
        protected Object doInBackground(Object... params) {
            started.countDown();
            try {
                // Waits at most five seconds; an InterruptedException ends the wait early and is
                // swallowed, so the reply still goes out.
                release.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // cancelled while waiting
            }
            Message reply = Message.obtain(null, 104, getMsgObj());
            // The reply carries the request's MsgObj, with arg1 set to 8 if the task is aborted
            // and 0 otherwise.
            reply.arg1 = isAborted() ? 8 : 0;
            try {
                getMessenger().send(reply);
            } catch (RemoteException e) {
                // A failed send makes the task's result false instead of throwing.
                return false;
            }
            return true;
        }
    }

    private final List<Message> replies = new ArrayList<>();
    private final Messenger client = new Messenger(new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // Copies the message, because the looper recycles the original after handleMessage
            // returns.
            replies.add(Message.obtain(msg));
        }
    });

    private void idleUntil(int replyCount) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        // Loops until enough replies have arrived and all five slots are back, or five seconds
        // pass; counting replies alone would not show that the slots were returned.
        while ((replies.size() < replyCount || TaskScheduler.primaryAvailableSlots < 5)
                && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    @Test
    public void moreRequestsThanSlotsAllAnswerAndGiveTheirSlotsBack() throws Exception {
        TaskScheduler scheduler = new TaskScheduler(Looper.getMainLooper());
        CountDownLatch release = new CountDownLatch(1);
        List<ReplyTask> tasks = new ArrayList<>();
        // Seven tasks for five slots: once the fifth (index 4) has started, the tier is full and
        // the seventh has not started.
        for (int i = 0; i < 7; i++) {
            ReplyTask task = new ReplyTask(new MsgObj((MsgObj.StorageObj) null), client, release);
            tasks.add(task);
            scheduler.submitPrimaryTask(task);
        }
        tasks.get(4).started.await(5, TimeUnit.SECONDS);
        assertEquals(0, TaskScheduler.primaryAvailableSlots);
        assertEquals(1, tasks.get(6).started.getCount());

        // Releasing the shared latch lets the running tasks reply, and the two queued tasks then
        // pass the latch at once when they get slots.
        release.countDown();
        idleUntil(7);

        assertEquals(7, replies.size());
        assertEquals(5, TaskScheduler.primaryAvailableSlots);
        scheduler.setState(6);
    }

    @Test
    public void cancelledRequestAnswersErrorEightAndFreesItsSlot() throws Exception {
        TaskScheduler scheduler = new TaskScheduler(Looper.getMainLooper());
        ReplyTask task = new ReplyTask(new MsgObj((MsgObj.StorageObj) null), client, new CountDownLatch(1));
        scheduler.submitPrimaryTask(task);
        task.started.await(5, TimeUnit.SECONDS);

        // This task's latch is never released, so only the cancel can end its wait early; its
        // reply must then carry 8.
        task.cancel(true);
        idleUntil(1);

        assertEquals(8, replies.get(0).arg1);
        assertEquals(5, TaskScheduler.primaryAvailableSlots);
        scheduler.setState(6);
    }
}
