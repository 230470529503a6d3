/*
 * Passes a bound service's IBinder from onServiceConnected to one caller of takeBinder through a
 * one-slot queue. A second connection arriving before the take blocks in put until the slot
 * empties, and an interrupt during that wait drops the binder.
 */
package ad.report;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import java.util.concurrent.LinkedBlockingQueue;

public final class BinderConnection implements ServiceConnection {
  public final LinkedBlockingQueue<IBinder> binderQueue = new LinkedBlockingQueue<>(1);
  public boolean binderTaken = false;

  public BinderConnection() {
  }

  // may only be called once; blocks until the service is connected
  public IBinder takeBinder() throws InterruptedException {
    if (this.binderTaken) {
      throw new IllegalStateException();
    } else {
      this.binderTaken = true;
      return this.binderQueue.take();
    }
  }

  public void onServiceConnected(ComponentName name, IBinder binder) {
    try {
      this.binderQueue.put(binder);
    } catch (InterruptedException ignored) {
    }

  }

  public void onServiceDisconnected(ComponentName name) {
  }
}
