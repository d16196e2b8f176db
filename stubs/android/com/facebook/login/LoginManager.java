// Stand-in for Facebook Login's LoginManager (facebook-login needs an initialised Facebook SDK with
// an app id and Facebook's servers): the app only logs out, and no Facebook session is ever held here.
package com.facebook.login;

public final class LoginManager {
  private static final LoginManager INSTANCE = new LoginManager();

  private LoginManager() {}

  public static LoginManager getInstance() {
    return INSTANCE;
  }

  public void logOut() {}
}
