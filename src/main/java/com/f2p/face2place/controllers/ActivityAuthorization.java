/*
 * Runs the sign-in screen, from which a user can start phone sign-in, open the rules or Telegram
 * web views, or log in through the Facebook SDK. For Facebook, LoginManager's result comes back
 * through onActivityResult into the CallbackManager. The success callback then asks the Graph API
 * for name, picture and email, and processingGetCode posts those fields to the Auth endpoint. The
 * server reply is read by its status and token fields, and a non-empty token is saved as an
 * account; on the first account the screen hands over to ActivityLoading. loading switches between
 * the buttons and the spinner, and every failure path shows an alert and brings the buttons back.
 */
package com.f2p.face2place.controllers;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.blogspot.atifsoftwares.animatoolib.Animatoo;
import com.f2p.face2place.R;
import com.f2p.face2place.classes.AutoUpdate;
import com.f2p.face2place.classes.Components;
import com.f2p.face2place.classes.Connection;
import com.f2p.face2place.classes.ConnectionListener;
import com.f2p.face2place.classes.UniversalActivity;
import com.f2p.face2place.controllers.debug.ActivityDebug;
import com.f2p.face2place.controllers.webviews.ActivityWebViewRules;
import com.f2p.face2place.controllers.webviews.ActivityWebViewTelegram;
import com.f2p.face2place.handlers.jsonformats.GetFBUserInfo;
import com.f2p.face2place.managers.AuthorizationManager;
import com.f2p.face2place.managers.profile.AccountsManager;
import com.f2p.face2place.managers.system.AppConfigManager;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookRequestError;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.gson.Gson;
import com.wang.avi.AVLoadingIndicatorView;

import java.util.Arrays;

import okhttp3.FormBody;

import org.json.JSONObject;

/**
 * The screen can only be closed when AutoUpdate.isStarted is set; only then is the close button
 * shown and wired, and only then does back press do anything.
 */
public class ActivityAuthorization extends UniversalActivity {

    /**
     * Holds the SDK login callback, which receives results only because onActivityResult forwards
     * them to it.
     */
    private CallbackManager callbackManager;
    /**
     * Container of the sign-in buttons, hidden for as long as a request is running.
     */
    private LinearLayout layout;
    private AVLoadingIndicatorView activityIndicator;

    private TextView rules;
    private Button close;

    /**
     * Set when the first non-empty token is handled, so a repeated success reply cannot save the
     * account and start ActivityLoading a second time.
     */
    private Boolean isAuthorize = false;

