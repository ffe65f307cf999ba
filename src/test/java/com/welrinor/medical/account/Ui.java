/*
 * Logs a phone in through PwdLoginActivity, typing both fields and ticking the agreement before
 * next, then waits for MainActivity so later steps run signed in.
 */
package com.welrinor.medical.account;

import com.welrinor.medical.R;
import com.welrinor.medical.activity.MainActivity;
import com.welrinor.medical.activity.PwdLoginActivity;

import static com.welrinor.medical.Screens.*;

/** The account tests' own step: logging in through the password screen. */
final class Ui {
    static void login(String phone, String password) throws Exception {
        PwdLoginActivity login = open(PwdLoginActivity.class, null);
        type(login, R.id.ed_count, phone);
        type(login, R.id.ed_pwd, password);
        tap(login, R.id.radio_agree);
        tap(login, R.id.tv_next);
        next(login, MainActivity.class);
    }
}
