package app.auth;

import R1.v_2;

import java.io.IOException;

public class AuthIOException extends IOException {

    public AuthIOException(W0.a_2 cause) {
        initCause((Throwable) v_2.d(cause));
    }

    @Override
    public W0.a_2 getCause() {
        return (W0.a_2) super.getCause();
    }
}
