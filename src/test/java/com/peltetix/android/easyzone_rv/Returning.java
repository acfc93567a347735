package com.peltetix.android.easyzone_rv;

/**
 * The app on a phone where an earlier run signed the account up: its settings hold the account's
 * e-mail, password and the "confirmed" state when the app starts. A test names its account with a
 * subclass and runs with it as its application.
 */
public class Returning extends EasyTouch_RV {
    private final String email;

    protected Returning(String email) {
        this.email = email;
    }

    @Override
    public void onCreate() {
        getSharedPreferences("user_details", MODE_PRIVATE).edit().putString("email", email)
                .putString("userName", email.substring(0, email.indexOf('@'))).putString("password", "Camper2024").apply();
        getSharedPreferences("account_details", MODE_PRIVATE).edit().putString("state", "confirmed").apply();
        super.onCreate();
    }
}
