/* Stand-in for the Chivox speech engine (com.chivox.AIEngine and its native library), a client of a scoring server that cannot be had here: only what speech_plugin calls. */
package com.chivox;

import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import scoring.ReadingScorer;

/**
 * Engines by handle. aiengine_stop scores the audio fed since aiengine_start against the request's
 * refText and answers, on a thread of its own, with one JSON message (0-100) holding every field
 * of a result; no audio answers an error message. The real engine needs the vendor's keys in the config.
 */
public class AIEngine {
    public static final int AIENGINE_MESSAGE_TYPE_JSON = 1;

    public interface aiengine_callback {
        int run(byte[] id, int type, byte[] data, int size);
    }

    private static final class Session {
        String applicationId;
        String refText;
        byte[] id;
        aiengine_callback callback;
        JSONObject params;
        ByteArrayOutputStream audio;
    }

    private static final AtomicLong handles = new AtomicLong();
    private static final Map<Long, Session> engines = new ConcurrentHashMap<>();

    public static long aiengine_new(String cfg, Context context) {
        long handle = handles.incrementAndGet();
        Session session = new Session();
        session.applicationId = JSON.parseObject(cfg).getString("appKey");
        engines.put(handle, session);
        return handle;
    }

    public static int aiengine_start(long engine, String param, byte[] id, aiengine_callback callback, Context context) {
        Session session = engines.get(engine);
        if (session == null) {
            return -1;
        }
        JSONObject json = JSON.parseObject(param);
        session.refText = json.getJSONObject("request").getString("refText");
        JSONObject app = new JSONObject();
        for (String key : new String[] {"alg", "sig", "timestamp", "userId"}) {
            app.put(key, "");
        }
        app.putAll(json.getJSONObject("app"));
        app.put("applicationId", session.applicationId);
        session.params = new JSONObject();
        session.params.put("app", app);
        session.params.put("audio", json.get("audio"));
        session.id = id;
        session.callback = callback;
        session.audio = new ByteArrayOutputStream();
        return 0;
    }

    public static int aiengine_feed(long engine, byte[] data, int size) {
        Session session = engines.get(engine);
        if (session == null || session.audio == null) {
            return -1;
        }
        session.audio.write(data, 0, size);
        return 0;
    }

    public static int aiengine_stop(long engine) {
        Session session = engines.get(engine);
        if (session == null || session.audio == null) {
            return -1;
        }
        byte[] pcm = session.audio.toByteArray();
        new Thread(() -> {
            String now = String.valueOf(System.currentTimeMillis());
            String id = java.util.UUID.randomUUID().toString();
            JSONObject message = new JSONObject();
            message.put("eof", 1);
            message.put("applicationId", session.applicationId);
            message.put("recordId", id);
            message.put("tokenId", id);
            message.put("uuid", id);
            message.put("dtLastResponse", now);
            message.put("params", session.params);
            message.put("sdk", JSON.parseObject("{\"protocol\": \"stand-in\", \"source\": \"stubs\", \"version\": \"0\"}"));
            JSONObject time = new JSONObject();
            time.put("callback", now);
            time.put("connect", now);
            time.put("request", now);
            message.put("time", time);
            if (pcm.length == 0) {
                message.put("errId", 41030);
                message.put("error", "no audio");
            } else {
                message.put("result", result(new ReadingScorer(session.refText, pcm)));
            }
            byte[] data = message.toJSONString().getBytes(StandardCharsets.UTF_8);
            session.callback.run(session.id, AIENGINE_MESSAGE_TYPE_JSON, data, data.length);
        }).start();
        return 0;
    }

    public static int aiengine_delete(long engine) {
        return engines.remove(engine) == null ? -1 : 0;
    }

    private static JSONObject result(ReadingScorer s) {
        JSONObject result = new JSONObject();
        result.put("res", "stand-in");
        result.put("version", "0");
        result.put("info", new JSONObject());
        result.put("overall", Math.round(100 * s.overall));
        result.put("accuracy", Math.round(100 * s.accuracy));
        result.put("integrity", Math.round(100 * s.integrity));
        JSONObject fluency = new JSONObject();
        fluency.put("overall", Math.round(100 * s.fluency));
        result.put("fluency", fluency);
        JSONObject rhythm = new JSONObject();
        for (String key : new String[] {"overall", "sense", "stress", "tone"}) {
            rhythm.put(key, Math.round(100 * s.fluency));
        }
        result.put("rhythm", rhythm);
        JSONArray details = new JSONArray();
        for (int i = 0; i < s.words.size(); i++) {
            JSONObject detail = new JSONObject();
            detail.put("char", s.words.get(i));
            detail.put("score", Math.round(100 * s.wordScores.get(i)));
            details.add(detail);
        }
        result.put("details", details);
        return result;
    }
}
