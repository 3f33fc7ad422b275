// Stand-in for RxPermissions3 (com.tbruyelle.rxpermissions3): asks through the host's real permission API (headless fragment + RequestMultiplePermissions).
package com.tbruyelle.rxpermissions3;

import android.content.pm.PackageManager;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import java.util.ArrayDeque;
import java.util.Map;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.ObservableEmitter;

public class RxPermissions {
    private static final String TAG = "RxPermissionsStandIn";
    private final FragmentActivity activity;
    private final Fragment fragment;

    public RxPermissions(FragmentActivity activity) {
        this.activity = activity;
        this.fragment = null;
    }

    public RxPermissions(Fragment fragment) {
        this.activity = null;
        this.fragment = fragment;
    }

    /** Emits once: true only when every permission is granted. */
    public Observable<Boolean> request(String... permissions) {
        return Observable.create(emitter -> headless().request(permissions, emitter));
    }

    private PermissionsFragment headless() {
        FragmentManager fm = activity != null ? activity.getSupportFragmentManager() : fragment.getChildFragmentManager();
        PermissionsFragment f = (PermissionsFragment) fm.findFragmentByTag(TAG);
        if (f == null) {
            f = new PermissionsFragment();
            fm.beginTransaction().add(f, TAG).commitNowAllowingStateLoss();
        }
        return f;
    }

    public static class PermissionsFragment extends Fragment {
        private final ArrayDeque<Object[]> queue = new ArrayDeque<>();
        private ObservableEmitter<Boolean> pending;
        private final ActivityResultLauncher<String[]> launcher = registerForActivityResult(
                new ActivityResultContracts.RequestMultiplePermissions(), this::onResult);

        void request(String[] permissions, ObservableEmitter<Boolean> emitter) {
            boolean all = true;
            for (String p : permissions) {
                if (ContextCompat.checkSelfPermission(requireContext(), p) != PackageManager.PERMISSION_GRANTED) all = false;
            }
            if (all) {
                emit(emitter, true);
            } else {
                queue.add(new Object[]{permissions, emitter});
                next();
            }
        }

        @SuppressWarnings("unchecked")
        private void next() {
            if (pending != null || queue.isEmpty()) return;
            Object[] item = queue.poll();
            pending = (ObservableEmitter<Boolean>) item[1];
            launcher.launch((String[]) item[0]);
        }

        private void onResult(Map<String, Boolean> result) {
            boolean granted = !result.isEmpty() && !result.containsValue(false);
            ObservableEmitter<Boolean> e = pending;
            pending = null;
            if (e != null) emit(e, granted);
            next();
        }

        private static void emit(ObservableEmitter<Boolean> e, boolean granted) {
            if (e.isDisposed()) return;
            e.onNext(granted);
            e.onComplete();
        }
    }
}
