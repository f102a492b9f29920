package app.auth;

public class AuthRecoverableException extends AuthRequest {

    public AuthRecoverableException(W0.c_2 cause) {
        super(cause);
    }

    @Override
    public W0.c_2 getCause() {
        return (W0.c_2) super.getCause();
    }
}
