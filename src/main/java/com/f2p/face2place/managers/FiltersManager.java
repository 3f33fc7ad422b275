/*
 * Loads the list of place filters from the server and keeps it in static fields: response_value
 * holds the parsed reply, and list holds the indices of its filters that have an id, title and
 * icon. An empty reply, a parse error or a request failure resets both fields and schedules get()
 * again after 5 seconds on the main thread. That retry only fires while auto-update is started and
 * not paused. clear() resets the same state, cancels a pending retry timer and also empties the
 * rating and map filter selections.
 */
package com.f2p.face2place.managers;

import android.os.Handler;
import android.os.Looper;

import com.f2p.face2place.classes.AutoUpdate;
import com.f2p.face2place.classes.Connection;
import com.f2p.face2place.classes.ConnectionListener;
import com.f2p.face2place.handlers.jsonformats.GetFilters;
import com.f2p.face2place.managers.map.MapFilterManager;
import com.f2p.face2place.managers.profile.AccountsManager;
import com.f2p.face2place.managers.rating.RatingFiltersManager;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.FormBody;

import org.json.JSONObject;

public class FiltersManager {

  public static GetFilters response_value;
  /**
   * Indices into response_value.getFilters(), not filter ids; for example, three filters where the
   * second lacks a title give [0, 2].
   */
  public static ArrayList<Integer> list = new ArrayList<>();
  /**
   * The most recent retry timer, kept so clear() can cancel it; each retry replaces it with a new
   * Timer.
   */
  public static Timer timer;

  public static void get() {
    // Тело запроса
    FormBody.Builder parameters = new FormBody.Builder();
    parameters.add("token", AccountsManager.getToken());
    parameters.add("type", "places");
    // Выполняем запрос
    Connection.getInstance().makePostRequest(Connection.Connection_Flags.Filters,parameters, new ConnectionListener() {
      @Override
      public void onProgress(double progress) {}

      @Override
      public void onSuccess(byte[] bytes) {
        try {
          // Парсим данные
          Gson gson = new Gson();
          JSONObject jsonObject = new JSONObject(new String(bytes));
          response_value = gson.fromJson(String.valueOf(jsonObject), GetFilters.class);
          // An empty filter list is treated like a failure and retried, so callers see null rather
          // than an empty reply.
          if (response_value.getFilters() == null || response_value.getFilters().size() == 0) {
            response_value = null;
            list.clear();
            // The retry is posted to the main looper and rechecks AutoUpdate when it runs, so a
            // session stopped in the meantime does not restart the request.
            TimerTask tt = new TimerTask() {
              public void run() {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                  public void run() {
                    // Проверяем что все еще можно повторять запрос
                    if(!AutoUpdate.isStarted || AutoUpdate.isPaused) return;
                    // Повторный запрос
                    get();
                  }
                });
              }
            };
            timer = new Timer(false);
            timer.schedule(tt, 5000);
            return;
          }
          list.clear();
          for (int i = 0; i < response_value.getFilters().size(); i++) {
            // Invalid entries are skipped but keep their position, so the indices in list still
            // match the order of the server's filters.
            if (response_value.getFilters().get(i).getId() == null || response_value.getFilters().get(i).getTitle() == null ||response_value.getFilters().get(i).getIcon() == null) {
              continue;
            }
            list.add(i);
          }
        } catch (Exception ignored) {
          // A parse failure anywhere, including midway through filling list, resets both fields
          // before retrying.
          response_value = null;
          list.clear();
          TimerTask tt = new TimerTask() {
            public void run() {
              new Handler(Looper.getMainLooper()).post(new Runnable() {
                public void run() {
                  // Проверяем что все еще можно повторять запрос
                  if(!AutoUpdate.isStarted || AutoUpdate.isPaused) return;
                  // Повторный запрос
                  get();
                }
              });
            }
          };
          timer = new Timer(false);
          timer.schedule(tt, 5000);
        }
      }

      @Override
      public void onFailure() {
        response_value = null;
        list.clear();
        TimerTask tt = new TimerTask() {
          public void run() {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
              public void run() {
                // Проверяем что все еще можно повторять запрос
                if(!AutoUpdate.isStarted || AutoUpdate.isPaused) return;
                // Повторный запрос
                get();
              }
            });
          }
        };
        timer = new Timer(false);
        timer.schedule(tt, 5000);
      }
    });
  }

  /**
   * Сбрасывает фильтры и отменяет повторный запрос.
   * */
  public static void clear() {
    response_value = null;
    list.clear();
    // Cancelling drops a retry still waiting on the timer; a retry already posted to the main
    // looper is unaffected and relies on its own AutoUpdate check.
    if(timer != null) {
      timer.cancel();
      timer = null;
    }
    RatingFiltersManager.categories.clear();
    RatingFiltersManager.status.clear();
    MapFilterManager.categories.clear();
    MapFilterManager.status.clear();
  }
}
