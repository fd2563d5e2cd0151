// Stand-in for the maker's networking library (com.kr4.simplenetworking), which no registry
// serves: routes the replies of Retrofit requests to the listener registered under the tag the
// request was made with, and keeps a reply that comes while its listener is away (screen paused)
// until it registers again.
package com.kr4.simplenetworking;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit.RetrofitError;
import retrofit.mime.TypedInput;

public class RetrofitNetworkLoader {
    /** Listener registered under each tag. */
    private final Map<String, RetrofitNetworkListener> listeners = new HashMap<>();
    /** Id of the request in flight for each tag. */
    private final Map<String, String> inProgress = new HashMap<>();
    /** Replies kept for tags whose listener was not registered when they came. */
    private final Map<String, List<Reply>> held = new HashMap<>();

    /**
     * Registers the listener under its container tag and hands it the replies kept for that tag.
     *
     * @return the id of a request still in flight for the tag, or null
     */
    public synchronized String registerListener(RetrofitNetworkListener listener) {
        String tag = listener.getContainerTag();
        listeners.put(tag, listener);
        List<Reply> replies = held.remove(tag);
        if (replies != null) {
            for (Reply reply : replies) {
                reply.deliver(listener);
            }
        }
        return inProgress.get(tag);
    }

    /**
     * Replies for the listener's tag are kept from now on until it registers again.
     */
    public synchronized void unregisterListener(RetrofitNetworkListener listener) {
        String tag = listener.getContainerTag();
        if (listeners.get(tag) == listener) {
            listeners.remove(tag);
        }
    }

    public synchronized void setInProgressRequestIDForTag(String tag, String requestID) {
        inProgress.put(tag, requestID);
    }

    public synchronized void replyToListeners(String tag, String requestID, Object result) {
        reply(tag, new Reply(requestID, true, null, result, false, false));
    }

    /**
     * Replies to every tag whose request in flight is requestID.
     */
    public synchronized void replyToListeners(String requestID, Object result) {
        List<String> tags = new ArrayList<>();
        for (Map.Entry<String, String> entry : inProgress.entrySet()) {
            if (requestID.equals(entry.getValue())) {
                tags.add(entry.getKey());
            }
        }
        for (String tag : tags) {
            replyToListeners(tag, requestID, result);
        }
    }

    public synchronized void replyToListenersWithError(String tag, String requestID, String errorMessage) {
        reply(tag, new Reply(requestID, false, errorMessage, null, false, false));
    }

    public synchronized void replyToListenersWithError(String tag, String requestID, String errorMessage, Object data) {
        reply(tag, new Reply(requestID, false, errorMessage, data, true, false));
    }

    public synchronized void replyToListenersWithAuthenticationError(String tag, String requestID) {
        reply(tag, new Reply(requestID, false, null, null, false, true));
    }

    /**
     * Answers the JSON object in the error's response body as a Map, or null when there is no
     * body or it is not a JSON object.
     */
    public static Map getErrorMapFromRetrofitError(RetrofitError error) {
        if (error == null || error.getResponse() == null || error.getResponse().getBody() == null) {
            return null;
        }
        TypedInput body = error.getResponse().getBody();
        try (InputStream in = body.in()) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; ) {
                bytes.write(buffer, 0, n);
            }
            return new Gson().fromJson(new String(bytes.toByteArray(), StandardCharsets.UTF_8), Map.class);
        } catch (IOException | JsonParseException e) {
            return null;
        }
    }

    /**
     * Clears the tag's in-flight id if the reply answers it, then hands the reply to the tag's
     * listener, or keeps it while none is registered.
     */
    private void reply(String tag, Reply reply) {
        if (reply.requestID.equals(inProgress.get(tag))) {
            inProgress.remove(tag);
        }
        RetrofitNetworkListener listener = listeners.get(tag);
        if (listener != null) {
            reply.deliver(listener);
        } else {
            List<Reply> replies = held.get(tag);
            if (replies == null) {
                replies = new ArrayList<>();
                held.put(tag, replies);
            }
            replies.add(reply);
        }
    }

    private static final class Reply {
        final String requestID;
        final boolean success;
        final String errorMessage;
        final Object data;
        final boolean withData;
        final boolean authenticationError;

        Reply(String requestID, boolean success, String errorMessage, Object data, boolean withData, boolean authenticationError) {
            this.requestID = requestID;
            this.success = success;
            this.errorMessage = errorMessage;
            this.data = data;
            this.withData = withData;
            this.authenticationError = authenticationError;
        }

        void deliver(RetrofitNetworkListener listener) {
            if (authenticationError) {
                listener.onAuthenticationError(requestID);
            } else if (success) {
                listener.onLoaderSuccess(requestID, data);
            } else if (withData) {
                listener.onLoaderFailure(requestID, errorMessage, data);
            } else {
                listener.onLoaderFailure(requestID, errorMessage);
            }
        }
    }
}
