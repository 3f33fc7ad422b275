/*
 * Keeps one shared socket.io connection to the site address from Connection, authenticates it with
 * the account token, and tracks the connected, authorized and available flags that other code
 * reads. initial_connect registers the handlers and connects. After connect it emits auth, and the
 * server's auth reply marks the socket authorized and replays emits queued while it was not ready.
 * emit queues instead of sending when the socket is not both connected and authorized, and clears
 * the queue when AutoUpdate is not started; checkStatus turns the flags plus network and server
 * state into isSocketAvailable.
 */
package com.f2p.face2place.classes;

import com.f2p.face2place.managers.profile.AccountsManager;
import com.f2p.face2place.managers.system.NetworkManager;
import com.f2p.face2place.managers.system.SocketBackgroundEventsManager;
import com.google.gson.internal.LinkedTreeMap;

import io.socket.client.Ack;
import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.io.Serializable;
import java.net.URI;
import java.util.ArrayList;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class SocketConnection {

    public Socket socket;
    private static SocketConnection instance;

    /**
     * isSocketAvailable is set only by checkStatus and can stay true for up to five seconds after
     * a drop.
     */
    public boolean isSocketAvailable = false;
    public boolean isConnected = false;
    public boolean isAuthorized = false;

    public ArrayList<SocketConnectionStorage> saved_emits = new ArrayList<>();

    Timer timer;

    public static SocketConnection getInstance() {
        if (instance == null) {
            instance = new SocketConnection();
        }
        return instance;
    }

    public void initial_connect() {
        // Reconnects without limit, with a delay that starts at 1 s and grows to at most 30 s, and
        // uses only the websocket transport.
        IO.Options options = IO.Options.builder()
                .setReconnection(true)
                .setReconnectionDelay(1000)
                .setReconnectionDelayMax(30000)
                .setReconnectionAttempts(Integer.MAX_VALUE)
                .setTransports(new String[]{"websocket"})
                .build();
        socket = IO.socket(URI.create(Connection.getInstance().getWebSite()), options);
        socket.on(Socket.EVENT_CONNECT, new Emitter.Listener() {
            @Override
            public void call(Object... objects) {
                if (objects.length > 0)
                    System.out.println(objects[0]);
                isConnected = true;
                checkStatus();
                // Authenticates right after each connect by sending the token under the key token;
                // any failure to build or send it is ignored.
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("token", AccountsManager.getToken());
                    socket.emit("auth", jsonObject);
                } catch (Exception exception) {

                }
            }
        });
        socket.on("auth", new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                isAuthorized = true;
                // Replays queued emits in order. If AutoUpdate has stopped, the queue is dropped;
                // if the socket is no longer connected, the loop stops and the queue is kept for
                // the next auth reply.
                boolean isClear = true;
                if (!saved_emits.isEmpty()) {
                    for (SocketConnectionStorage emit : saved_emits) {
                        if (!AutoUpdate.isStarted) {
                            saved_emits.clear();
                            return;
                        } else if (isConnected && isAuthorized) {

                            if (emit.getEvent() != null)
                                if (emit.getArgs() != null) {
                                    if (emit.getArgs().length == 0)
                                        socket.emit(emit.getEvent());
                                    else
                                        socket.emit(emit.getEvent(), emit.getArgs());
                                } else
                                    socket.emit(emit.getEvent());
                        } else {
                            isClear = false;
                            break;
                        }
                    }
                    if (isClear)
                        saved_emits.clear();
                }
            }
        });
        socket.on(Socket.EVENT_DISCONNECT, new Emitter.Listener() {
            @Override
            public void call(Object... objects) {
                System.out.println(objects[0]);
                // Disconnect, connection error and reconnect all clear both flags and recompute
                // availability, so emits queue until the next auth reply.
                isConnected = false;
                isAuthorized = false;
                checkStatus();
            }
        });
        socket.on(Socket.EVENT_CONNECT_ERROR, new Emitter.Listener() {
            @Override
            public void call(Object... objects) {
                System.out.println(objects[0]);
                isConnected = false;
                isAuthorized = false;
                checkStatus();
            }
        });
        socket.on("reconnect", new Emitter.Listener() {
            @Override
            public void call(Object... objects) {
                System.out.println(objects[0]);
                isConnected = false;
                isAuthorized = false;
                checkStatus();
            }
        });
        // The background events manager starts with each connection and is stopped in disconnect.
        SocketBackgroundEventsManager.start();
        socket.connect();
    }

    public void reconnect() {
        disconnect();
        initial_connect();
    }

    public void disconnect() {
        SocketBackgroundEventsManager.stop();
        if (socket != null)
            socket.disconnect();
    }

    public void emit(String event, Object... args) {
        if (!AutoUpdate.isStarted) {
            saved_emits.clear();
            return;
        }
        if (isConnected && isAuthorized) {
            socket.emit(event, args);
        } else {
            // A trailing Ack callback is removed before queueing, so a replayed emit carries only
            // its data arguments.
            if (args.length > 0 && args[args.length - 1] instanceof Ack) {
                Object[] temp = new Object[args.length - 1];
                for (int i = 0; i < temp.length; i++) {
                    temp[i] = args[i];
                }
                args = temp;
            }
            // The queue is emptied once it holds more than 500 entries, so it never exceeds 501:
            // at 501 it is cleared and the new emit becomes its only entry.
            if (saved_emits.size() > 500) {
                saved_emits.clear();
            }
            saved_emits.add(new SocketConnectionStorage(event, args));
        }
    }

    public void emit(String event, Object[] args, Ack ack) {
        if (!AutoUpdate.isStarted) {
            saved_emits.clear();
            return;
        }
        if (isConnected && isAuthorized) {
            socket.emit(event, args, ack);
        } else {
            if (saved_emits.size() > 500) {
                saved_emits.clear();
            }
            // The ack is passed when sending directly but is not stored, so a queued call is
            // replayed without it.
            saved_emits.add(new SocketConnectionStorage(event, args));
        }
    }

    public static class SocketConnectionStorage implements Serializable {
        private String event;
        private Object[] args;

        public SocketConnectionStorage(String event, Object[] args) {
            this.event = event;
            this.args = args;
        }

        public String getEvent() {
            return event;
        }

        public Object[] getArgs() {
            return args;
        }
    }

    public void emitWithConvert(String event, Object object) {
        JSONObject converted_json;
        if ((converted_json = convertKeyValueToJSON(object)) != null) {
            emit(event, converted_json);
        } else {
            emit(event, object);
        }
    }

    /**
     * Converts a Gson LinkedTreeMap into a JSONObject, recursing into nested maps and putting
     * other values as they are. Returns null when the input is null or not a LinkedTreeMap, and
     * emitWithConvert then sends the object unchanged.
     */
    public JSONObject convertKeyValueToJSON(Object raw_object) {
        JSONObject map = new JSONObject();
        LinkedTreeMap<Object, Object> map_temp = null;
        try {
            map_temp = (LinkedTreeMap) raw_object;
        }catch(Exception e){
            return null;
        }
        if (map_temp == null)
            return null;
        Object[] object = map_temp.entrySet().toArray();
        for (Object object1 : object) {
            Map.Entry<String, Object> e = (Map.Entry<String, Object>) object1;
            try {
                if (e.getValue() instanceof LinkedTreeMap) {
                    map.put(e.getKey().toString(), convertKeyValueToJSON(e.getValue()));
                } else {
                    map.put(e.getKey().toString(), e.getValue());
                }
            } catch (Exception e1) {
                // A key whose value JSONObject rejects is logged and left out, and the rest of the
                // map is still converted.
                e1.printStackTrace();
            }
        }
        return map;
    }

    public void checkStatus() {
        // When the network or server is down or in error, availability simply follows isConnected
        // with no grace period. When AutoUpdate is paused nothing changes, and when it is not
        // started the socket is unavailable at once.
        if(!NetworkManager.getInstance().isOn() || NetworkManager.getInstance().isBadConnection() || Connection.getInstance().isServerBlocked
                || Connection.getInstance().isServerTimedBlocked || Connection.getInstance().isInError()) {
            isSocketAvailable = isConnected;
        } else if(AutoUpdate.isPaused){ return; }
        else if(!AutoUpdate.isStarted){isSocketAvailable = false; return;}
        else if(isConnected){
            if(timer != null){
                timer.cancel();
                timer = null;
            }
            isSocketAvailable = true;
        } else {
            // Not connected while everything else is fine: availability is kept for 5 s and turns
            // false only if no connect cancels the timer before then.
            if(timer != null){
                timer.cancel();
                timer = null;
            }
            timer = new Timer();
            TimerTask autoSyncUpdate = new TimerTask() {
                public void run() {
                    isSocketAvailable = false;
                }
            };
            timer.schedule(autoSyncUpdate, 5000);
        }
    }

}
