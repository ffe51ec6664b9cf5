package com.bravoto.lynxed.common.utils;

import android.util.Patterns;

/**
 * Checks that a text is one e-mail address.
 */
public class EmailValidator {

    private final String email;

    public EmailValidator(String email) {
        this.email = email;
    }

    public boolean validate() {
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }
}