    /**
     * Finds the views, sets up the full-screen layout, and registers the Facebook callback and the
     * hidden debug entry. The callback must be registered here, before facebook_authorization can
     * start a login.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {    super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_authorization);

        layout = (LinearLayout) findViewById(R.id.linearLayout);
        close = (Button) findViewById(R.id.close);

        // In this state the close button goes through onBackPressed, which only closes the screen
        // when the same flag is set.
        if(AutoUpdate.isStarted){
            close.setVisibility(View.VISIBLE);
            close.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onBackPressed();
                }
            });
        }

        activityIndicator = (AVLoadingIndicatorView) findViewById(R.id.activityIndicator);

        rules = (TextView) findViewById(R.id.rules);

        // Android 9 notch screen fix
        if (Build.VERSION.SDK_INT >= 28) getWindow().getAttributes().layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;

        // lay out content behind the status bar
        View decorView = getWindow().getDecorView();
        decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);

        callbackManager = CallbackManager.Factory.create();

        LoginManager.getInstance().registerCallback(callbackManager,
            new FacebookCallback<LoginResult>() {
                @Override
                public void onSuccess(LoginResult loginResult) {

                    Bundle parameters = new Bundle();
                    // Asks the Graph API for these fields only; the picture is later read back
                    // through getPicture().getData().getUrl() in processingGetCode.
                    parameters.putString("fields", "first_name, last_name, picture.type(large), email");

                    // The spinner is shown before the network call, and every failure path below
                    // calls loading(false) to restore the buttons.
                    loading(true);

                    GraphRequest request = GraphRequest.newMeRequest(
                            loginResult.getAccessToken(),
                            new GraphRequest.GraphJSONObjectCallback() {
                                @Override
                                public void onCompleted(
                                        JSONObject object,
                                        GraphResponse response) {

                                    // A Graph error ends the attempt with an alert instead of
                                    // posting partial data to the server.
                                    final FacebookRequestError error = response.getError();
                                    if (error != null) {

                                        loading(false);
                                        Components.alert(ActivityAuthorization.this,"Ошибка","Не удалось авторизоваться через социальную сеть.");

                                    } else {

                                        try
                                        {
                                            // The raw response text is parsed and then turned back
                                            // into a string for Gson to map onto GetFBUserInfo;
                                            // any parse failure falls into the catch below.
                                            JSONObject jsonObject = new JSONObject(new String(response.getRawResponse()));

                                            GetFBUserInfo userInfo = new Gson().fromJson(String.valueOf(jsonObject),GetFBUserInfo.class);
                                            // The user id from the access token is sent as u_data,
                                            // together with the profile fields that came back.
                                            processingGetCode(loginResult.getAccessToken().getUserId(),userInfo);

                                        }
                                        catch (Exception e)
                                        {
                                            loading(false);
                                            Components.alert(ActivityAuthorization.this,"Ошибка","Не удалось авторизоваться через социальную сеть.");
                                        }

                                    }
                                }
                            });

                    request.setParameters(parameters);
                    // Runs asynchronously, and the spinner stays visible until onCompleted handles
                    // the reply.
                    request.executeAsync();


                }

                // A cancelled login needs no cleanup, because loading(true) is only called inside
                // onSuccess.
                @Override
                public void onCancel() {}

                @Override
                public void onError(FacebookException exception) {

                    loading(false);
                    Components.alert(ActivityAuthorization.this,"Ошибка","Не удалось авторизоваться через социальную сеть.");

                }
            });

        // Pushes the toolbar down by the top inset from Components, because the layout flags above
        // draw the content behind the status bar.
        findViewById(R.id.toolbar).setPadding(0, Components.getTopInset(this), 0, 0);

        // Raised while this screen handles sign-in; in this class it is cleared only on the
        // first-account handover in processingGetCode.
        AuthorizationManager.isInAuthorize = true;

        // 15 taps on the logo open the debug screen
        findViewById(R.id.logo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The counter lives on the instance, so taps add up over the screen's lifetime and
                // restart from zero after each launch. For example, the 15th tap opens
                // ActivityDebug and the 30th opens it again.
                debug_tap_count++;
                if(debug_tap_count==15)
                {
                    startActivity(new Intent(ActivityAuthorization.this, ActivityDebug.class)
                            .putExtra("isNotAuthorized",true));
                    Animatoo.animateSlideLeft(ActivityAuthorization.this);
                    debug_tap_count = 0;
                }
            }
        });

    }

    /**
     * Although it is declared after onCreate, it is initialised at construction, so it holds zero
     * before any tap reaches the listener.
     */
    Integer debug_tap_count = 0;

