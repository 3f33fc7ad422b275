/*
 * Rebuilds a static list of status indicators from the state of the connection, network, location,
 * power, offline check-in queue, debug options and indicators sent by the server. update() empties
 * the list and re-adds entries in a fixed order on every call, so list position reflects priority.
 * get() returns that same live list, and clear() empties it together with the server list.
 * searchReasonCount carries over between update() calls so that a connection failure with no found
 * reason stops showing a pending message after repeated attempts.
 */
package com.f2p.face2place.managers.system;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.PowerManager;

import androidx.core.app.ActivityCompat;

import com.f2p.face2place.classes.App;
import com.f2p.face2place.classes.Components;
import com.f2p.face2place.classes.Connection;
import com.f2p.face2place.classes.DelegateControllers;
import com.f2p.face2place.classes.SocketConnection;
import com.f2p.face2place.handlers.jsonformats.GetMapIndicator;
import com.f2p.face2place.managers.LocationManager;
import com.f2p.face2place.managers.checkin.CheckinStorageManager;
import com.f2p.face2place.managers.debug.DebugOptionsManager;
import com.f2p.face2place.managers.profile.ProfileManager;

import java.util.ArrayList;
import java.util.List;

public class AppIndicatorsManager {
    /**
     * Counts consecutive update() calls where the connection failed but no reason was found; it is
     * reset to 0 when a reason is found or the connection is healthy.
     */
    public static int searchReasonCount = 0;

    /**
     * Rebuilt from scratch by each update(); get() hands out this same instance, so a caller's
     * reference changes content on the next update or clear.
     */
    static List<AppIndicator> indicators = new ArrayList<>();
    /**
     * Filled outside this class; its entries are appended after the local indicators on every
     * update until clear() empties it.
     */
    public static List<GetMapIndicator> serverIndicators = new ArrayList<>();

