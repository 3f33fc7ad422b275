/*
 * Shows a full-screen prompt that writes one text string, taken from the launching intent's
 * "nfc_text" extra, to the next NDEF tag the reader finds, then shows the result and closes
 * itself. onCreate checks for NFC hardware, whether NFC is switched on and whether there is text
 * to write. It then either shows the error panel or turns on reader mode. onResume turns reader
 * mode back on under the same conditions, and onPause turns it off. onTagDiscovered validates the
 * tag, writes the record and may lock the tag, then switches panels on the UI thread. Each outcome
 * arms close_timer, which calls onBackPressed after three seconds; that fades the backdrop out and
 * then hands over to the superclass back handling through close_handler.
 */
package com.f2p.face2place.controllers.places;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.nfc.FormatException;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.TagLostException;
import android.nfc.tech.Ndef;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.airbnb.lottie.LottieAnimationView;
import com.f2p.face2place.R;
import com.f2p.face2place.classes.UniversalActivity;
import com.f2p.face2place.managers.debug.DebugOptionsManager;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Acts as its own reader-mode callback, so the same instance that enables reader mode receives
 * each discovered tag.
 */
public class ActivityNFCWriter extends UniversalActivity implements NfcAdapter.ReaderCallback {

    /**
     * Backdrop view that fades in over 1000 ms on creation and out over 500 ms before the screen
     * closes.
     */
    ImageView background_opacity;

    /**
     * Prompt panel shown until a result exists; every result path hides it and shows exactly one
     * of the two panels below.
     */
    RelativeLayout initial_layout;

    RelativeLayout success_layout;
    LottieAnimationView success_animation;
    TextView success_text;

    RelativeLayout error_layout;
    LottieAnimationView error_animation;
    TextView error_text;

    /**
     * Text to write. It starts as "" and getString is given "" as its default, so the isEmpty
     * checks never see null.
     */
    String nfc_text = "";

    /**
     * Pending auto-close timer. Each result path replaces it, and onBackPressed cancels it so a
     * manual close does not trigger a second fade and close.
     */
    Timer close_timer;

