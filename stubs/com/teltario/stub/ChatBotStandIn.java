// Stand-in for the chat bot app, another app on the device (package com.teltario.chatbot) whose
// model service the text extract service binds over AIDL (j2.IChatBotService). It is no language
// model: it summarises by a plain rule, the first sentences of the text, in rounds of a few
// paragraphs each, telling the client its progress, each round's segment and the result through
// the client's callback. A summary may be cancelled while it runs and resumed under the same
// session after the client went away. The pace of a round is the setting chatbot.round.ms.
package com.teltario.stub;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import j2.IChatBotCallback;
import j2.IChatBotService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

public class ChatBotStandIn extends Service {
    private static final String TAG = "ChatBotStandIn";
    /** The error the client gets for a text with nothing to summarise. */
    static final int ERROR_NO_CONTENT = 3;
    private static final int SENTENCES = 2;
    private static final int PARAGRAPHS_PER_ROUND = 2;
    private static final AtomicLong nextSession = new AtomicLong(1);

    /** A client's session: its token and callback, by the client's session key. */
    private static final class Session {
        final long id = nextSession.getAndIncrement();
        final String token = UUID.randomUUID().toString();
        IChatBotCallback callback;
    }

    /** One text being summarised. */
    private final class Job extends Thread {
        final long sessionId;
        final String text;
        volatile boolean cancelled;
        volatile boolean finished;
        volatile boolean delivered;
        volatile String result;

        Job(long sessionId, String text) {
            this.sessionId = sessionId;
            this.text = text;
        }

        @Override
        public void run() {
            List<String> rounds = rounds(text);
            long pace = Long.getLong("chatbot.round.ms", 200);
            try {
                if (rounds.isEmpty()) {
                    IChatBotCallback callback = callback();
                    if (callback != null) {
                        callback.onError(sessionId, token(), ERROR_NO_CONTENT);
                    }
                    return;
                }
                for (int i = 0; i < rounds.size(); i++) {
                    IChatBotCallback callback = callback();
                    if (callback != null) {
                        callback.onSummarizeProgressUpdate(sessionId, token(), (rounds.size() - i) * pace / 1000, rounds.size(), i);
                    }
                    try {
                        Thread.sleep(pace);
                    } catch (InterruptedException e) {
                        // cancelled
                    }
                    callback = callback();
                    if (cancelled) {
                        if (callback != null) {
                            callback.onCancel(sessionId, token());
                        }
                        return;
                    }
                    if (callback != null) {
                        callback.onSegmentSummarizeUpdate(sessionId, token(), i + 1, firstSentences(rounds.get(i), 1));
                    }
                }
                result = firstSentences(text, SENTENCES);
                deliver();
            } catch (RemoteException e) {
                Log.w(TAG, "client is gone: " + e);
            } finally {
                finished = true;
            }
        }

        /** The result to the session that listens now; kept for a resume while none does. */
        void deliver() throws RemoteException {
            IChatBotCallback callback = callback();
            if (callback != null && result != null) {
                callback.onSummarizeResult(sessionId, token(), result);
                delivered = true;
            }
        }

        private Session session() {
            synchronized (sessions) {
                Session owner = owners.get(sessionId);
                return owner != null ? owner : bySession(sessionId);
            }
        }

        private IChatBotCallback callback() {
            Session session = session();
            return session != null ? session.callback : null;
        }

        private String token() {
            Session session = session();
            return session != null ? session.token : null;
        }
    }

    private final Map<String, Session> sessions = new HashMap<String, Session>();
    /** The session that a resumed job now answers to. */
    private final Map<Long, Session> owners = new HashMap<Long, Session>();
    private final Map<Long, Job> jobs = new HashMap<Long, Job>();

    /** The text's paragraphs, a few to a round. */
    static List<String> rounds(String text) {
        List<String> rounds = new ArrayList<String>();
        StringBuilder round = new StringBuilder();
        int count = 0;
        for (String paragraph : text.trim().split("\\n\\s*\\n")) {
            if (paragraph.trim().isEmpty()) {
                continue;
            }
            round.append(round.length() > 0 ? "\n" : "").append(paragraph.trim());
            if (++count == PARAGRAPHS_PER_ROUND) {
                rounds.add(round.toString());
                round.setLength(0);
                count = 0;
            }
        }
        if (round.length() > 0) {
            rounds.add(round.toString());
        }
        return rounds;
    }

    /** The first sentences of the text, in one line. */
    static String firstSentences(String text, int count) {
        String[] sentences = text.trim().replaceAll("\\s+", " ").split("(?<=[.!?])\\s+");
        StringBuilder summary = new StringBuilder();
        for (int i = 0; i < sentences.length && i < count; i++) {
            summary.append(i > 0 ? " " : "").append(sentences[i]);
        }
        return summary.toString();
    }

    private Session bySession(long sessionId) {
        for (Session session : sessions.values()) {
            if (session.id == sessionId) {
                return session;
            }
        }
        return null;
    }

    private Session byToken(String token) {
        for (Session session : sessions.values()) {
            if (session.token.equals(token)) {
                return session;
            }
        }
        return null;
    }

    private final IChatBotService.Stub binder = new IChatBotService.Stub() {
        @Override
        public void acquireModel(long startTime, String sessionKey, String modelName, IChatBotCallback callback) throws RemoteException {
            Session session;
            synchronized (sessions) {
                session = sessions.get(sessionKey);
                if (session == null) {
                    session = new Session();
                    sessions.put(sessionKey, session);
                }
                session.callback = callback;
            }
            Log.i(TAG, "model " + modelName + " for " + sessionKey + ": session " + session.id);
            callback.onGetModel(session.id, session.token);
        }

        @Override
        public void release(long sessionId, String token) throws RemoteException {
            Session session;
            synchronized (sessions) {
                session = byToken(token);
                if (session == null || session.id != sessionId) {
                    return;
                }
                sessions.values().remove(session);
            }
            session.callback.onReleaseModel(sessionId, token);
        }

        @Override
        public void submitText(long sessionId, String token, String text, int type, String language, String priority) {
            synchronized (sessions) {
                Session session = byToken(token);
                if (session == null || session.id != sessionId) {
                    throw new SecurityException("unknown session " + sessionId);
                }
                Job job = new Job(sessionId, text == null ? "" : text);
                jobs.put(sessionId, job);
                owners.remove(sessionId);
                job.start();
            }
        }

        @Override
        public boolean isResumable(long sessionId, String token) {
            synchronized (sessions) {
                Job job = jobs.get(sessionId);
                return byToken(token) != null && job != null && !job.cancelled && !job.delivered;
            }
        }

        @Override
        public boolean resumeSession(long sessionId, String token) {
            synchronized (sessions) {
                if (!isResumable(sessionId, token)) {
                    return false;
                }
                owners.put(sessionId, byToken(token));
            }
            Job job = jobs.get(sessionId);
            if (job.finished) {
                try {
                    job.deliver();
                } catch (RemoteException e) {
                    return false;
                }
            }
            return true;
        }

        @Override
        public boolean cancelSession(long sessionId, String token) {
            synchronized (sessions) {
                Job job = jobs.get(sessionId);
                if (byToken(token) == null || job == null || job.result != null || job.cancelled) {
                    return false;
                }
                job.cancelled = true;
                job.interrupt();
                return true;
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
}