    /**
     * Entries are added in this order: connection failure, low-energy mode, location problems,
     * battery optimisation, queued check-ins, debug logging, server items, then the
     * precise-location block. Besides building the list, it may trigger network and server
     * availability checks or resets.
     */
    static public void update() {
        indicators.clear();
        // Only in this branch is a reason text assembled; it runs when Connection reports an error
        // or the socket is unavailable.
        if (Connection.getInstance().isInError() || !SocketConnection.getInstance().isSocketAvailable) {
            String text = "";
            // Bad connection is considered only when the network is on, so at most one of these
            // two reasons appears.
            if (!NetworkManager.getInstance().isOn()) {
                text += "Нет доступа к сети";
            } else if (NetworkManager.getInstance().isBadConnection()) {
                text += "Плохое соединение с сетью";
            }

            if (NetworkManager.getInstance().isOn()) {
                // The internet check runs only with the network on, and the flag is read right
                // after the call.
                NetworkManager.getInstance().checkInternerAvailable();
                if (!NetworkManager.getInstance().isInternerAvailable){
                    // Each further reason is joined with a comma and newline, so a bad connection
                    // plus no internet yields two lines.
                    if (!text.isEmpty()) text += ",\n";
                    text += "Отсутствует подключение к интернету";
                }
            }

            if (Connection.getInstance().isServerBlocked){
                if (!text.isEmpty()) text += ",\n";
                text += "Доступ к серверу FaceToPlace запрещен";
            }
            if (Connection.getInstance().isServerTimedBlocked){
                if (!text.isEmpty()) text += ",\n";
                text += "Доступ к серверам FaceToPlace временно ограничен";
            }

            //сервер не запрещен, это не временное ограничение
            String socket_error_action = null;
            // The server probe runs only when no network or block reason was found, and only a
            // failed probe sets the action to "server_status".
            if (text.isEmpty())  {
                Connection.getInstance().checkServerAvailable();
                if (!Connection.getInstance().isServerAvailable) {
                    text += "Наблюдаются проблемы на стороне FaceToPlace";
                    socket_error_action = "server_status";
                }
            }

            //если есть ошибка
            String action;
            // Example: calls with the counter at 0 through 10 show "Определяем...", and the call
            // that finds it at 11 shows "Не определено"; the counter keeps growing until a reason
            // appears or the connection recovers.
            if (!text.isEmpty()) {
                searchReasonCount = 0;
                //если проблемы связаны с наблюдающимися проблемами на стороне сервера, то показываем ивент
                action = socket_error_action;
            } else {
                //если более 10 обнаружений, причина не определяется
                if (searchReasonCount > 10) {
                    text = "Не определено";
                    action = "server_status";
                } else {
                    text = "Определяем...";
                    // Reaching the else branch means text was empty, which also means
                    // socket_error_action was never set, so the action here is null.
                    action = socket_error_action;
                }
                //добавляем кол-во поисков
                searchReasonCount++;
            }

            // Profile levels 2 and 4 or higher also see how many saved emits are waiting in the
            // socket.
            if (ProfileManager.getLevel() == 2 || ProfileManager.getLevel() >= 4) {
                indicators.add(new AppIndicator("⚠️","","Приложению не удалось установить связь с серверами FaceToPlace\n\nПричина:\n" + text + "\n\nЗадач в ожидании: " + SocketConnection.getInstance().saved_emits.size(), action));
            } else {
                indicators.add(new AppIndicator("⚠️","","Приложению не удалось установить связь с серверами FaceToPlace\n\nПричина:\n" + text, action));
            }

        }else{
            // A healthy connection clears the stored network and server state and restarts the
            // reason counter.
            NetworkManager.getInstance().resetInternet();
            Connection.getInstance().resetServer();
            searchReasonCount = 0;
        }

        if (Components.isNeedAutoLowEnergyMode()){
            indicators.add(new AppIndicator("🌙","","Приложение работает в режиме энергосбережения"));
        }

        // The error text itself is not copied in; the indicator carries empty strings and only the
        // "LocationCustomError" action key.
        if (!LocationManager.getInstance().error_text.isEmpty()){
            indicators.add(new AppIndicator("\u2757\ufe0f\ufe0f","","", "LocationCustomError"));
        }

        if (LocationManager.getInstance().isOutdatedLocation){
            indicators.add(new AppIndicator("🐌","","Спутники GPS не могут определить ваш сигнал\nПопробуйте изменить местоположение, пройдя несколько метров"));
        }

        if (LocationManager.getInstance().isMockLocation){
            indicators.add(new AppIndicator("🏝","Фиктивное местоположение","Для правильной работы приложения, отключите фиктивное местоположение в настройках устройства"));
        }

        // A denied telephone state takes precedence over an unavailable one, just as denied
        // location below takes precedence over reduced accuracy.
        if (LocationManager.getInstance().isTelephoneDenied){
            indicators.add(new AppIndicator("📱", "", "", "TelephoneLocation"));
        }else if(LocationManager.getInstance().isTelephoneUnavailable){
            indicators.add(new AppIndicator("📱", "", "", "TelephoneUnavailable"));
        }

        if (LocationManager.getInstance().isDenied){
            indicators.add(new AppIndicator("🗺","", "", "Location"));
        }else if(LocationManager.getInstance().isReducedAccuracy){
            indicators.add(new AppIndicator("🛰","", "", "ReducedAccuracy"));
        }

        // tabController is used as the context here and is dereferenced directly, so it must be
        // set before update() runs.
        PowerManager pm = (PowerManager) DelegateControllers.tabController.getSystemService(Context.POWER_SERVICE);
        String packageName = DelegateControllers.tabController.getPackageName();
        if (!pm.isIgnoringBatteryOptimizations(packageName))
            indicators.add(new AppIndicator("\u2734\ufe0f\ufe0f","","", "Background"));

        //чекины в оффлайн хранилище
        if (CheckinStorageManager.getInstance().sizeWithoutOriginal() != 0){
            // Counts of 100 or more show "99+" as the symbol while the text keeps the exact
            // number, e.g. 150 gives "99+" and "Чекинов в очереди: 150"; counts 1 to 99 are shown
            // as the symbol itself.
            if (CheckinStorageManager.getInstance().sizeWithoutOriginal() >= 100){
                indicators.add(new AppIndicator("99+","","Чекинов в очереди: " + String.valueOf(CheckinStorageManager.getInstance().sizeWithoutOriginal())));
            }else{
                indicators.add(new AppIndicator(String.valueOf(CheckinStorageManager.getInstance().sizeWithoutOriginal()),"","Чекинов в очереди: " + String.valueOf(CheckinStorageManager.getInstance().sizeWithoutOriginal())));
            }
        }

        if (DebugOptionsManager.contains("log")) {
            indicators.add(new AppIndicator("💾","Debug","Включено логирование запросов (возможно подтормаживание)"));
        }

        //показ индикаторов от сервера
        if (serverIndicators.size() > 0){
            for (GetMapIndicator indicator : serverIndicators){
                // Server entries without a symbol or text are skipped; a missing title becomes
                // empty, a missing opacity becomes 1.0, and every entry gets the "server" action.
                if (indicator.getSymbol() == null || indicator.getText() == null) continue;

                String title = "";
                if (indicator.getTitle() != null) title = indicator.getTitle();

                Double opacity = 1.0;
                if (indicator.getOpacity() != null) opacity = indicator.getOpacity();

                indicators.add(new AppIndicator(indicator.getSymbol(), title, indicator.getText(), "server", opacity));
            }
        }

        //правила для отображения причины отсутствия точности:
        //сначала проблемы с местоположением (фиктивное, телефон, запрет, сниженная точность),
        //затем отсутствие Wi-Fi, Bluetooth или разрешений,
        //затем режим экономии данных и режим энергосбережения

        if (ProfileManager.getNDS() && DebugOptionsManager.contains("nds")){
            // This block needs both the NDS profile flag and the "nds" debug option; the first
            // matching location problem wins, and device checks run only if none applies.
            if (LocationManager.getInstance().isMockLocation){
                indicators.add(new AppIndicator("🚧","Повышенная точность определения локации","Для правильной работы приложения, отключите фиктивное местоположение в настройках устройства"));
            }else if (LocationManager.getInstance().isTelephoneDenied){
                indicators.add(new AppIndicator("🚧","", "", "TelephoneLocation"));
            }else if(LocationManager.getInstance().isTelephoneUnavailable){
                indicators.add(new AppIndicator("🚧","", "", "TelephoneUnavailable"));
            }else if (LocationManager.getInstance().isDenied){
                indicators.add(new AppIndicator("🚧","", "", "Location"));
            }else if(LocationManager.getInstance().isReducedAccuracy){
                indicators.add(new AppIndicator("🚧","", "", "ReducedAccuracy"));
            }else {
                Boolean isBl, isLoc, isWifi, isSave;
                // Before Android 12 the BLUETOOTH_SCAN runtime permission does not exist, so the
                // Bluetooth permission counts as granted.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S &&
                        (ActivityCompat.checkSelfPermission(App.getContext(), Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED)){
                    isBl = false;
                }else{
                    isBl = true;
                }
                isLoc = ActivityCompat.checkSelfPermission(App.getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;

                // bluetoothState is 0 with no adapter, 1 when it is off and 2 when it is on; only
                // 2 passes the check below.
                BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                int bluetoothState;
                if(bluetoothAdapter != null) {
                    if (!bluetoothAdapter.isEnabled()) {
                        bluetoothState = 1;
                    }else{
                        bluetoothState = 2;
                    }
                }else{
                    bluetoothState = 0;
                }

                final WifiManager manager = (WifiManager) App.getContext().getSystemService(Context.WIFI_SERVICE);
                isWifi = manager.isWifiEnabled();

                // Any missing permission, Bluetooth not on, or Wi-Fi off yields a single indicator
                // with the "NDS" action.
                if (!isBl || !isLoc || bluetoothState != 2 || !isWifi){
                    indicators.add(new AppIndicator("\ud83d\udea7\ufe0f","","", "NDS"));
                }else{
                    // With every device check passing, data-saving mode takes precedence over
                    // low-energy mode; if neither holds, no precise-location indicator is added.
                    isSave = ProfileManager.isSaveMode();
                    if (isSave){
                        indicators.add(new AppIndicator("🚧","Повышенная точность определения локации","Приложение работает в режиме экономии данных.\n Для возобновления работы, необходимо отключить экономию данных в настройках приложения"));
                    }else if(Components.isNeedAutoLowEnergyMode()){
                        indicators.add(new AppIndicator("🚧","Повышенная точность определения локации","Приложение работает в режиме энергосбережения.\n Для возобновления работы, необходимо зарядить аккумулятор устройства"));
                    }

                }
            }
        }

    }

    static public List<AppIndicator> get(){
        return indicators;
    }

    /**
     * Immutable record of one indicator: a short symbol, an optional heading, body text, an
     * optional action key and an opacity.
     */
    public static class AppIndicator{
        private String title;
        private String text;
        private String sub_text;
        private String action;
        private Double opacity;

        public AppIndicator(String title, String text, String sub_text, String action, Double opacity){
            this.title = title;
            this.text = text;
            this.sub_text = sub_text;
            this.action = action;
            this.opacity = opacity;
        }
        /**
         * The action stays null with this constructor, and the opacity is whatever the caller
         * passes, including null.
         */
        public AppIndicator(String title, String text, String sub_text, Double opacity){
            this.title = title;
            this.text = text;
            this.sub_text = sub_text;
            this.opacity = opacity;
        }
        /**
         * Action stays null and opacity defaults to fully opaque.
         */
        public AppIndicator(String title, String text,String sub_text){
            this.title = title;
            this.text = text;
            this.sub_text = sub_text;
            this.opacity = 1.0;
        }
        public AppIndicator(String title, String text,String sub_text, String action){
            this.title = title;
            this.text = text;
            this.sub_text = sub_text;
            this.action = action;
            this.opacity = 1.0;
        }
        public String getTitle(){
            return title;
        }
        public String getText(){
            return text;
        }
        public String getSubText(){
            return sub_text;
        }
        public String getAction(){
            return action;
        }
        public Double getOpacity(){
            return opacity;
        }
    }

    /**
     * Unlike update(), this also drops the server-supplied indicators, so they disappear until the
     * list is filled again.
     */
    public static void clear(){
        indicators.clear();
        serverIndicators.clear();
    }
}
