package tw.com.pelvivo.domain.services;

import android.content.Context;

public class WebSocketServiceManager {
  private static WebSocketServiceManager instance;

  private WebSocketService service;

  private WebSocketServiceManager() {}

  public static synchronized WebSocketServiceManager instance() {
    if (instance == null) {
      instance = new WebSocketServiceManager();
    }
    return instance;
  }

  /**
   * A second call stops the existing service and starts a new one with the given context, because
   * a finished thread cannot be started again.
   */
  public synchronized void start(Context context) {
    if (this.service == null) {
      this.service = new WebSocketService(context);
      this.service.startService();
    } else {
      this.service.stopServer();
      this.service.stopService();
      this.service = new WebSocketService(context);
      this.service.startService();
    }
  }

  /**
   * Clears devices and drops the service, so the next start() builds a fresh one.
   */
  public synchronized void stop() {
    if (this.service != null) {
      this.service.stopServer();
      this.service.stopService();
      this.service.clearDevice();
      this.service = null;
    }
  }

  /**
   * Returns null before start() and after stop().
   */
  public WebSocketService getService() {
    return this.service;
  }

  /**
   * Rebuilds the shared device table; works before start() too.
   */
  public void bindDevice() {
    WebSocketService.buildDevice();
  }
}
