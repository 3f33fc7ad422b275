/*
 * Drives a two-step phone sign-in screen: the user enters a phone number, the server is asked to
 * send a code, then the user types that code and the server returns a token. The isValidatePhone
 * flag selects the step, and both processing and the back handlers branch on it. Validity flags
 * gate each request. The country-code picker listener sets the phone flag and the code-field
 * watcher sets the code flag, and processing clears the flag before sending. loader toggles a
 * spinner whose visibility also serves as a busy flag that blocks back navigation while a request
 * is pending.
 */
package com.f2p.face2place.controllers;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.blogspot.atifsoftwares.animatoolib.Animatoo;
import com.f2p.face2place.R;
import com.f2p.face2place.classes.Components;
import com.f2p.face2place.classes.Connection;
import com.f2p.face2place.classes.ConnectionListener;
import com.f2p.face2place.classes.UniversalActivity;
import com.f2p.face2place.controllers.debug.ActivityDebug;
import com.f2p.face2place.managers.AuthorizationManager;
import com.f2p.face2place.managers.profile.AccountsManager;
import com.f2p.face2place.managers.system.AppConfigManager;
import com.hbb20.CountryCodePicker;
import com.wang.avi.AVLoadingIndicatorView;

import org.json.JSONObject;

/**
 * Holds the views and flags of both steps in one activity; switching steps swaps the visibility of
 * layout_phone and layout_code instead of opening another screen.
 */
public class ActivityAuthorizationInput extends UniversalActivity {

    TextView title, subtitle;

    LinearLayout layout_phone, layout_code, phone_fields;

    AVLoadingIndicatorView avi;
    CardView continue_button_layout;
    Button back_button;

    CountryCodePicker ccp;

    EditText editTextCarrierNumber, editTextCodeNumber;

    /**
     * Counts taps on the logo; at 15 the debug screen opens and the count goes back to 0.
     */
    Integer debug_tap_count = 0;