    /**
     * Builds the Auth form from the user id and the profile fields that came back, posts it, and
     * turns the reply into either an alert or a saved account.
     */
    void processingGetCode(String u_data, GetFBUserInfo userInfo)
    {

        FormBody.Builder formBody = new FormBody.Builder();
        // auth_type and u_data are always sent. The other fields are added only when present, so
        // they are left out instead of being sent as null.
        formBody.add( "auth_type",  "facebook" );
        formBody.add( "u_data",  u_data );
        if(userInfo.getFirstName() != null) formBody.add( "first_name",  userInfo.getFirstName() );
        if(userInfo.getLastName() != null) formBody.add( "last_name",  userInfo.getLastName() );
        // avatar_url is added only when every level of the nested picture object exists; if any
        // level is null, no avatar is sent.
        if(userInfo.getPicture()!=null && userInfo.getPicture().getData() != null && userInfo.getPicture().getData().getUrl() != null) formBody.add( "avatar_url",  userInfo.getPicture().getData().getUrl() );
        if(userInfo.getEmail()!=null) formBody.add( "email",  userInfo.getEmail() );

        // The listener receives the raw body bytes. onProgress is ignored, and onFailure is
        // handled like an unreadable reply.
        Connection.getInstance().makePostRequest(Connection.Connection_Flags.Auth, formBody, new ConnectionListener() {
            @Override
            public void onSuccess(byte[] body) {

                try{

                    JSONObject jsonObject = new JSONObject(new String(body));

                    // A missing status, status 0 and any unknown value all count as errors. Each
                    // error path shows the server's own error text when it has one, and otherwise
                    // a generic internal-error message.
                    if(jsonObject.has("status")){

                        switch (jsonObject.getInt("status")){

                            case 0:{

                                if(jsonObject.has("error")){
                                    Components.alert(ActivityAuthorization.this,"",jsonObject.getString("error"));
                                } else {
                                    Components.alert(ActivityAuthorization.this,"","Внутренняя ошибка");
                                }

                                loading(false);
                                break;
                            }

                            // Status 1 is not enough on its own: a missing or empty token is
                            // handled as an error. For example, {status:1, token:""} shows the
                            // error text and restores the buttons.
                            case 1:{

                                if(jsonObject.has("token")){

                                    if(jsonObject.getString("token").isEmpty()){

                                        if(jsonObject.has("error")){
                                            Components.alert(ActivityAuthorization.this,"",jsonObject.getString("error"));
                                        } else {
                                            Components.alert(ActivityAuthorization.this,"","Внутренняя ошибка");
                                        }

                                        loading(false);

                                    } else {

                                        // Only the first usable token is acted on during this
                                        // screen's lifetime.
                                        if(!isAuthorize){
                                            isAuthorize = true;

                                            // An empty account list means this is the first
                                            // sign-in, so the token is saved and the screen hands
                                            // over to ActivityLoading and finishes. Otherwise the
                                            // token is saved as one more account and made the
                                            // current one.
                                            if(AppConfigManager.getInstance().get().getAccounts().isEmpty()){

                                                AccountsManager.saveNewAccount(jsonObject.getString("token"));

                                                // Cleared just before the handover; this is the only
                                                // place in this class that resets it.
                                                AuthorizationManager.isInAuthorize = false;
                                                startActivity(new Intent(ActivityAuthorization.this,ActivityLoading.class));
                                                Animatoo.animateSlideLeft(ActivityAuthorization.this);
                                                // finish removes this screen, so pressing back from
                                                // ActivityLoading does not return to sign-in.
                                                finish();

                                            } else {
                                                // When adding a further account, this screen stays
                                                // open while changeAccount switches to the new
                                                // token.
                                                AccountsManager.saveNewAccount(jsonObject.getString("token"));
                                                AccountsManager.changeAccount(jsonObject.getString("token"));
                                            }

                                        }

                                    }

                                } else {

                                    if(jsonObject.has("error")){
                                        Components.alert(ActivityAuthorization.this,"",jsonObject.getString("error"));
                                    } else {
                                        Components.alert(ActivityAuthorization.this,"","Внутренняя ошибка");
                                    }

                                    loading(false);

                                }
                                break;
                            }

                            default:{

                                if(jsonObject.has("error")){
                                    Components.alert(ActivityAuthorization.this,"",jsonObject.getString("error"));
                                } else {
                                    Components.alert(ActivityAuthorization.this,"","Внутренняя ошибка");
                                }

                                loading(false);
                                break;
                            }

                        }

                    } else {

                        if(jsonObject.has("error")){
                            Components.alert(ActivityAuthorization.this,"",jsonObject.getString("error"));
                        } else {
                            Components.alert(ActivityAuthorization.this,"","Внутренняя ошибка");
                        }

                        loading(false);

                    }

                } catch (Exception e){
                    Components.alert(ActivityAuthorization.this,"","Внутренняя ошибка");
                    loading(false);
                }

            }

            @Override
            public void onProgress(double v) {}

            @Override
            public void onFailure() {
                Components.alert(ActivityAuthorization.this,"","Внутренняя ошибка");
                loading(false);
            }
        });

    }

    /**
     * true hides the buttons and rules and shows the spinner, and false reverses it. state must
     * not be null, because it is unboxed in the test.
     */
    public void loading(Boolean state){

        if(state){

            layout.setVisibility(View.GONE);
            rules.setVisibility(View.GONE);
            activityIndicator.setVisibility(View.VISIBLE);
            activityIndicator.show();

        } else {

            activityIndicator.hide();
            activityIndicator.setVisibility(View.GONE);
            layout.setVisibility(View.VISIBLE);
            rules.setVisibility(View.VISIBLE);

        }

    }

    /**
     * Opens phone sign-in with the slide-left transition and leaves this screen underneath.
     */
    public void phone(View view){
        startActivity(new Intent(this,ActivityAuthorizationInput.class));
        Animatoo.animateSlideLeft(this);
    }

    /**
     * A still-valid token is logged out first, so every tap runs a fresh login and a fresh
     * onSuccess with the current profile. The result comes back through onActivityResult.
     */
    public void facebook_authorization(View view){

        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        boolean isLoggedIn = accessToken != null && !accessToken.isExpired();

        if(isLoggedIn){

            // Logout from facebook
            LoginManager.getInstance().logOut();

        }

        // Login
        LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList("public_profile","email"));

    }

    /**
     * Opens the Telegram web view without the slide animation that the other screens use.
     */
    public void telegram_authorization(View view){
        startActivity(new Intent(this,ActivityWebViewTelegram.class));
    }

    /**
     * Forwarding to callbackManager is required; without it, the login result never reaches the
     * callback registered in onCreate.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        callbackManager.onActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    public void rules(View view){
        startActivity(new Intent(this,ActivityWebViewRules.class));
    }

    /**
     * Back is ignored unless AutoUpdate.isStarted is set, so this screen cannot be left with back
     * during a normal sign-in.
     */
    @Override
    public void onBackPressed() {
        if(AutoUpdate.isStarted){
            super.onBackPressed();
            Animatoo.animateInAndOut(this);
        }
    }
}
