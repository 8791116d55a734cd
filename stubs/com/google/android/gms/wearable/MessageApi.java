// Stand-in for Play services' wearable MessageApi: joins two nodes in this process, the phone ("phone") and the
// watch ("watch"); a message sent to one comes from the other. A message to the phone reaches the app's
// WearableListenerService(s) declared in the manifest for it (action BIND_LISTENER), each made in process and run on
// a background thread; a message to the watch reaches the listeners added with addListener, on the main thread.
// Sending to any other node, or while the device is in airplane mode (the radios that join the two are off), fails
// with TARGET_NODE_NOT_CONNECTED.
package com.google.android.gms.wearable;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public class MessageApi {

    public interface SendMessageResult extends Result {
        int getRequestId();
    }

    public interface MessageListener {
        void onMessageReceived(MessageEvent messageEvent);
    }

    static final Node PHONE = new InProcessNode("phone", "Phone");
    static final Node WATCH = new InProcessNode("watch", "Watch");

    private final AtomicInteger requestIds = new AtomicInteger();
    private final List<MessageListener> listeners = new ArrayList<>();
    /**
     * One daemon thread runs every declared service's deliveries in turn, whereas each Play
     * services WearableListenerService gets its own background thread.
     */
    private final ExecutorService serviceThread = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "WearableListenerService");
        thread.setDaemon(true);
        return thread;
    });
    private Context listenersContext;

    public PendingResult<SendMessageResult> sendMessage(GoogleApiClient client, String nodeId, String path,
                                                        byte[] data) {
        Context context = client.getContext();
        final int requestId;
        if (Settings.Global.getInt(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) != 0) {
            requestId = -1;
        } else if (PHONE.getId().equals(nodeId)) {
            requestId = requestIds.incrementAndGet();
            final MessageEvent event = new Event(requestId, path, data, WATCH.getId());
            for (final String service : declaredServices(context)) {
                final Context appContext = context;
                serviceThread.execute(() -> {
                    // Here an exception from the service is only logged; in a real service it
                    // would go uncaught on the service's thread and end the app's process.
                    try {
                        WearableListenerService.deliver(appContext, service, event);
                    } catch (Exception e) {
                        Log.e("MessageApi", "Delivering " + path + " to " + service, e);
                    }
                });
            }
        } else if (WATCH.getId().equals(nodeId)) {
            requestId = requestIds.incrementAndGet();
            final MessageEvent event = new Event(requestId, path, data, PHONE.getId());
            Handler main = new Handler(Looper.getMainLooper());
            for (final MessageListener listener : listeners(context)) {
                main.post(() -> listener.onMessageReceived(event));
            }
        } else {
            requestId = -1;
        }
        final Status status = new Status(requestId == -1
                ? WearableStatusCodes.TARGET_NODE_NOT_CONNECTED : WearableStatusCodes.SUCCESS);
        return new PendingResult<SendMessageResult>(new SendMessageResult() {
            @Override
            public int getRequestId() {
                return requestId;
            }

            @Override
            public Status getStatus() {
                return status;
            }
        });
    }

    public PendingResult<Status> addListener(GoogleApiClient client, MessageListener listener) {
        synchronized (listeners) {
            listeners(client.getContext());
            listeners.add(listener);
        }
        return new PendingResult<>(new Status(WearableStatusCodes.SUCCESS));
    }

    public PendingResult<Status> removeListener(GoogleApiClient client, MessageListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
        return new PendingResult<>(new Status(WearableStatusCodes.SUCCESS));
    }

    private List<MessageListener> listeners(Context context) {
        synchronized (listeners) {
            // This stub drops the listeners added under one context as soon as a client with
            // another context calls in, which Play services' MessageApi does not do.
            if (listenersContext != context) { // a new application: the old one's listeners are gone with it
                listeners.clear();
                listenersContext = context;
            }
            return new ArrayList<>(listeners);
        }
    }

    private static List<String> declaredServices(Context context) {
        List<String> services = new ArrayList<>();
        Intent ask = new Intent(WearableListenerService.BIND_LISTENER).setPackage(context.getPackageName());
        for (ResolveInfo info : context.getPackageManager().queryIntentServices(ask, 0)) {
            services.add(info.serviceInfo.name);
        }
        return services;
    }

    private static final class InProcessNode implements Node {
        private final String id;
        private final String name;

        InProcessNode(String id, String name) {
            this.id = id;
            this.name = name;
        }

        @Override
        public String getId() {
            return id;
        }

        @Override
        public boolean isNearby() {
            return true;
        }

        @Override
        public String toString() {
            return "Node{" + name + ", id=" + id + "}";
        }
    }

    private static final class Event implements MessageEvent {
        private final int requestId;
        private final String path;
        private final byte[] data;
        private final String sourceNodeId;

        Event(int requestId, String path, byte[] data, String sourceNodeId) {
            this.requestId = requestId;
            this.path = path;
            this.data = data;
            this.sourceNodeId = sourceNodeId;
        }

        @Override
        public int getRequestId() {
            return requestId;
        }

        @Override
        public String getPath() {
            return path;
        }

        @Override
        public byte[] getData() {
            return data;
        }

        @Override
        public String getSourceNodeId() {
            return sourceNodeId;
        }

        @Override
        public String toString() {
            return "MessageEvent{" + path + " from " + sourceNodeId + ", request " + requestId + "}";
        }
    }
}