    String viewStatus = "code";
    /**
     * Set by the picker's validity callback and by the code watcher once four or more characters
     * are typed; processing clears the relevant flag before sending, so one valid input yields one
     * request and a repeat tap does nothing until the flag is set again.
     */
    Boolean isValidPhoneNumber = false, isValidCode = false;
    /**
     * True while the phone step is shown and false on the code step; only prepareViewGetCode and
     * prepareViewVerifyCode change it.
     */
    Boolean isValidatePhone = true; // Проверится номер или код

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_authorization_input);

        // Cutout mode exists from API 28, so older devices skip it; short-edges mode lets the
        // window draw into the notch area.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
            getWindow().getAttributes().layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        }

        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);

        // With the layout running under the status bar, the toolbar is padded at the top by the
        // inset that Components.getTopInset returns for this activity.
        findViewById(R.id.toolbar).setPadding(0, Components.getTopInset(this), 0, 0);

        title=findViewById(R.id.title);
        subtitle=findViewById(R.id.subtitle);

        layout_phone=findViewById(R.id.layout_phone);
        layout_code=findViewById(R.id.layout_code);

        phone_fields=findViewById(R.id.phone_fields);

        continue_button_layout=findViewById(R.id.continue_button_layout);
        avi=findViewById(R.id.avi);
        back_button=findViewById(R.id.back_button);

        ccp=findViewById(R.id.ccp);
        editTextCarrierNumber = findViewById(R.id.editText_carrierNumber);
        editTextCodeNumber = findViewById(R.id.editText_codeNumber);
        // Binding the number field lets the picker check the typed digits against the chosen
        // country and report changes through the validity listener below.
        ccp.registerCarrierNumberEditText(editTextCarrierNumber);
        // The continue button follows phone validity: full opacity and enabled when valid, 0.3
        // alpha and disabled otherwise.
        ccp.setPhoneNumberValidityChangeListener(isValid -> {
            isValidPhoneNumber = isValid;
            if(isValid){
                continue_button_layout.setAlpha(1.0F);
                continue_button_layout.setEnabled(true);
            }else{
                continue_button_layout.setAlpha(0.3F);
                continue_button_layout.setEnabled(false);
            }
        });
        ccp.setDialogTextColor(Color.WHITE);

        editTextCodeNumber.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Four or more characters submit at once. Typing "1234" enables the button, sets
                // isValidCode and calls processing, which sends the code because the code step is
                // active. "123" leaves the button dimmed and disabled. Clearing the field when
                // returning to the phone step also lands here with length 0.
                if(editTextCodeNumber.length() > 3){
                    continue_button_layout.setAlpha(1.0F);
                    continue_button_layout.setEnabled(true);
                    isValidCode = true;

                    processing(continue_button_layout);
                }else{
                    continue_button_layout.setAlpha(0.3F);
                    continue_button_layout.setEnabled(false);
                    isValidCode = false;
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        // Starts with the button dimmed and disabled until a valid number is reported.
        load();

        // The phone step is shown first and its fields start empty.
        prepareViewGetCode();

        findViewById(R.id.logo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                debug_tap_count += 1;
                if(debug_tap_count==15){
                    // Passes isNotAuthorized=true to ActivityDebug, slides it in, and resets the
                    // counter so another 15 taps are needed to open it again.
                    Intent intent = new Intent(ActivityAuthorizationInput.this, ActivityDebug.class);
                    intent.putExtra("isNotAuthorized", true);
                    startActivity(intent);
                    Animatoo.animateSlideLeft(ActivityAuthorizationInput.this);
                    debug_tap_count=0;
                }
            }
        });
    }

    /**
     * Puts the continue button in its disabled state: 0.3 alpha and not clickable.
     */
    void load() {
        continue_button_layout.setAlpha(0.3F);
        continue_button_layout.setEnabled(false);
    }

    /**
     * Handler for the on-screen back button, behaving like onBackPressed. It is ignored while the
     * spinner is visible. On the phone step it leaves the screen with a slide-right animation, and
     * on the code step it returns to the phone step.
     */
    public void back(View v){
        if(avi.getVisibility()==View.VISIBLE) return;
        if(isValidatePhone){
            super.onBackPressed();
            Animatoo.animateSlideRight(ActivityAuthorizationInput.this);
            finish();
        }else{
            prepareViewGetCode();
        }
    }

    /**
     * Entry point for the continue button and the code watcher. It hides the keyboard and starts
     * the request for the current step, but only if that step's flag is set. The flag is cleared
     * first, so another tap or keystroke during the request starts nothing.
     */
    public void processing(View v){
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if(isValidatePhone){
            if(isValidPhoneNumber){
                imm.hideSoftInputFromWindow(getWindow().getDecorView().getRootView().getWindowToken(), 0);
                isValidPhoneNumber=false;
                processingGetCode();
            }
        }else {
            if(isValidCode){
                imm.hideSoftInputFromWindow(getWindow().getDecorView().getRootView().getWindowToken(), 0);
                isValidCode=false;
                processingVerifyCode();
            }
        }
    }

    /**
     * Resets to the phone step: clears both fields and both validity flags, shows layout_phone and
     * hides layout_code, so the number and code must be entered again from scratch.
     */
    void prepareViewGetCode(){
        title.setText("Защитим ваше имя");
        subtitle.setText("Ваш телефон");

        isValidatePhone=true;

        isValidPhoneNumber=false;

        layout_phone.setVisibility(View.VISIBLE);
        layout_code.setVisibility(View.GONE);

        editTextCarrierNumber.setText("");

        editTextCodeNumber.setText("");

        isValidCode=false;
    }

    /**
     * Reached when the server accepts the number: hides the spinner, swaps to the code layout and
     * disables the continue button until the watcher sees four characters.
     */
    void prepareViewVerifyCode(){
        loader(false);

        title.setText("42?");
        subtitle.setText("Код подтверждения из СМС");

        viewStatus="verifyCode";

        layout_phone.setVisibility(View.GONE);
        layout_code.setVisibility(View.VISIBLE);

        continue_button_layout.setAlpha(0.3F);
        continue_button_layout.setEnabled(false);

        back_button.setVisibility(View.VISIBLE);

        isValidatePhone=false;
    }

    /**
     * Posts auth_type f2p and the number from ccp.getFullNumber() to the Auth endpoint. Status 1
     * or 2 moves to the code step. Any other status shows the server's error text if present,
     * otherwise a fixed message, and restores the form.
     */
    void processingGetCode(){
        loader(true);
        okhttp3.FormBody.Builder formBody = new okhttp3.FormBody.Builder();
        formBody.add("auth_type", "f2p");
        formBody.add("u_data", ccp.getFullNumber());

        Connection.getInstance().makePostRequest(Connection.Connection_Flags.Auth, formBody, new ConnectionListener() {
            @Override
            public void onSuccess(byte[] responseData) {
                // A body that is not JSON, or a status that is not an int, throws and reaches the
                // catch, which shows a generic error and hides the spinner.
                try {
                    JSONObject jsonObject=new JSONObject(new String(responseData));
                    if(jsonObject.has("status")){
                        switch (jsonObject.getInt("status")){
                            // Every branch except the step change calls loader(false) after the
                            // alert, so the button and back navigation work again.
                            case 0:
                                if (jsonObject.has("error")){
                                    Components.alert(ActivityAuthorizationInput.this, "", jsonObject.getString("error"));
                                }else{
                                    Components.alert(ActivityAuthorizationInput.this, "",  "Запрет входа в систему с этими данными");
                                }
                                loader(false);
                                break;
                            case 1:
                            case 2:
                                prepareViewVerifyCode();
                                break;
                            case -1:
                                if (jsonObject.has("error")){
                                    Components.alert(ActivityAuthorizationInput.this, "", jsonObject.getString("error"));
                                }else{
                                    Components.alert(ActivityAuthorizationInput.this, "",  "Профиль пользователя заблокирован");
                                }
                                loader(false);
                                break;
                            case -2:
                                if (jsonObject.has("error")){
                                    Components.alert(ActivityAuthorizationInput.this, "", jsonObject.getString("error"));
                                }else{
                                    Components.alert(ActivityAuthorizationInput.this, "",  "Авторизация с этим типом данных запрещен");
                                }
                                loader(false);
                                break;
                            // -3 shares the default branch, so it gets the same system-error
                            // handling as any unknown status.
                            case -3:
                            default:
                                if (jsonObject.has("error")){
                                    Components.alert(ActivityAuthorizationInput.this, "", jsonObject.getString("error"));
                                }else{
                                    Components.alert(ActivityAuthorizationInput.this, "",  "Системная ошибка");
                                }
                                loader(false);
                                break;
                        }
                    }else{
                        // A reply without a status field is handled like an unknown status.
                        if (jsonObject.has("error")){
                            Components.alert(ActivityAuthorizationInput.this, "", jsonObject.getString("error"));
                        }else{
                            Components.alert(ActivityAuthorizationInput.this, "",  "Системная ошибка");
                        }
                        loader(false);
                    }
                } catch (Exception ignore) {
                    Components.alert(ActivityAuthorizationInput.this, "",  "Внутреняя ошибка");
                    loader(false);
                }
            }

            @Override
            public void onProgress(double v) {

            }

            @Override
            public void onFailure() {
                Components.alert(ActivityAuthorizationInput.this, "",  "Внутреняя ошибка");
                loader(false);
            }
        });
    }

    /**
     * Sends the number from the picker again together with the typed code to the same Auth
     * endpoint. The result is decided by status: 1 carries the token, 0 means a wrong code, and 3
     * or any other value shows an error.
     */
    void processingVerifyCode() {
        loader(true);

        okhttp3.FormBody.Builder formBody = new okhttp3.FormBody.Builder();
        formBody.add("auth_type", "f2p");
        formBody.add("u_data", ccp.getFullNumber());
        formBody.add("code", editTextCodeNumber.getText().toString());

        Connection.getInstance().makePostRequest(Connection.Connection_Flags.Auth, formBody, new ConnectionListener() {
            @Override
            public void onSuccess(byte[] responseData) {
                try {
                    JSONObject jsonObject=new JSONObject(new String(responseData));
                    if(jsonObject.has("status")){
                        switch (jsonObject.getInt("status")){
                            case 3:
                                if (jsonObject.has("error")) {
                                    Components.alert(ActivityAuthorizationInput.this, "", jsonObject.getString("error"));
                                } else {
                                    Components.alert(ActivityAuthorizationInput.this, "", "Произошла ошибка. Попробуйте еще раз");
                                }
                                loader(false);
                                break;
                            case 1:
                                // Success needs a non-empty token; a missing or empty token is
                                // reported like an error and the form is restored.
                                if (jsonObject.has("token")) {
                                    if(!jsonObject.getString("token").isEmpty()){
                                        // With no saved accounts this is the first sign-in. The
                                        // token is stored, AuthorizationManager.isInAuthorize is
                                        // cleared, and ActivityLoading opens. ActivityLoading
                                        // skips its startup while that flag is set, so the flag
                                        // must be cleared first.
                                        if(AppConfigManager.getInstance().get().getAccounts().isEmpty()){
                                            AccountsManager.saveNewAccount(jsonObject.getString("token"));
                                            AuthorizationManager.isInAuthorize=false;
                                            startActivity(new Intent(ActivityAuthorizationInput.this, ActivityLoading.class));
                                            Animatoo.animateSlideLeft(ActivityAuthorizationInput.this);
                                            finish();
                                        } else {
                                            // With accounts already saved, the screen closes and
                                            // AccountsManager saves the new token and makes it the
                                            // current account.
                                            finish();
                                            AccountsManager.saveNewAccount(jsonObject.getString("token"));
                                            AccountsManager.changeAccount(jsonObject.getString("token"));
                                        }
                                    } else {
                                        if (jsonObject.has("error")){
                                            Components.alert(ActivityAuthorizationInput.this, "", jsonObject.getString("error"));
                                        }else{
                                            Components.alert(ActivityAuthorizationInput.this, "", "Внутреняя ошибка");
                                        }
                                        loader(false);
                                    }
                                } else {
                                    if (jsonObject.has("error")){
                                        Components.alert(ActivityAuthorizationInput.this, "", jsonObject.getString("error"));
                                    }else{
                                        Components.alert(ActivityAuthorizationInput.this, "", "Внутреняя ошибка");
                                    }
                                    loader(false);
                                }
                                break;
                            // Status 0 is the wrong-code case; the spinner hides and the code
                            // layout stays, so the user can try again.
                            case 0:
                                if (jsonObject.has("error")){
                                    Components.alert(ActivityAuthorizationInput.this, "", jsonObject.getString("error"));
                                }else{
                                    Components.alert(ActivityAuthorizationInput.this, "",  "Код подтверждения не верный");
                                }
                                loader(false);
                                break;
                            default:
                                if (jsonObject.has("error")){
                                    Components.alert(ActivityAuthorizationInput.this, "", jsonObject.getString("error"));
                                }else{
                                    Components.alert(ActivityAuthorizationInput.this, "",  "Внутреняя ошибка");
                                }
                                loader(false);
                                break;
                        }
                    }else{
                        if (jsonObject.has("error")){
                            Components.alert(ActivityAuthorizationInput.this, "", jsonObject.getString("error"));
                        }else{
                            Components.alert(ActivityAuthorizationInput.this, "",  "Внутреняя ошибка");
                        }
                        loader(false);
                    }
                } catch (Exception ignore) {
                    Components.alert(ActivityAuthorizationInput.this, "",  "Внутреняя ошибка");
                    loader(false);
                }
            }

            @Override
            public void onProgress(double v) {

            }

            @Override
            public void onFailure() {
                Components.alert(ActivityAuthorizationInput.this, "", "Внутреняя ошибка сети");
                loader(false);
            }
        });
    }

    /**
     * Switches between busy and idle. Busy hides the continue and back buttons, disables
     * phone_fields and shows the spinner; idle reverses all of it. The back handlers treat a
     * visible spinner as a request in flight. Idle always shows back_button, on either step.
     */
    public void loader(Boolean isLoad){
        if (isLoad) {
            continue_button_layout.setVisibility(View.GONE);
            back_button.setVisibility(View.GONE);
            phone_fields.setEnabled(false);
            avi.setVisibility(View.VISIBLE);
            avi.smoothToShow();
        }else{
            avi.hide();
            avi.setVisibility(View.GONE);
            continue_button_layout.setVisibility(View.VISIBLE);
            back_button.setVisibility(View.VISIBLE);
            phone_fields.setEnabled(true);
        }
    }

    @Override
    public void onBackPressed() {
        if(avi.getVisibility()==View.VISIBLE) return;
        if (isValidatePhone){
            super.onBackPressed();
            Animatoo.animateSlideRight(ActivityAuthorizationInput.this);
            finish();
        }else{
            prepareViewGetCode();
        }
    }
}
