/*
 * Runnable whose run calls NetworkSession.dispatch with 4.
 */
package jdev;

final class RefreshTask
  implements Runnable
{
  private NetworkSession owner;

  RefreshTask(NetworkSession session)
  {
    owner = session;
  }

  public final void run() {
    NetworkSession.dispatch(4);
  }
}