    NfcAdapter nfcAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_nfc);

        background_opacity = findViewById(R.id.background_opacity);

        initial_layout = findViewById(R.id.initial_layout);

        success_layout = findViewById(R.id.success_layout);
        success_animation = findViewById(R.id.success_animation);
        success_text = findViewById(R.id.success_text);

        error_layout = findViewById(R.id.error_layout);
        error_animation = findViewById(R.id.error_animation);
        error_text = findViewById(R.id.error_text);

        // A missing extras bundle leaves nfc_text empty, which routes to the no-data error branch
        // below.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            nfc_text = extras.getString("nfc_text", "");
        }

        // Lets the layout draw behind the status bar so the backdrop covers the full screen.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);

        background_opacity.animate()
                .alpha(1f)
                .setDuration(1000)
                .setListener(null);

        // getDefaultAdapter returns null on devices without NFC hardware, which is why the
        // hardware check comes first.
        nfcAdapter = NfcAdapter.getDefaultAdapter(this);

        if (nfcAdapter == null) {
            initial_layout.setVisibility(View.GONE);
            success_layout.setVisibility(View.GONE);
            error_layout.setVisibility(View.VISIBLE);
            error_animation.playAnimation();
            error_text.setText("Устройство не поддерживает NFC");

            // Timer(false) runs the task on a non-daemon background thread. The Handler is created
            // here on the main thread, so the posted onBackPressed runs on the UI thread after
            // 3000 ms.
            close_timer = new Timer(false);
            Handler handler = new Handler();

            TimerTask timerTask = new TimerTask() {
                @Override
                public void run() {
                    handler.post(() -> onBackPressed());
                }
            };
            close_timer.schedule(timerTask, 3000);

            // Returning skips enabling reader mode, so no tag callback can arrive while the error
            // panel is shown.
            return;
        } else if (!nfcAdapter.isEnabled()) {
            initial_layout.setVisibility(View.GONE);
            success_layout.setVisibility(View.GONE);
            error_layout.setVisibility(View.VISIBLE);
            error_animation.playAnimation();
            error_text.setText("На устройстве выключен NFC модуль.");

            close_timer = new Timer(false);
            Handler handler = new Handler();

            TimerTask timerTask = new TimerTask() {
                @Override
                public void run() {
                    handler.post(() -> onBackPressed());
                }
            };
            close_timer.schedule(timerTask, 3000);
            return;
        } else if (nfc_text.isEmpty()) {
            initial_layout.setVisibility(View.GONE);
            success_layout.setVisibility(View.GONE);
            error_layout.setVisibility(View.VISIBLE);
            error_animation.playAnimation();
            error_text.setText("Нет данных для записи");

            close_timer = new Timer(false);
            Handler handler = new Handler();

            TimerTask timerTask = new TimerTask() {
                @Override
                public void run() {
                    handler.post(() -> onBackPressed());
                }
            };
            close_timer.schedule(timerTask, 3000);

            return;
        } else {
            Bundle options = new Bundle();

            // Sets a 250 ms gap between the platform's checks that the tag is still in the field.
            options.putInt(NfcAdapter.EXTRA_READER_PRESENCE_CHECK_DELAY, 250);

            // Listens for every listed tag technology and suppresses the platform's discovery
            // sound. Tags then go to onTagDiscovered instead of being dispatched to other apps.
            nfcAdapter.enableReaderMode(this, this, NfcAdapter.FLAG_READER_NFC_A | NfcAdapter.FLAG_READER_NFC_B |
                            NfcAdapter.FLAG_READER_NFC_F | NfcAdapter.FLAG_READER_NFC_V | NfcAdapter.FLAG_READER_NFC_BARCODE |
                            NfcAdapter.FLAG_READER_NO_PLATFORM_SOUNDS,
                    options);
        }

    }

    @Override
    public void onTagDiscovered(Tag tag) {
        // Ndef.get returns null for tags without NDEF support; such tags fall through the outer if
        // and nothing is shown.
        final Ndef ndef = Ndef.get(tag);

        if (ndef != null) {
            if (!ndef.isWritable()) {
                // The reader callback does not run on the UI thread, so every view change in this
                // method is posted through runOnUiThread.
                runOnUiThread(() -> {
                    initial_layout.setVisibility(View.GONE);
                    error_layout.setVisibility(View.GONE);
                    success_layout.setVisibility(View.VISIBLE);
                    success_animation.playAnimation();
                    success_text.setText("Метка не доступна для записи.");

                    close_timer = new Timer(false);
                    Handler handler = new Handler();

                    TimerTask timerTask = new TimerTask() {
                        @Override
                        public void run() {
                            handler.post(() -> onBackPressed());
                        }
                    };
                    close_timer.schedule(timerTask, 3000);
                });
                return;
            }

            NdefMessage message;
            // Wraps nfc_text in a single NDEF text record with language code "en".
            NdefRecord record = NdefRecord.createTextRecord("en", nfc_text);
            message = new NdefMessage(record);

            // Compares the encoded message size with the tag's NDEF capacity before connecting.
            // For example, a 60-byte message on a tag whose getMaxSize is 48 stops here, and the
            // message shown reports 60 bytes.
            if (ndef.getMaxSize() < message.toByteArray().length) {
                runOnUiThread(() -> {
                    initial_layout.setVisibility(View.GONE);
                    error_layout.setVisibility(View.GONE);
                    success_layout.setVisibility(View.VISIBLE);
                    success_animation.playAnimation();
                    success_text.setText(String.format("Емкость метки слишком мала. Минимальный необходимый размер %d байт.",
                            message.toByteArray().length));

                    close_timer = new Timer(false);
                    Handler handler = new Handler();

                    TimerTask timerTask = new TimerTask() {
                        @Override
                        public void run() {
                            handler.post(() -> onBackPressed());
                        }
                    };
                    close_timer.schedule(timerTask, 3000);
                });
                return;
            }

            try {
                // The connection must be opened before the write; the finally block closes it on
                // every path that reaches the try.
                ndef.connect();
                ndef.writeNdefMessage(message);

                // Lock the tag unless the "nfc_lock" debug option is set
                if (!DebugOptionsManager.contains("nfc_lock") && ndef.canMakeReadOnly()) {
                    ndef.makeReadOnly();
                }

                // The success panel is posted only after the write, and the optional lock,
                // returned without throwing.
                runOnUiThread(() -> {
                    initial_layout.setVisibility(View.GONE);
                    error_layout.setVisibility(View.GONE);
                    success_layout.setVisibility(View.VISIBLE);
                    success_animation.playAnimation();
                    success_text.setText("NFC метка успешно обновлена");

                    close_timer = new Timer(false);
                    Handler handler = new Handler();

                    TimerTask timerTask = new TimerTask() {
                        @Override
                        public void run() {
                            handler.post(() -> onBackPressed());
                        }
                    };
                    close_timer.schedule(timerTask, 3000);
                });
            } catch (FormatException e) {
                runOnUiThread(() -> {
                    initial_layout.setVisibility(View.GONE);
                    success_layout.setVisibility(View.GONE);
                    error_layout.setVisibility(View.VISIBLE);
                    error_animation.playAnimation();
                    error_text.setText("Метка не отформатирована в формате NDEF.");

                    close_timer = new Timer(false);
                    Handler handler = new Handler();

                    TimerTask timerTask = new TimerTask() {
                        @Override
                        public void run() {
                            handler.post(() -> onBackPressed());
                        }
                    };
                    close_timer.schedule(timerTask, 3000);
                });
            } catch (TagLostException e) {
                runOnUiThread(() -> {
                    initial_layout.setVisibility(View.GONE);
                    success_layout.setVisibility(View.GONE);
                    error_layout.setVisibility(View.VISIBLE);
                    error_animation.playAnimation();
                    error_text.setText("Подключение разорвано.");

                    close_timer = new Timer(false);
                    Handler handler = new Handler();

                    TimerTask timerTask = new TimerTask() {
                        @Override
                        public void run() {
                            handler.post(() -> onBackPressed());
                        }
                    };
                    close_timer.schedule(timerTask, 3000);
                });
            } catch (Exception e) {
                runOnUiThread(() -> {
                    initial_layout.setVisibility(View.GONE);
                    success_layout.setVisibility(View.GONE);
                    error_layout.setVisibility(View.VISIBLE);
                    error_animation.playAnimation();
                    error_text.setText("Не удалось обновить метку. Пожалуйста, попробуйте еще раз.");

                    close_timer = new Timer(false);
                    Handler handler = new Handler();

                    TimerTask timerTask = new TimerTask() {
                        @Override
                        public void run() {
                            handler.post(() -> onBackPressed());
                        }
                    };
                    close_timer.schedule(timerTask, 3000);
                });
            } finally {
                // close can itself throw, for example after the tag has left the field; that is
                // swallowed so it cannot replace the result already posted.
                try {
                    ndef.close();
                } catch (Exception ex) {
                }
            }
        }
    }

    /**
     * Shared close path for the back key, the close(View) handler and every auto-close timer.
     */
    @Override
    public void onBackPressed() {
        if (close_timer != null) {
            close_timer.cancel();
            close_timer = null;
        }

        if (nfcAdapter != null) {
            // Turns reader mode off before the fade so no new tag can start a write while the
            // screen is closing.
            nfcAdapter.disableReaderMode(this);
        }

        this.background_opacity.animate()
                .alpha(0f)
                .setDuration(500)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // Runs close_handler only after the 500 ms fade completes, so the screen
                        // closes after the backdrop has gone.
                        super.onAnimationEnd(animation);
                        close_handler();
                    }
                });
    }

    /**
     * Needed because super.onBackPressed inside the anonymous listener would refer to the
     * listener's superclass rather than the activity's. This method reaches the activity
     * superclass's back handling.
     */
    public void close_handler() {
        super.onBackPressed();
    }

    /**
     * Takes a View, so it fits a click handler, and goes through the same fade-and-close path as
     * the back key.
     */
    public void close(View view) {
        onBackPressed();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Uses the same three conditions as onCreate, so reader mode is restored after a pause
        // only when a write is possible.
        if (nfcAdapter != null && nfcAdapter.isEnabled() && !nfc_text.isEmpty()) {
            Bundle options = new Bundle();
            options.putInt(NfcAdapter.EXTRA_READER_PRESENCE_CHECK_DELAY, 250);

            nfcAdapter.enableReaderMode(this, this, NfcAdapter.FLAG_READER_NFC_A | NfcAdapter.FLAG_READER_NFC_B |
                            NfcAdapter.FLAG_READER_NFC_F | NfcAdapter.FLAG_READER_NFC_V | NfcAdapter.FLAG_READER_NFC_BARCODE |
                            NfcAdapter.FLAG_READER_NO_PLATFORM_SOUNDS,
                    options);
        }
    }

    @Override
    protected void onPause() {
        // Reader mode only works while the activity is in the foreground, so it is switched off on
        // pause and re-enabled in onResume.
        super.onPause();

        if (nfcAdapter != null) {
            nfcAdapter.disableReaderMode(this);
        }
    }
}
