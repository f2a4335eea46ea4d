package com.belnotix.ninja;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

/**
 * Sign-in screen. It reuses SplashScreenActivity's login request and outcomes; it never signs in
 * by itself.
 */
public class LoginActivity extends SplashScreenActivity {

    EditText emailEdt, passwordEdt;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // stop the splash animation: its end listeners look up R.id.to_animate, which activity_login lacks
        findViewById(R.id.to_animate).clearAnimation();
        setContentView(R.layout.activity_login);
        emailEdt = (EditText) findViewById(R.id.login_email);
        passwordEdt = (EditText) findViewById(R.id.login_password);

        findViewById(R.id.login_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String email = emailEdt.getText().toString();
                String password = passwordEdt.getText().toString();
                if (email.equals("")) {
                    emailEdt.setError("Enter your email");
                }
                if (password.equals("")) {
                    passwordEdt.setError("Enter your password");
                }
                if (!email.equals("") && !password.equals("")) {
                    // a sign-in from the form replaces any saved credentials instead of sending them
                    sharedPreferences.edit().remove("email").remove("password").commit();
                    login(email, password);
                }
            }
        });

        findViewById(R.id.login_register).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(LoginActivity.this, RegisterActivity.class));
                finish();
            }
        });
    }

    @Override
    protected void checkLogin() {
    }

    @Override
    protected void onLoginRefused() {
        passwordEdt.setError("Invalid email or password");
    }
}
